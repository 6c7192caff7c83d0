/*
 * Defines a BleService with the time service UUID and name; its constructor ignores both arguments
 * and handleUI does nothing.
 */
package com.alvotra.flashUpdaterTool;

import javax.swing.JPanel;

public class TService extends BleService {

    private static final byte[] tServiceUUID = BleDefinedUUIDs.ServiceUUIDs.TIME;
    private static final String tServiceName = "Time Service";

    public TService(JsscPortManager jsscPortManager, JPanel masterPanel) {
        super(tServiceUUID, tServiceName);
    }

    @Override
    public void handleUI(Common.ControlStatus devStatus) {

    }
}
