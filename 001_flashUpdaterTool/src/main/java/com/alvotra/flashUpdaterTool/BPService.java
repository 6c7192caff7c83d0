/*
 * Registers the Blood Pressure identifier and name with BleService; it creates no buttons, and
 * handleUI does nothing for any status.
 */
package com.alvotra.flashUpdaterTool;

import javax.swing.JPanel;

import com.alvotra.flashUpdaterTool.Common.ControlStatus;

public class BPService extends BleService {

	private static final byte[] bpServiceUUID = BleDefinedUUIDs.ServiceUUIDs.BLOOD_PRESSURE;
	private static final String bpServiceName = "Blood Pressure";
	
    public BPService(final JsscPortManager jsscPortManager, final JPanel masterPanel) {
		super(bpServiceUUID, bpServiceName);
    }

	@Override
	public void handleUI(ControlStatus devStatus) {
	}
}
