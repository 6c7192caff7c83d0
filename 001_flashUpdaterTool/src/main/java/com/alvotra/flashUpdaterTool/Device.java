/*
 * Holds a peripheral's name, address type and six-byte address, either given directly or parsed
 * from a record of name bytes, a '|' separator and then the type and address bytes. It formats the
 * address as colon-separated hex for display.
 */
package com.alvotra.flashUpdaterTool;

import javax.swing.JOptionPane;

public class Device {

    static final byte SEPARATOR = '|';
    static final int ADDRESS_LEN = 6;
    private String Name;
    private byte AddressType;
    private byte[] Address = new byte[ADDRESS_LEN];


    Device(final String name, final byte addressType, final byte[] address) {
        if(name != null)this.setName(name);
        this.setAddressType(addressType);
        this.setAddress(address);
    }

    public Device(final byte[] hex) {
        int i = 0;
        StringBuilder sb = new StringBuilder();

        while (hex[i] != SEPARATOR) {
            sb.append((char)hex[i]);
            i++;
        }

        if (sb.length() != 0) Name = sb.toString();

        i++;

        AddressType = hex[i];

        // One byte after the type is skipped. For "ab|", the separator is at 2, the type at 3 and
        // index 4 is skipped, so the address is read from indices 5 to 10.
        i+=2;
        try {
            for (int j = 0; j < ADDRESS_LEN; j++) {

                Address[j] = hex[i];
                i++;
            }
        } catch (Exception e) {
            Common.showMessage("Peripheral address could not be parsed!", Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);

            return;
        }
    }

    public String getName() {

        return Name;
    }

    public void setName(final String name) {

        Name = name;
    }

    public byte getAddressType() {

        return AddressType;
    }

    public void setAddressType(final byte addressType) {

        AddressType = addressType;
    }

    public byte[] getAddress() {

        return Address;
    }
    public String getAddressString() {
        StringBuilder addr = new StringBuilder();
        for(int i = 0; i < ADDRESS_LEN; i++) {
            // Masking with 0xff keeps negative bytes positive, so -1 prints as FF and 10 as 0A.
            addr.append(String.format("%02X", Address[i]&0x0ff));
            if(i < ADDRESS_LEN-1) {
                addr.append(':');
            }
        }
        return addr.toString();
    }

    public void setAddress(final byte[] address) {

        Address = address;
    }

    public String toString() {

        return Name + " (" + getAddressString() + ")";
    }
}
