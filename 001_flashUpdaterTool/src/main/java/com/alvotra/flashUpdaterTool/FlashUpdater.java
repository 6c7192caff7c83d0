package com.alvotra.flashUpdaterTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/*
 * Entry point of the tool: it builds the VCOM updater, the serial port
 * manager and the user interface, and hands every event of the port
 * manager to the user interface on the Swing thread
 */
public class FlashUpdater {
	
	/* Period of the serial port list refresh */
	static final int PORT_LIST_PERIOD = 1000;
	
	private UIManager uiManager;
	
	/**
	 * Last list handed to the window. It is read and written only on the Swing thread, because
	 * both the first refresh and the Timer's ticks run there.
	 */
	private String[] portNames;
	
	public static void main(String[] args) throws Exception {
		final VCOMUpdater vUpdater = new VCOMUpdater();
		final FlashUpdater flashUpdater = new FlashUpdater();
		final JsscPortManager jsscPortManager = new JsscPortManager(flashUpdater, vUpdater);
		
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				flashUpdater.uiManager = new UIManager(jsscPortManager);
				flashUpdater.refreshPortList(jsscPortManager);
				flashUpdater.uiManager.setVisible(true);
				
				// A Swing Timer fires on the Swing thread, so the refresh touches the window
				// without a hand-off.
				new Timer(PORT_LIST_PERIOD, new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent event) {
						flashUpdater.refreshPortList(jsscPortManager);
					}
				}).start();
			}
		});
	}
	
	/*
	 * Refills the Port list when the available ports have changed;
	 * the list stays as it is while a port is open
	 */
	private void refreshPortList(JsscPortManager jsscPortManager) {
		String[] names = jsscPortManager.portList();
		// On the first call portNames is null, so any non-null list, even an empty one, is shown.
		// After that the combo box is refilled only on a change, which keeps the user's selection
		// between ticks. A null list leaves the shown one as it is.
		if (names != null && !Arrays.equals(names, portNames)) {
			portNames = names;
			uiManager.refreshPortList(names);
		}
	}
	
	/**
	 * Called from the port manager's side. invokeLater queues the event and returns at once, and
	 * events reach the window in the order they were posted.
	 */
	public void dispatchEvent(final Common.UpdaterEvent uEvent, final Object message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				uiManager.handleEvent(uEvent, message);
			}
		});
	}
	
	public void dispatchEvent(final Common.MasterEvent mEvent, final Object message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				uiManager.handleEvent(mEvent, message);
			}
		});
	}
}
