/*
 * Base for the per-service classes: it keeps a service identifier and display name, tests incoming
 * identifiers with is(), and makes each subclass update its own widgets in handleUI.
 */
package com.alvotra.flashUpdaterTool;

import java.util.Arrays;

import com.alvotra.flashUpdaterTool.Common.ControlStatus;

public abstract class BleService {
    private byte[] serviceUUID;
    private String serviceName;

    public BleService(final byte[] serviceUUID, final String serviceName) {

        this.setServiceUUID(serviceUUID);
        this.setServiceName(serviceName);
    }

    public byte[] getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(final byte[] serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(final String serviceName) {
        this.serviceName = serviceName;
    }

    public boolean is(final byte[] uuid) {
        // Compares contents, not references, so a new array holding the same bytes matches, and
        // two null arrays also match.
        if (Arrays.equals(this.serviceUUID, uuid)) {
            return true;
        }
        else {
            return false;
        }
    }

    public abstract void handleUI(final ControlStatus devStatus);
}
