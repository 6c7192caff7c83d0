/*
 * Builds the main Swing window of a serial-port flashing tool and turns the results reported by
 * the port manager into control state. Menu items and buttons send requests through the held
 * JsscPortManager: open or close the port, start an image or IFR update, run discovery, and open
 * or close a connection. The port manager reports back through the two handleEvent overloads,
 * which enable, hide or relabel controls. After PORT_OPENED the update tools are offered; after
 * MASTER_PORT_OPENED the window switches to a central role with device scan, connect and a log
 * area. The btnStatus, connectStatus and role fields record what the port and connect buttons do
 * on their next click.
 */
package com.alvotra.flashUpdaterTool;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Controls are kept as Component fields and cast back to JComboBox, JButton or JEditorPane where
 * they are used, so every such cast depends on initUI having built that control first.
 */
public class UIManager extends JFrame {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Receives every request the window makes; the window learns the outcome only through the
	 * handleEvent callbacks.
	 */
	private JsscPortManager jsscPortManager;
	
	/**
	 * Set to CENTRAL when the central-mode port opens and back to NONE when the port button closes
	 * it; it decides whether a close-connection request is written before the port is released.
	 */
	private Common.GAPRole role = Common.GAPRole.NONE;
		
	/**
	 * Static so that the static handleFileChoice can compare the clicked component against them
	 * and pick STACK or IFR.
	 */
	private static Component updaterToolsItem;
	private static Component ifrToolsItem;

	private Component portListCombo;
	private Component portListButton;
	private Component fwUpdateButton;
	private Component ifrUpdateButton;
	
	private Component epVersion;
	
	private Component deviceListCombo;
	private Component scanButton;
	private Component connectButton;

	private Component applTextArea;
	private Component applScrollPane;
	
	private Component pBarPanel;
	private JProgressBar pBar;
	
	/**
	 * P_CLOSED means the next port-button click opens the selected port, and P_OPENED means it
	 * closes it. The click itself never changes this value; disablePortControl and
	 * enablePortControl switch it once the port manager reports back.
	 */
	private Common.ControlStatus btnStatus;
	/**
	 * True means the Connect button sends an open-connection request. It becomes false only after
	 * a successful connect event, so the same button then sends a close request.
	 */
	private boolean connectStatus;
		
	private JPanel masterPanel;
	
	private static FileFilter imgFilter;
	private static FileFilter ifrFilter;
	
	/**
	 * Lower bound of the progress bar; the upper bound is set for each update type in
	 * initUpdateProcess.
	 */
	private int MY_MINIMUM = 0;
	
	/**
	 * Counts the UPDATING events of the running update and is used directly as the progress value;
	 * hidePBarPanel resets it to 0.
	 */
	private static int updateCyles = 0;
	
	/**
	 * Stays null until MASTER_PORT_OPENED creates it; the Scan action, scan results and the
	 * discovery timeout all read it.
	 */
	private List<Device> devices = null;
	
	/**
	 * Filled in initUI; activeService is the entry whose UUID matched the last discovered service
	 * and is told about disconnects.
	 */
	private List<BleService> supportedBleServices = null;
	private BleService activeService = null;
	
	/**
	 * The filters are created before initUI because the Tools menu actions read them; being
	 * static, each new instance replaces them.
	 */
	public UIManager(JsscPortManager jsscPortManager) {
		super();
		this.jsscPortManager = jsscPortManager;
		UIManager.imgFilter = new ExtensionFileFilter("Image file (*.img)", "img");
		UIManager.ifrFilter = new ExtensionFileFilter("IFR data (*.dat)", "dat");
		
		initUI();
	}
		
	/**
	 * The call order fixes the menu order: File, Tools, Help.
	 */
	private void addMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		
		addFileMenu(UIManager.this, menuBar);
		addToolsMenu(UIManager.this, menuBar);
		addHelpMenu(UIManager.this, menuBar);
		
