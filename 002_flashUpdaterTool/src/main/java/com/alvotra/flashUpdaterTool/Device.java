/*
 * Holds one peer's name, address type and six-byte address. It is built either from separate
 * values or by parsing a received byte record, and formats the address as colon-separated hex for
 * display.
 */
package com.alvotra.flashUpdaterTool;

import javax.swing.JOptionPane;

public class Device {
    
    static final byte SEPARATOR = '|';
    
    static final int ADDRESS_LEN = 6;
    
    private String Name;
    
    private byte AddressType;
    
    /**
     * setAddress replaces this with the caller's array without checking its length, while
     * getAddressString reads the first six entries.
     */
    private byte[] Address = new byte[ADDRESS_LEN];

    Device(String name, byte addressType, byte[] address) {
        if (name != null) {
            setName(name);
        }
        setAddressType(addressType);
        setAddress(address);
    }
    
    /**
     * Record layout: name bytes up to '|', then the address type, one skipped byte, then six
     * address bytes. For example, 'a' 'b' '|' 0x01 x a1..a6 gives Name "ab", type 1 and address
     * a1..a6.
     */
    public Device(byte[] hex) {
        int i = 0;
        StringBuilder sb = new StringBuilder();

        while (hex[i] != SEPARATOR) {
            sb.append((char)hex[i++]);
        }
        // A record that starts with '|' leaves Name null, so toString prints "null (...)".
        if (sb.length() != 0) {
            this.Name = sb.toString();
        }

        i++;
        this.AddressType = hex[i];
        // Steps past the address type and the byte that follows it.
        i += 2;
        for (int j = 0; j < ADDRESS_LEN; j++){
            // A record too short for the address fails with an index error here; the dialog is
            // shown and the address bytes not yet read stay zero.
            try {
                this.Address[j] = hex[i++];
            } catch (Exception e) {
                Common.showMessage("Peripheral address could not be parsed!",
                        Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
    }
        
    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public byte getAddressType() {
        return AddressType;
    }

    public void setAddressType(byte AddressType) {
        this.AddressType = AddressType;
    }

    public byte[] getAddress() {
        return Address;
    }
    
    public String getAddressString() {
        StringBuilder addr = new StringBuilder();
        for (int i = 0; i < ADDRESS_LEN; i++) {
            // Masking with 0xFF prints negative bytes as two hex digits (-1 gives "FF"), so the
            // result is 17 characters such as "01:23:45:67:89:AB".
            addr.append(String.format("%02X", Address[i] & 0xFF));
            if (i < ADDRESS_LEN - 1)
                addr.append(":");
        }
        
        return addr.toString();
    }

    public void setAddress(byte[] Address) {
        this.Address = Address;
    }
    
    @Override
    public String toString() {        
        return Name + " (" + getAddressString() + ")";
    }
}
