/*
 * Adds three hidden buttons for the Alert Notification service, each sending a one-byte command
 * through the port manager under request code MASTER_CP_COMMAND_REQ. handleUI shows the buttons
 * only while a device is connected.
 */
package com.alvotra.flashUpdaterTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import com.alvotra.flashUpdaterTool.Common.ControlStatus;

public class ANService extends BleService {

	private static final byte[] anServiceUUID = BleDefinedUUIDs.ServiceUUIDs.ALERT_NOTIFICATION;
	private static final String anServiceName = "Alert Notification";
	/**
	 * Single-byte payloads written after the request code; each button sends exactly one of them.
	 */
	private static final byte[] ENABLE_NEW_ALERT = {0x00};
	private static final byte[] DISABLE_NEW_ALERT = {0x02};
	private static final byte[] NOTIFY_NEW_ALERT = {0x04};
	
	private JButton enableBtn;
	private JButton disableBtn;
	private JButton notifyBtn;
	
    public ANService(final JsscPortManager jsscPortManager, final JPanel masterPanel) {
		super(anServiceUUID, anServiceName);
		
		enableBtn = new JButton("Enable");
		// Buttons start hidden so they do not appear before any device has connected.
		enableBtn.setVisible(false);
		enableBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jsscPortManager.write(Common.MASTER_CP_COMMAND_REQ, ENABLE_NEW_ALERT);
			}
		});
		
		disableBtn = new JButton("Disable");
		disableBtn.setVisible(false);
		disableBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jsscPortManager.write(Common.MASTER_CP_COMMAND_REQ, DISABLE_NEW_ALERT);
			}
		});
		
		notifyBtn = new JButton("Get now");
		notifyBtn.setVisible(false);
		notifyBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jsscPortManager.write(Common.MASTER_CP_COMMAND_REQ, NOTIFY_NEW_ALERT);
			}
		});
		
		// The buttons are added to the panel only here, so later status changes toggle visibility
		// without adding them again.
		masterPanel.add(enableBtn);
		masterPanel.add(disableBtn);
		masterPanel.add(notifyBtn);
    }

	@Override
	public void handleUI(ControlStatus devStatus) {
		// Only DEV_CONNECTED gives true, so P_OPENED, P_CLOSED, DEV_DISCONNECTED and null all hide
		// the buttons.
		boolean status = false;
		if (devStatus == ControlStatus.DEV_CONNECTED) {
			status = true;
		} else if (devStatus == ControlStatus.DEV_DISCONNECTED) {
			status = false;
		}
		
		enableBtn.setVisible(status);	
		disableBtn.setVisible(status);	
		notifyBtn.setVisible(status);	
	}
}