		setJMenuBar(menuBar);
	}
	
	private void addFileMenu(final UIManager uiManager, JMenuBar menuBar) {
		JMenu file = new JMenu("File");
		file.setMnemonic(KeyEvent.VK_F);
		
		JMenuItem eMenuItem = new JMenuItem("Exit", null);
		eMenuItem.setMnemonic(KeyEvent.VK_E);
		eMenuItem.setToolTipText("Exit");
		eMenuItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				// Ends the JVM at once; unlike the window-closing handler it sends nothing to the
				// port manager first.
				System.exit(0);
			}
		});
		
		file.add(eMenuItem);
		
		menuBar.add(file);
	}
	
	private void addToolsMenu(final UIManager uiManager, JMenuBar menuBar) {
		JMenu tools = new JMenu("Tools");
		tools.setMnemonic(KeyEvent.VK_T);
		
		updaterToolsItem = new JMenuItem("Profile Central", null);
		JMenuItem uToolsItem = (JMenuItem)updaterToolsItem;
		uToolsItem.setMnemonic(KeyEvent.VK_U);
		uToolsItem.setToolTipText("Updater");
		// Both tool items start disabled; enableUpdateTools turns them on once a port has opened.
		uToolsItem.setEnabled(false);
		uToolsItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				int result = handleFileChoice(uiManager, imgFilter, updaterToolsItem);
				// On approval the tools are switched off so a second update cannot start;
				// UPDATE_DONE turns them back on.
				if (result == JFileChooser.APPROVE_OPTION) {
					disableUpdateTools();
				}
			}
		});
		tools.add(uToolsItem);
		
		ifrToolsItem = new JMenuItem("BlueNRG IFR", null);
		JMenuItem IFRToolsItem = (JMenuItem)ifrToolsItem;
		IFRToolsItem.setMnemonic(KeyEvent.VK_I);
		IFRToolsItem.setToolTipText("IFR");
		IFRToolsItem.setEnabled(false);
		IFRToolsItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				int result = handleFileChoice(uiManager, ifrFilter, ifrToolsItem);
				if (result == JFileChooser.APPROVE_OPTION) {
					disableUpdateTools();
				}
			}
		});
        tools.add(IFRToolsItem);
	        
		menuBar.add(tools);
	}
	
	/**
	 * Shows an open dialog limited to the given filter, picks the update function from which menu
	 * item c is, and on approval streams the chosen file into initUpdateProcess. Read errors are
	 * shown as messages rather than rethrown, so the caller still receives APPROVE_OPTION and
	 * disables the tools.
	 */
	private static int handleFileChoice(UIManager uiManager, FileFilter filter, Component c) {
		
		// Stays STACK when c matches neither tool item.
		Common.UpdaterFunction uFunction = Common.UpdaterFunction.STACK;
		
		JFileChooser fileChooser = new JFileChooser();
		
		fileChooser.setCurrentDirectory(new File("."));
		fileChooser.setFileFilter(filter);
		// Removes the "All files" choice so only matching files and directories are listed.
		fileChooser.setAcceptAllFileFilterUsed(false);
		int result = fileChooser.showOpenDialog(uiManager);
		
		if (c.equals(updaterToolsItem)) {
			uFunction = Common.UpdaterFunction.STACK;
		} else if (c.equals(ifrToolsItem)) {
			uFunction = Common.UpdaterFunction.IFR;
		}
				
        if(result == JFileChooser.APPROVE_OPTION) {
        	try {
				// The stream is handed to initUpdateProcess and is not closed in this method.
				InputStream inputStream = new FileInputStream(fileChooser.getSelectedFile());
				uiManager.initUpdateProcess(inputStream, uFunction);
			} catch (FileNotFoundException e) {
				Common.showMessage("Image file coudn't be found", Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
			} catch (IOException ioe) {
				Common.showMessage("Image file coudn't be read", Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
			}
        }
        
        return result;
	}
	
	/**
	 * Accepts directories and any file whose path ends in a dot followed by one of the extensions,
	 * ignoring case.
	 */
	private class ExtensionFileFilter extends FileFilter {
		String description;

		String[] extensions;

		public ExtensionFileFilter(String description, String extension) {
			this(description, new String[] { extension });
		}

		public ExtensionFileFilter(String description, String[] extensions) {
			// With a null description, the first extension is used instead; for example, {"img"}
			// gives the description "img".
			if (description == null) {
				this.description = extensions[0];
			} else {
				this.description = description;
			}
			// Copied before lowercasing, so the caller's array is left unchanged.
			this.extensions = extensions.clone();
			toLower(this.extensions);
		}

		private void toLower(String array[]) {
			for (int i = 0, n = array.length; i < n; i++) {
				array[i] = array[i].toLowerCase();
			}
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return true;
			} else {
				// Lowercasing the path lets "FW.IMG" match the extension "img".
				String path = file.getAbsolutePath().toLowerCase();
				for (int i = 0, n = extensions.length; i < n; i++) {
					String extension = extensions[i];
					// The character before the extension must be a dot: "/x/a.img" passes, while
					// "/x/aimg" fails because the character before "img" is 'a'.
					if ((path.endsWith(extension) && (path.charAt(path.length() - extension.length() - 1)) == '.')) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * The About content is built once, and the same editor pane is shown each time About is
	 * chosen.
	 */
	private void addHelpMenu(final UIManager uiManager, JMenuBar menuBar) {
		JMenu help = new JMenu("Help");
		help.setMnemonic(KeyEvent.VK_H);
		
		JLabel label = new JLabel();
        Font font = label.getFont();
        // The inline CSS copies a default JLabel font so the HTML text matches the other labels.
        StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
        style.append("font-weight:" + (font.isBold() ? "bold" : "normal")
                + ";");
        style.append("font-size:" + font.getSize() + "pt;");
		final JEditorPane ep = new JEditorPane(
		"text/html",
		"<html><body style=\"" + style + "\">"
		+ Common.TITLE_MESSAGE + "<br><br>"
		+ "Copyright © Example Devices 2018<br><br>"
		+ "Version " + Common.TOOL_VERSION + "<br><br>"
		+ "<a href=\"http://www.vendor.example/\">www.vendor.example</a>"
		+ "</body></html>");

		// The listener receives entered, exited and activated events; the URI is built for each of
		// them, but only ACTIVATED opens the browser.
		ep.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				URI uri = null;
				try {
					uri = new URI(e.getURL().toString());
				} catch (URISyntaxException uriEx) {
					Common.showMessage(Common.LINK_ERROR, Common.TITLE_MESSAGE, JOptionPane.WARNING_MESSAGE);
				}
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
					try {
						Desktop.getDesktop().browse(uri);
					} catch (IOException browseEx) {
						Common.showMessage(Common.INVALID_LINK, Common.TITLE_MESSAGE, JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		});
		ep.setEditable(false);
		// The label background makes the read-only pane look like plain dialog text.
		ep.setBackground(label.getBackground());
		
		JMenuItem aHelpItem = new JMenuItem("About", null);
		aHelpItem.setMnemonic(KeyEvent.VK_A);
		aHelpItem.setToolTipText("About");
		aHelpItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				Common.showMessage(ep, Common.TITLE_MESSAGE, JOptionPane.PLAIN_MESSAGE);
			}
		});
		
		help.add(aHelpItem);
		
		menuBar.add(help);
	}

	/**
	 * A 3x2 grid fills row by row in the order the panels are added: port and update in the first
	 * row, info and master in the second, and the progress panel in the third.
	 */
	private void addControlPanel() {
		JPanel controlPanel = new JPanel();
		GridLayout glyt = new GridLayout(3, 2);
		controlPanel.setLayout(glyt);
		add(controlPanel);
		
		addSerialPortPanel(UIManager.this, controlPanel);
		
		addUpdatePanel(UIManager.this, controlPanel);
		
		addInfoPanel(UIManager.this, controlPanel);
		
		addMasterPanel(UIManager.this, controlPanel);
		
		addProgressBarPanel(UIManager.this, controlPanel);
	}
	
	private void addSerialPortPanel(final UIManager uiManager, JPanel controlPanel) {
		JPanel serialPortPanel = new JPanel();
		FlowLayout flyt1 = new FlowLayout();
		flyt1.setAlignment(FlowLayout.LEFT);
		serialPortPanel.setLayout(flyt1);
		
		JLabel lbl = new JLabel("Port:");
		lbl.setVisible(true);
		serialPortPanel.add(lbl);
		
		portListCombo = new JComboBox<>();
		final JComboBox cb = (JComboBox)portListCombo;
		cb.setPreferredSize(new Dimension(120, 25));
		cb.setVisible(true);
		serialPortPanel.add(cb);
		
		portListButton = new JButton("Open");
		final JButton btn = (JButton)portListButton;
		// The port starts closed, so the first click opens it.
		btnStatus = Common.ControlStatus.P_CLOSED;
		btn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				// Opening only sends a request; the button becomes Close when PORT_OPENED or
				// MASTER_PORT_OPENED comes back. Any exception from openPort is shown with its own
				// message.
				if (btnStatus == Common.ControlStatus.P_CLOSED) {
					try {
						String portName = (String)cb.getSelectedItem();
						jsscPortManager.openPort(portName);
					} catch (Exception ex) {
						Common.showMessage(ex.getMessage(), Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
					}
				} else if (btnStatus == Common.ControlStatus.P_OPENED) {
					// In the central role a close-connection request is written before the port
					// closes. Resetting the role keeps a later window close from sending it again.
					if(role == Common.GAPRole.CENTRAL) {
						jsscPortManager.write(Common.MASTER_CLOSE_CONNECTION_REQ, null);
						role = Common.GAPRole.NONE;
					}
					jsscPortManager.closePort();
				}
			}
		});
		serialPortPanel.add(btn);
		
		controlPanel.add(serialPortPanel);
	}

	/**
	 * Replaces the combo contents with the given names in order; an empty array leaves the combo
	 * empty.
	 */
	public void refreshPortList(String[] portNames) {
		JComboBox cb = (JComboBox)portListCombo;
		cb.removeAllItems();
		for (int i = 0; i < portNames.length; i++) {
			cb.addItem(portNames[i]);
		}
	}
	
	private void portButtonSetEnabled(boolean setEn) {
		JButton btn = (JButton)portListButton;
		btn.setEnabled(setEn);
	}
	
	/**
	 * Called once a port is open: it locks port selection, enables the update tools and turns the
	 * button into Close.
	 */
	private void disablePortControl() {
		JComboBox cb = (JComboBox)portListCombo;
		JButton btn = (JButton)portListButton;
		cb.setEnabled(false);
		enableUpdateTools();
		btn.setText("Close");
		btn.setEnabled(true);
		btnStatus = Common.ControlStatus.P_OPENED;
	}
	
	/**
	 * Reverses disablePortControl and also hides and clears the version text.
	 */
	private void enablePortControl() {
		JComboBox cb = (JComboBox)portListCombo;
		JButton btn = (JButton)portListButton;
		unsetVersion();
		cb.setEnabled(true);
		disableUpdateTools();
		btn.setText("Open");
		btn.setEnabled(true);
		btnStatus = Common.ControlStatus.P_CLOSED;
	}
	
	/**
	 * Each control is checked for null because the menu items and the panel buttons are created in
	 * separate steps of initUI.
	 */
	private void disableUpdateTools() {
		if (updaterToolsItem != null) {
			updaterToolsItem.setEnabled(false);
		}
		if (ifrToolsItem != null) {
			ifrToolsItem.setEnabled(false);
		}
		if (fwUpdateButton != null) {
			fwUpdateButton.setEnabled(false);
		}
		if (ifrUpdateButton != null) {
			ifrUpdateButton.setEnabled(false);
		}
	}
	
	private void enableUpdateTools() {
		if (updaterToolsItem != null) {
			updaterToolsItem.setEnabled(true);
		}
		if (ifrToolsItem != null) {
			ifrToolsItem.setEnabled(true);
		}
		if (fwUpdateButton != null) {
			fwUpdateButton.setEnabled(true);
		}
		if (ifrUpdateButton != null) {
			ifrUpdateButton.setEnabled(true);
		}
	}
		
	private void addUpdatePanel(final UIManager uiManager, JPanel controlPanel) {
		JPanel updatePanel = new JPanel();
		FlowLayout flyt = new FlowLayout();
		flyt.setAlignment(FlowLayout.LEFT);
		updatePanel.setLayout(flyt);
		
		fwUpdateButton = new JButton("Update FW >>>");
		final JButton fwBtn = (JButton)fwUpdateButton;
		// Stays disabled until a port has opened.
		fwUpdateButton.setEnabled(false);
		fwBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				// The option stays NO_OPTION unless the confirm dialog is shown, so the two error
				// branches never start an update.
				int option = JOptionPane.NO_OPTION; 
				// Read once, then used both for the checks and to choose the bundled image.
				int fwVer = jsscPortManager.getFwVer();
				if (!jsscPortManager.fwNeedsUpdate()) {
					Common.showMessage("FW already updated!", Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
				} else if (fwVer == Common.MAT63_FW_VER) {
					Common.showMessage("This BlueNRG HW version is too old and is not supported!", Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
				} else {
					option = Common.showConfirm("FW will be updated. Continue?", Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
				}
				
				if (option == JOptionPane.YES_OPTION) {
					Common.showMessage(Common.BLUENRG_FW_UPDATE_WARNING, Common.TITLE_MESSAGE, JOptionPane.WARNING_MESSAGE);					
					try {
						InputStream fwInputStream = null;
						// Tools are disabled before the update starts; UPDATE_DONE re-enables
						// them.
						disableUpdateTools();
						// Picks the bundled image by reported version: MAT71, MAT72 and MAT73 all
						// use the same "73" image file.
						switch (fwVer) {
						case Common.MAT63_FW_VER:
							fwInputStream = FlashUpdater.class.getResourceAsStream(Common.BLUENRG_FW_64_FILE_PATH);
							break;
						case Common.MAT71_FW_VER:
						case Common.MAT72_FW_VER:
						case Common.MAT73_FW_VER:
							fwInputStream = FlashUpdater.class.getResourceAsStream(Common.BLUENRG_FW_73_FILE_PATH);
							break;
						}
						uiManager.initUpdateProcess(fwInputStream, Common.UpdaterFunction.STACK);
					}	catch (IOException ioe) {
							Common.showMessage("Image file coudn't be read", Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		updatePanel.add(fwBtn);
		
		ifrUpdateButton = new JButton("Update IFR >>>");
		final JButton ifrBtn = (JButton)ifrUpdateButton;
		ifrUpdateButton.setEnabled(false);
		ifrBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				// Uses the bundled IFR resource; no file is chosen by the user.
				InputStream ifrInputStream = FlashUpdater.class.getResourceAsStream(Common.BLUENRG_IFR_71a_FILE_PATH);
				try {
					disableUpdateTools();
					uiManager.initUpdateProcess(ifrInputStream, Common.UpdaterFunction.IFR);
				}	catch (IOException ioe) {
					Common.showMessage("Image file coudn't be read", Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		updatePanel.add(ifrBtn);
		
		controlPanel.add(updatePanel);
	}
	
	/**
	 * Holds the read-only version pane and the Scan button, both hidden until a port opens; Scan
	 * appears only in central mode.
	 */
	private void addInfoPanel(final UIManager uiManager, JPanel controlPanel) {
		Font jtfFont = new Font("Times", Font.BOLD, 11);
		Border jtfBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
		
		JPanel infoPanel = new JPanel();
		FlowLayout flyt2 = new FlowLayout();
		flyt2.setAlignment(FlowLayout.LEFT);
		infoPanel.setLayout(flyt2);
		
		epVersion = new JEditorPane();
		final JEditorPane version = (JEditorPane)epVersion;
		version.setSize(250, 500);
		version.setEditable(false);
		version.setVisible(false);
		version.setBackground(controlPanel.getBackground());
		version.setFont(jtfFont);
		version.setBorder(jtfBorder);
		infoPanel.add(version);
		
		scanButton = new JButton("Scan");
		final JButton btn = (JButton)scanButton;
		btn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				JComboBox cb = (JComboBox)deviceListCombo;
				
				// Scan disables itself and Connect and clears the combo and device list.
				// MASTER_EVT_SCAN events refill them, and the discovery timeout re-enables the
				// controls.
				btn.setEnabled(false);
				cb.removeAllItems();
				
				// Removing through the iterator empties the same list object that
				// refreshDeviceList later adds to.
				Iterator<Device> iter = devices.iterator();
			    while (iter.hasNext()) {
			       @SuppressWarnings({ "unused", "unused" })
				Device d = iter.next();
			       iter.remove();
			    }
				cb.setEnabled(false);
				connectButton.setEnabled(false);
				
				jsscPortManager.write(Common.MASTER_DISCOVERY_REQ, null);
				
			}
		});
		scanButton.setVisible(false);
		infoPanel.add(scanButton);
		
		controlPanel.add(infoPanel);
	}
	
	private void addMasterPanel(final UIManager uiManager, JPanel controlPanel) {	
		masterPanel = new JPanel();
		FlowLayout flyt = new FlowLayout();
		flyt.setAlignment(FlowLayout.LEFT);
		masterPanel.setLayout(flyt);
		
		deviceListCombo = new JComboBox<>();
		final JComboBox cb = (JComboBox) deviceListCombo;
		cb.setPreferredSize(new Dimension(180, 25));
		cb.setVisible(false);
		masterPanel.add(cb);
		
		connectButton = new JButton("Connect");
		final JButton btn = (JButton) connectButton;
		// Starts in connect mode.
		connectStatus = true;		
		btn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				
				if (connectStatus == true) {
					Device dev = (Device)cb.getSelectedItem();
					// The buffer holds one address-type byte followed by the address, leaving six
					// bytes for it; a longer address would make put throw BufferOverflowException.
					ByteBuffer params = ByteBuffer.allocate(7);
					params.put(dev.getAddressType());
					params.put(dev.getAddress());
					jsscPortManager.write(Common.MASTER_OPEN_CONNECTION_REQ, params.array());
				} else {
					jsscPortManager.write(Common.MASTER_CLOSE_CONNECTION_REQ, null);
				}
			}
		});
		connectButton.setVisible(false);
		masterPanel.add(btn);
		
		// The log area is shown only in central mode, with both scrollbars always present.
		applTextArea = new JTextArea(5, 30);
		JTextArea textArea = (JTextArea) applTextArea;
		textArea.setEditable(false);
		applScrollPane = new JScrollPane(textArea,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		applScrollPane.setVisible(false);
		masterPanel.add(applScrollPane);
				
		controlPanel.add(masterPanel);
	}
	
	/**
	 * A null message clears the area, and any other message must be a String, which is appended.
	 * Moving the caret to the end keeps the newest text in view.
	 */
	private void updateTextArea(Object message) {
		JTextArea textArea = (JTextArea) applTextArea;
		if (message == null) {
			textArea.setText((String)message);
		} else {
			textArea.append((String)message);
		}
		textArea.setCaretPosition(textArea.getDocument().getLength());
	}
	
	/**
	 * Builds a Device from the raw scan bytes and adds it only if no listed device has the same
	 * address bytes, so repeated reports from one device appear once.
	 */
	public void refreshDeviceList(Object message) {
		JComboBox cb = (JComboBox) deviceListCombo;
		Device dev = new Device((byte[]) message);
		boolean found = false;
		for (Device d : devices) {
			if (Arrays.equals(d.getAddress(), dev.getAddress())) {
				found = true;
				break;
			}
		}
		if (!found) {
			devices.add(dev);
			cb.addItem(dev);
		}
	}
	
	/**
	 * Makes the pane visible; a null message clears it, and a String is appended at the end.
	 */
	public void setVersion(Object message) {
		JEditorPane version = (JEditorPane)epVersion;
		version.setVisible(true);
		if (message == null) {
			version.setText((String) message);
		} else {
			append(version, (String) message);
		}
	}
	
	/**
	 * Inserts at the current end of the document; a BadLocationException is only printed.
	 */
	private void append(JEditorPane pane, String s) {
		try {
			Document doc = pane.getDocument();
			doc.insertString(doc.getLength(),  s,  null);
		} catch (BadLocationException ex) {
			ex.printStackTrace();
		}
	}
	
	public void unsetVersion() {
		JEditorPane version = (JEditorPane)epVersion;
		version.setVisible(false);
		version.setText("");
	}
	
	private void addProgressBarPanel(final UIManager uiManager, JPanel controlPanel) {
		JLabel uLabel = new JLabel("Updating...");
		uLabel.setVisible(true);
		
		pBarPanel = new JPanel();
		JPanel pbPanel = (JPanel)pBarPanel;
		FlowLayout flyt3 = new FlowLayout();
		flyt3.setAlignment(FlowLayout.CENTER);
		pbPanel.setLayout(flyt3);
		
		pbPanel.add(uLabel);
		setProgressBar(pbPanel);
		pbPanel.setVisible(false);

		controlPanel.add(pbPanel);
	}
	
	private void setProgressBar(JPanel panel){
		pBar = new JProgressBar();
        pBar.setMinimum(this.MY_MINIMUM);
        pBar.setStringPainted(true);
        pBar.setBounds(20, 35, 260, 20);
        panel.add(pBar);
	}
	
	/**
	 * Each UPDATING event advances the bar by one, so the bar is full after the number of events
	 * set as the maximum in initUpdateProcess.
	 */
	private void updateProgressBar() {
		updateCyles++;
		pBar.setValue(updateCyles);
	}
	
	/**
	 * Resets the counter so the next update starts at 0. Only on UPDATE_DONE does it show
	 * completion and tell the port manager to end the update; for PORT_CLOSED it just hides the
	 * panel.
	 */
	private void hidePBarPanel(Common.UpdaterEvent uEvent) {
		updateCyles = 0;
		pBarPanel.setVisible(false);
		if (uEvent == Common.UpdaterEvent.UPDATE_DONE) {
			Common.showMessage("Job completed", Common.TITLE_MESSAGE, JOptionPane.INFORMATION_MESSAGE);
			jsscPortManager.endUpdateProcess();
		}
	}
	
	/**
	 * A fresh empty device list is created here for each central-mode open; Scan and Connect start
	 * disabled until a disconnect or discovery-timeout event enables them.
	 */
	private void handleApplPortOpened(Object message) {
		devices = new ArrayList<Device>();
		
		setVersion(message);
		disablePortControl();
		// disablePortControl enables the update tools, so this call turns them back off for
		// central mode.
		disableUpdateTools();
		deviceListCombo.setVisible(true);
		scanButton.setVisible(true);
		scanButton.setEnabled(false);
		connectButton.setVisible(true);
		connectButton.setEnabled(false);
		applScrollPane.setVisible(true);
		role = Common.GAPRole.CENTRAL;
	}
	
	/**
	 * Runs for every PORT_CLOSED. It resets the central controls, lets handleApplDisconnect notify
	 * the active service, clears the log, hides the progress panel and unlocks port selection.
	 */
	private void handleApplPortClosed(Common.UpdaterEvent uEvent) {
		JComboBox cb = (JComboBox)deviceListCombo;
		cb.removeAllItems();
		cb.setVisible(false);
		handleApplDisconnect();
		scanButton.setVisible(false);
		connectButton.setVisible(false);
		updateTextArea(null);
		applScrollPane.setVisible(false);
		hidePBarPanel(uEvent);
		enablePortControl();
	}
	
	/**
	 * The first byte is the status; 0 switches the button to Disconnect, and any other value
	 * leaves the controls unchanged.
	 */
	private void handleApplConnect(Object message) {
		byte[] res = (byte[])message;
		int status = res[0];
		if (status == 0) {
			JComboBox cb = (JComboBox)deviceListCombo;
			JButton btn = (JButton)connectButton;
			cb.setEnabled(false);
			scanButton.setEnabled(false);
			btn.setText("Disconnect");
			connectStatus = false;
		}
	}
	
	/**
	 * Restores connect mode, re-enables device selection and Scan, tells the active service about
	 * the disconnect and clears the version text; activeService itself is kept.
	 */
	private void handleApplDisconnect() {
		JComboBox cb = (JComboBox)deviceListCombo;
		JButton btn = (JButton)connectButton;
		cb.setEnabled(true);
		scanButton.setEnabled(true);
		if (activeService != null) {
			activeService.handleUI(Common.ControlStatus.DEV_DISCONNECTED);
		}
		btn.setText("Connect");
		connectStatus = true;
		setVersion(null);
	}
	
	/**
	 * Connect is enabled only when at least one device was found, so the Connect action always has
	 * a selected item to read.
	 */
	private void handleDiscoveryTO(Object message) {
		scanButton.setEnabled(true);
		if (!devices.isEmpty()) {
			deviceListCombo.setEnabled(true);
			connectButton.setEnabled(true);
		}
	}
	
	/**
	 * Clears the version text, then tries the supported services in list order. The first whose
	 * is() accepts the UUID becomes active and shows its name; if none matches, a warning is
	 * shown.
	 */
	private void handleDiscoveryServiceUUID(Object message) {
		byte[] uuid = (byte[]) message;
		setVersion(null);
		for( BleService service : supportedBleServices) {
			if (service.is(uuid)) {
				setVersion("Profile: " + service.getServiceName());
				activeService = service;
				activeService.handleUI(Common.ControlStatus.DEV_CONNECTED);
				return;
			}	
		}
		Common.showMessage("Profile not supported yet! Please disconnect...", Common.TITLE_MESSAGE, JOptionPane.WARNING_MESSAGE);
		setVersion(null);
	}
	
	/**
	 * Handles update-mode events from the port manager.
	 */
	public void handleEvent(Common.UpdaterEvent uEvent, Object message) {
		
		switch (uEvent) {
			case PORT_OPENED:
				setVersion(message);
				disablePortControl();
				// Only a warning; the update tools stay enabled.
				if (!jsscPortManager.fwNeedsUpdate()) {
					Common.showMessage("BlueNRG FW already updated!", Common.TITLE_MESSAGE, JOptionPane.WARNING_MESSAGE);
				}
				break;
			case PORT_CLOSED:
				handleApplPortClosed(uEvent);
				break;
			case WAIT:
				// The port button stays disabled until disablePortControl or enablePortControl
				// re-enables it.
				portButtonSetEnabled(false);
				break;
			case UPDATING:
				updateProgressBar();
				break;
			case UPDATE_DONE:
				hidePBarPanel(uEvent);
				enableUpdateTools();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Handles central-mode events from the port manager.
	 */
	public void handleEvent(Common.MasterEvent mEvent, Object message) {
		
		switch (mEvent) {
			case MASTER_PORT_OPENED:
				handleApplPortOpened(message);
				break;
			case MASTER_EVT_SCAN:
				refreshDeviceList(message);
				break;
			case MASTER_EVT_CONNECT:
				handleApplConnect(message);
				break;
			case MASTER_EVT_DISCONNECT:
				handleApplDisconnect();
				break;
			case MASTER_EVT_DISC_TO:
				handleDiscoveryTO(message);
				break;
			case MASTER_EVT_DISC_SERVICE_UUID:
				handleDiscoveryServiceUUID(message);
				break;
			case MASTER_EVT:
				updateTextArea(message);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Menus and panels must be built first, because masterPanel is passed to the services and
	 * ifrUpdateButton is read below. That button is created disabled and nothing enables it during
	 * initUI, so the 750x600 size is used here.
	 */
	public void initUI() {
		this.addMenuBar();
		this.addControlPanel();
		
		// Each service gets the port manager and masterPanel.
		this.supportedBleServices = new ArrayList<BleService>();
		this.supportedBleServices.add(new HRService(jsscPortManager, masterPanel));
		this.supportedBleServices.add(new HTService(jsscPortManager, masterPanel));
		this.supportedBleServices.add(new GLService(jsscPortManager, masterPanel));
		this.supportedBleServices.add(new BPService(jsscPortManager, masterPanel));
		this.supportedBleServices.add(new TService(jsscPortManager, masterPanel));
		this.supportedBleServices.add(new FMTService(jsscPortManager, masterPanel));
		this.supportedBleServices.add(new ANService(jsscPortManager, masterPanel));
		
		URL url = FlashUpdater.class.getResource("/st.png");
		ImageIcon icon = new ImageIcon(url);
		this.setIconImage(icon.getImage());
		this.setTitle(Common.TITLE_MESSAGE + Common.SPACE + Common.TOOL_VERSION);
		if (ifrUpdateButton.isEnabled()) {
			this.setSize(750, 400);
		} else {
			this.setSize(750, 600);
		}
		this.setLocationRelativeTo(null);
		// Closing the window goes through the adapter below rather than a default close operation.
		this.addWindowListener(new uiManagerWindowAdapter(UIManager.this, jsscPortManager));
	}
	
	/**
	 * Sets the progress maximum for the chosen function, then asks the port manager to start. Only
	 * when that succeeds is the version text cleared and the progress panel shown; an IOException
	 * reaches the caller, which shows a message.
	 */
	public void initUpdateProcess(Object imgFile, Common.UpdaterFunction uFunction) throws IOException {
		
		if (uFunction == Common.UpdaterFunction.STACK) {
			pBar.setMaximum(Common.FW_UPDATE_CYCLES);
		} 
		
		if (uFunction == Common.UpdaterFunction.IFR) {
			pBar.setMaximum(Common.IFR_UPDATE_CYCLES);
		}
		
		try {
			jsscPortManager.initUpdateProcess(imgFile, uFunction);
			unsetVersion();
			pBarPanel.setVisible(true);
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * On window close it writes a close-connection request in the central role, otherwise closes
	 * the port, and then exits the JVM.
	 */
	class uiManagerWindowAdapter extends WindowAdapter {
		JsscPortManager jsscPortManager = null;
		
		uiManagerWindowAdapter(UIManager uiManager, JsscPortManager jsscPortManager) {
			this.jsscPortManager = jsscPortManager;
		}
		
		@Override
        public void windowClosing( WindowEvent e){
			// In the central role the close-connection request is written instead of calling
			// closePort.
			if (role == Common.GAPRole.CENTRAL) {
				jsscPortManager.write(Common.MASTER_CLOSE_CONNECTION_REQ, null);
			} else {
				jsscPortManager.closePort();
			}
            System.exit(0);
        }
	}
}
