/*
 * Registers the Glucose identifier and name with BleService; no buttons are created, so handleUI
 * has nothing to show or hide.
 */
package com.alvotra.flashUpdaterTool;

import javax.swing.JPanel;

import com.alvotra.flashUpdaterTool.Common.ControlStatus;

public class GLService extends BleService {

	private static final byte[] glServiceUUID = BleDefinedUUIDs.ServiceUUIDs.GLUCOSE;
	private static final String glServiceName = "Glucose";

    public GLService(final JsscPortManager jsscPortManager, final JPanel masterPanel) {
		super(glServiceUUID, glServiceName);
    }

	@Override
	public void handleUI(ControlStatus devStatus) {
	}
}
