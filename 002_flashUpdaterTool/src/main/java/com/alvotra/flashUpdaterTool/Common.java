/*
 * Collects the constants and small types shared across the updater. These cover serial timing and
 * line settings, the request ids handed to the packet builder, and the packet markers, header
 * offsets and opcodes the port reader parses. They also cover flash and image parameters, firmware
 * version thresholds, user-facing strings, and the enums used as events and states. The two static
 * helpers show modal Swing dialogs. The port manager calls showMessage from its reader thread, so
 * that thread stops until the user dismisses the dialog.
 */
package com.alvotra.flashUpdaterTool;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Common {
    
    /**
     * Milliseconds each serial read waits before throwing a timeout; the reader treats a timeout
     * as an error only while a reply is awaited.
     */
    static final int UART_TIMEOUT = 2000;
    
    /**
     * Milliseconds closePort waits for the reader to signal that its current read attempt ended
     * before the port is closed.
     */
    static final int CLOSE_TIMEOUT = 100;
    
    /**
     * Assigned to the reader's running flag when a port opens; the reader loop repeats while that
     * flag stays true.
     */
    static final boolean OPEN = true;
    
    static final boolean CONNECT = true;
    
    static final String LINK_ERROR = "Link error";
    
    static final String INVALID_LINK = "Invalid link";
    
    static final String SERIAL_PORT_OPEN_EX_STR = "Unable to open port ";
    
    static final String SERIAL_PORT_CLOSE_EX_STR = "Unable to close port ";
    
    static final String SERIAL_PORT_NAME_SEPARATOR = ": ";
    
    static final String SERIAL_PORT_NAME_EX_STR = "Invalid port name";
    
    static final String SERIAL_PORT_WRITE_EX_STR = "Unable to write command";
    
    // request definitions
    static final int NUCLEO_FW_VERSION_REQ = 0;
    
    static final int BLUENRG_FW_VERSION_REQ = 1;
    
    static final int UPDATER_JOB_START_REQ = 2;
    
    static final int GET_UPDATER_VERSION_REQ = 3;
    
    static final int ERASE_BLUE_FLAG_REQ = 4;
    
    static final int ERASE_SECTOR_AND_PROG_REQ = 5;
    
    static final int READ_AND_PROG_IFR_REQ = 6;
    
    static final int UPDATER_JOB_FINISH_REQ = 7;
    
    static final int MASTER_OPEN_CONNECTION_REQ = 9;
    
    static final int MASTER_CLOSE_CONNECTION_REQ = 11;
    
    static final int MASTER_DISCOVERY_REQ = 13;
    
    static final int MASTER_CP_COMMAND_REQ = 18;

    static final int REQ_PKT_LENTGH = 4;

    static final String NUCLEO_FW = " Motherboard FW ";
    
    static final String VERSION_STR = "v";
    
    static final String DOT = ".";
    
    static final String SPACE = " ";

    static final String NEWLINE = "\n";
    
    // HCI header offsets
    static final int HEADER_SIZE = 3;
    
    /**
     * Offsets count from the packet's first byte. The vendor parser subtracts the 3-byte header
     * length to index its data buffer, so 4 selects dataBuffer[1], the event code.
     */
    static final int HCI_VENDOR_CMDCODE_OFFSET = 4;
    
    /**
     * Reply parameters start here: 6 - 3 selects dataBuffer[3], printed as the motherboard major
     * version, with the minor at dataBuffer[4].
     */
    static final int RESP_PARAM_OFFSET = 6;
    
    // VENDOR events
    static final byte HCI_VENDOR_PKT = (byte)0xFF;
    
    /**
     * The reader drops bytes until it meets this marker or the vendor marker above. Vendor packets
     * carry one data byte beyond the header's length field.
     */
    static final byte HCI_PKT = (byte)0x04;
    
    /**
     * The event codes below are matched against dataBuffer[1] of a vendor packet.
     */
    static final byte VERSION_OPCODE = 0x01;
    
    static final byte JOB_FINISHED = 0x04;
    
    static final byte HW_BOOTLOADER = 0x05;
    
    static final byte MASTER_DEMO_OPCODE = 0x06;
    
    static final byte MASTER_DEMO_NOTIFY = 0x07;
    
    static final byte MASTER_SCAN_RES = 0x08;
    
    static final byte MASTER_DEVICE_CONNECTION = 0x09;
    
    static final byte MASTER_CONNECTION_STATUS = 0x0A;
    
    static final byte MASTER_CLOSE_CONNECTION = 0x0B;
    
    static final byte MASTER_DISCOVERY_TO = 0x0C;
    
    static final byte MASTER_DISCOVERY = 0x0D;
    
    static final byte MASTER_SERVICE_UUID = 0x11;
    
    static final byte MASTER_CP_COMMAND = 0x12;
    
    static final String BLUENRG_HW = " BlueNRG HW ";
    
    static final String BLUENRG_FW = " BlueNRG FW ";
    
    //HCI offsets
    static final int BLUENRG_EVTCODE_OFFSET = 3;
    
    static final int BLUENRG_CMDCODE_OFFSET = 4;
    
    static final int BLUENRG_DATA_OFFSET = 7;
    
    static final int BLUENRG_FW_VERSION_OFFSET = 8;
    
    static final int BLUENRG_HW_VERSION_OFFSET = 9;
    
    static final int BLUENRG_FW_SUBVERSION_OFFSET = 13;
    
    // BlueNRG command opcodes
    static final int BLUENRG_VERSION_OPCODE = 0x1001;
    
    /**
     * Matched in parseHCIPkt against a 16-bit opcode read low byte first; for example, data bytes
     * 0x01 then 0x10 give 0x1001.
     */
    static final int BLUENRG_INITIALIZED_OPCODE = 0x0001;
    
    static final int BLUENRG_UPDATER_VERSION_OPCODE = 0xFC22;
    
    static final int BLUENRG_ERASE_BLUE_FLAG_OPCODE = 0xFC24;
    
    static final int BLUENRG_RESET_BLUE_FLAG_OPCODE = 0xFC25;
    
    static final int BLUENRG_ERASE_SECTOR_OPCODE = 0xFC26;
    
    static final int BLUENRG_PROG_DATA_BLK_OPCODE = 0xFC27;
    
    static final int BLUENRG_READ_DATA_BLK_OPCODE = 0xFC28;
    
    static final int BLUENRG_CALC_CRC_OPCODE = 0xFC29;
    
    static final int BASE_ADDRESS = 0x10010000;
    
    static final int IFR_BASE_ADDRESS = 0x10020000;
    
    /**
     * 2048 / 64 = 32 blocks of DATA_CHUNK_SIZE per sector, the same count as IFR_DATA_CHUNKS_ALL.
     */
    static final int SECTOR_SIZE = 2048;
    
    static final int PROGRAM_OFFSET = 64;
    
    static final byte IFR_READ_OFFSET = 64;
    
    static final byte IFR_NUM_OF_SECTORS = 1;
    
    static final byte CRC_NUM_OF_SECTORS = 1;
    
    static final byte ERASING_CMD_PARAM_LEN = 4;
    
    static final byte CRC_CMD_PARAM_LEN = 5;
    
    static final byte IFR_READ_CMD_PARAM_LEN = 6;
    
    static final byte PROGRAM_CMD_PARAM_LEN = 70;
    
    static final byte PROGRAM_CMD_DATA_LEN = 64;
    
    static final int NUM_SECTORS = 33;
        
    static final byte ACI_PKT = 0x01;
    
    static final int IMG_LINES_TO_SKIP = 0;
    
    static final int DATA_CHUNK_SIZE = 64;
    
    static final int FW_UPDATE_CYCLES = 1090;
    
    static final int IFR_LINES_TO_SKIP = 464;
    
    static final int IFR_SIZE = 192;
    
    static final int IFR_DATA_CHUNKS_ALL = 32;
    
    static final int IFR_DATA_CHUNKS = 29;
    
    static final int IFR_UPDATE_CYCLES = 95;
        
    static final String BLUENRG_FW_64_FILE_PATH = "/bluenrg_6_4_Mode_2-16MHz-XO32K-Nucleo.img";
    
    static final String BLUENRG_FW_72c_FILE_PATH = "/bluenrg_7_2_c_Mode_2-32MHz-XO32K_4M.img";
    
    static final String BLUENRG_FW_UPDATE_WARNING = "Please, don't unplug the motherboard while updating!";
    
    static final String BLUENRG_IFR_71a_FILE_PATH = "/ifr_7_1_a_Mode_2-32MHz-XO32K_4M-Nucleo.dat";
    
    /**
     * Compared with fwVer, which packs major << 4 | minor. Under that packing 99 is 6.3, 100 is
     * 6.4, 113 is 7.1 and 114 is 7.2.
     */
    static final int MAT63_FW_VER = 99;
    
    static final int MAT64_FW_VER = 100;
    
    static final int MAT71_FW_VER = 113;
    
    static final int MAT72_FW_VER = 114;
    
    /**
     * Matched against the low nibble of the firmware subversion byte, which is printed as a
     * letter: 1 as 'a', 3 as 'c', 5 as 'e'.
     */
    static final int MAT71a_FW_SUBVER = 1;
    
    static final int MAT71c_FW_SUBVER = 3;
    
    static final int MAT71e_FW_SUBVER = 5;
    
    static final int MAT72a_FW_SUBVER = 1;
    
    public static final int BAUDRATE_115200 = 115200;
    
    public static final int DATABITS_8 = 8;
    
    static final String NUCLEO_APP_NAME = "Profile Central";
        
    public enum GAPRole {
        CENTRAL,
        PERIPHERAL,
        NONE
    }
    
    /**
     * Chooses which reply chain the port manager follows: STACK erases the flag and then programs
     * sectors, while IFR repeats the read-and-program request.
     */
    public enum UpdaterFunction {
        STACK,
        IFR,
    }
    
    /**
     * Dispatched by the port manager: WAIT on open, PORT_OPENED once both version replies arrive,
     * UPDATING on each update step, UPDATE_DONE after the reset-flag reply, and PORT_CLOSED on
     * close.
     */
    public enum UpdaterEvent {
        PORT_OPENED,
        PORT_CLOSED,
        WAIT,
        UPDATING,
        UPDATE_DONE,
    }
    
    public enum UpdaterStatus {
        INIT,
        IFR_READ_COMPLETE,
        IFR_READ_ALL_COMPLETE,
        ERASE_COMPLETE,
        PROGRAM_COMPLETE,
        CRC_COMPLETE,
        ERROR
    }
    
    public enum Status {
        SUCCESS,
        FAILURE
    }
    
    public enum ControlStatus {
        P_OPENED,
        P_CLOSED,
        DEV_CONNECTED,
        DEV_DISCONNECTED
    }
    
    /**
     * Dispatched by the vendor packet parser with the payload read after the packet.
     * MASTER_PORT_OPENED and MASTER_EVT carry a string; scan, connect and service UUID events
     * carry raw bytes; disconnect and discovery timeout carry null.
     */
    public enum MasterEvent {
        MASTER_PORT_OPENED,
        MASTER_EVT_SCAN,
        MASTER_EVT_CONNECT,
        MASTER_EVT_DISCONNECT,
        MASTER_EVT_DISC_TO,
        MASTER_EVT_DISC_SERVICE_UUID,
        MASTER_EVT
    }
    
    static final String TITLE_MESSAGE = "Profile Central";
    
    static final String TOOL_VERSION = "v3.1.0";
    
    /**
     * A fresh JFrame that is never shown owns each dialog; the call is modal and returns only
     * after the user closes it.
     */
    public static void showMessage(Object message, String title, int type) {
        JOptionPane.showMessageDialog(new JFrame(), message, title, type);
    }

    /**
     * Returns the JOptionPane option constant for the button pressed, or CLOSED_OPTION when the
     * dialog is closed without a choice.
     */
    public static int showConfirm(Object message, String title, int type) {
        int option = JOptionPane.showConfirmDialog(new JFrame(), message, title, type);

        return option;
    }
}
