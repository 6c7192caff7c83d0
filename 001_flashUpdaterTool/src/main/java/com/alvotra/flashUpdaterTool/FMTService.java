/*
 * Adds three hidden buttons for the Find Me Target service that send alert level 0, 1 or 2 as a
 * one-byte payload under request code MASTER_CP_COMMAND_REQ. handleUI shows them only while a
 * device is connected.
 */
package com.alvotra.flashUpdaterTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import com.alvotra.flashUpdaterTool.Common.ControlStatus;

public class FMTService extends BleService {

	private static final byte[] fmtServiceUUID = BleDefinedUUIDs.ServiceUUIDs.FIND_ME_TARGET;
	private static final String fmtServiceName = "Find Me Target";
	/**
	 * Payload bytes 0, 1 and 2, each passed to the port manager after the request code.
	 */
	private static final byte[] NO_ALERT = {0x00};
	private static final byte[] MILD_ALERT = {0x01};
	private static final byte[] HIGH_ALERT = {0x02};
	
	private JButton noAlertBtn;
	private JButton mildAlertBtn;
	private JButton highAlertBtn;
	
    public FMTService(final JsscPortManager jsscPortManager, final JPanel masterPanel) {
		super(fmtServiceUUID, fmtServiceName);
		
		noAlertBtn = new JButton("No Alert");
		// Stays hidden until handleUI receives DEV_CONNECTED.
		noAlertBtn.setVisible(false);
		noAlertBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jsscPortManager.write(Common.MASTER_CP_COMMAND_REQ, NO_ALERT);
			}
		});
		
		mildAlertBtn = new JButton("Mild Alert");
		mildAlertBtn.setVisible(false);
		mildAlertBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jsscPortManager.write(Common.MASTER_CP_COMMAND_REQ, MILD_ALERT);
			}
		});
		
		highAlertBtn = new JButton("High Alert");
		highAlertBtn.setVisible(false);
		highAlertBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jsscPortManager.write(Common.MASTER_CP_COMMAND_REQ, HIGH_ALERT);
			}
		});
		
		// The buttons are added only here, so later status changes toggle their visibility without
		// adding them again.
		masterPanel.add(noAlertBtn);
		masterPanel.add(mildAlertBtn);
		masterPanel.add(highAlertBtn);
    }

	@Override
	public void handleUI(ControlStatus devStatus) {
		// Any status other than DEV_CONNECTED hides the buttons, including P_OPENED, P_CLOSED and
		// null, because the == checks only set true for the connected state.
		boolean status = false;
		if (devStatus == ControlStatus.DEV_CONNECTED) {
			status = true;
		} else if (devStatus == ControlStatus.DEV_DISCONNECTED) {
			status = false;
		}
		
		noAlertBtn.setVisible(status);	
		mildAlertBtn.setVisible(status);
		highAlertBtn.setVisible(status);
	}
}
