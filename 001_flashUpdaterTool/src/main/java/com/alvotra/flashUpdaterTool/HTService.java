/*
 * Registers the Health Thermometer identifier and name with BleService; no buttons are created, so
 * handleUI does nothing for any status.
 */
package com.alvotra.flashUpdaterTool;

import javax.swing.JPanel;

import com.alvotra.flashUpdaterTool.Common.ControlStatus;

public class HTService extends BleService {

	private static final byte[] htServiceUUID = BleDefinedUUIDs.ServiceUUIDs.HEALTH_THERMO;
	private static final String htServiceName = "Health Thermometer";

    public HTService(final JsscPortManager jsscPortManager, final JPanel masterPanel) {
		super(htServiceUUID, htServiceName);
    }

	@Override
	public void handleUI(ControlStatus devStatus) {
	}
}
