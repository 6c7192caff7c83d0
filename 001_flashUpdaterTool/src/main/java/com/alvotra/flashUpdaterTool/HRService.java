/*
 * Registers the Heart Rate identifier and name with BleService; no buttons are created, so
 * handleUI has nothing to show or hide.
 */
package com.alvotra.flashUpdaterTool;

import javax.swing.JPanel;

import com.alvotra.flashUpdaterTool.Common.ControlStatus;

public class HRService extends BleService {

	private static final byte[] hrServiceUUID = BleDefinedUUIDs.ServiceUUIDs.HEART_RATE;
	private static final String hrServiceName = "Heart Rate";
	
    public HRService(final JsscPortManager jsscPortManager, final JPanel masterPanel) {
		super(hrServiceUUID, hrServiceName);
    }

	@Override
	public void handleUI(ControlStatus devStatus) {
	}
}
