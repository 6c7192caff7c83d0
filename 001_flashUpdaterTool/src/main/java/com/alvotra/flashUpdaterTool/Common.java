/*
 * Gathers shared constants for the serial link, request codes, packet offsets, opcodes, flash
 * layout, firmware resources and version checks, plus the state enums and two modal dialog
 * helpers. Constants without an access modifier are package-private, so only classes in this
 * package can read them.
 */
package com.alvotra.flashUpdaterTool;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Common {
	
	/* Timeout for UART actions */
	static final int UART_TIMEOUT = 2000;
	
	/* Time to complete port close action */
	static final int CLOSE_TIMEOUT = 100;
	
	static final boolean OPEN = true;
	static final boolean CONNECT = true;
	
	/* Error messages */
	static final String LINK_ERROR = "Link error";
	static final String INVALID_LINK = "Invalid link";
	
	/* Error messages */
	static final String SERIAL_PORT_OPEN_EX_STR = "Unable to open port ";
	static final String SERIAL_PORT_CLOSE_EX_STR = "Unable to close port ";
	static final String SERIAL_PORT_NAME_SEPARATOR = ": ";
	static final String SERIAL_PORT_NAME_EX_STR = "Invalid port name";
	static final String SERIAL_PORT_WRITE_EX_STR = "Unable to write command";
	
	/* Request types */ 
	static final int NUCLEO_FW_VERSION_REQ = 0;
	static final int BLUENRG_FW_VERSION_REQ = 1;
	static final int UPDATER_JOB_START_REQ = 2;
	static final int GET_UPDATER_VERSION_REQ = 3;
	static final int ERASE_BLUE_FLAG_REQ = 4;
	static final int ERASE_SECTOR_AND_PROG_REQ = 5; 
	static final int READ_AND_PROG_IFR_REQ = 6; 
	static final int UPDATER_JOB_FINISH_REQ = 7; 
	/**
	 * The master request codes 9, 11, 13 and 18 have the same values as the event bytes
	 * MASTER_DEVICE_CONNECTION, MASTER_CLOSE_CONNECTION, MASTER_DISCOVERY and MASTER_CP_COMMAND
	 * (0x09, 0x0B, 0x0D, 0x12).
	 */
	static final int MASTER_OPEN_CONNECTION_REQ = 9;
	static final int MASTER_CLOSE_CONNECTION_REQ = 11;
	static final int MASTER_DISCOVERY_REQ = 13; 
	static final int MASTER_CP_COMMAND_REQ = 18;
	static final int REQ_PKT_LENTGH = 4;
	
	/* Updater Mode messages */
	static final String NUCLEO_FW = " Motherboard FW ";
	static final String VERSION_STR = "v";
	static final String DOT = ".";
	static final String SPACE = " ";
	static final String NEWLINE = "\n";
	
	/* Updater Mode events */
	static final int HEADER_SIZE = 3;
	
	static final int HCI_VENDOR_CMDCODE_OFFSET = 4;
		
	/**
	 * Derived from HEADER_SIZE as 3 + 3 = 6, so changing the header size also moves this offset.
	 */
	static final int RESP_PARAM_OFFSET = HEADER_SIZE + 3;
	
	/**
	 * The cast is needed because 0xFF is outside the byte range; the stored value is -1, so it
	 * matches a received byte only when compared as a byte, not as the int 255.
	 */
	static final byte HCI_VENDOR_PKT = (byte)0xFF;
	static final byte HCI_PKT = (byte)0x04;
	
	static final byte VERSION_OPCODE = (byte)0x01;
	static final byte JOB_FINISHED = (byte)0x04;
	static final byte HW_BOOTLOADER = (byte)0x05;
	
	static final byte MASTER_DEMO_OPCODE = (byte)0x06;      
	static final byte MASTER_DEMO_NOTIFY = (byte)0x07;      
	
	static final byte MASTER_SCAN_RES = (byte)0x08;         
	static final byte MASTER_DEVICE_CONNECTION = (byte)0x09;
	static final byte MASTER_CONNECTION_STATUS = (byte)0x0A;
	static final byte MASTER_CLOSE_CONNECTION = (byte)0x0B; 
	static final byte MASTER_DISCOVERY_TO = (byte)0x0C;     
	static final byte MASTER_DISCOVERY = (byte)0x0D;        
	static final byte MASTER_SERVICE_UUID = (byte)0x11;     
	
	static final byte MASTER_CP_COMMAND = (byte)0x12;             
		
	/* BlueNRG FW info */
	static final String BLUENRG_HW = " BlueNRG HW ";
	static final String BLUENRG_FW = " BlueNRG FW ";
	
	static final int BLUENRG_EVTCODE_OFFSET = 3;
	static final int BLUENRG_CMDCODE_OFFSET = 4;
	static final int BLUENRG_DATA_OFFSET = 7;
	static final int BLUENRG_FW_VERSION_OFFSET = 8;
	static final int BLUENRG_HW_VERSION_OFFSET = 9;
	static final int BLUENRG_FW_SUBVERSION_OFFSET = 13;

	/* BlueNRG HCI messages and events */
	static final int BLUENRG_VERSION_OPCODE = 0x1001;
	static final int BLUENRG_INITIALIZED_OPCODE = 0x0001; 
	/**
	 * These opcodes are held as int because values such as 0xFC22 do not fit in a byte; each one
	 * fits in 16 bits.
	 */
	static final int BLUENRG_UPDATER_VERSION_OPCODE = 0xFC22;
	static final int BLUENRG_ERASE_BLUE_FLAG_OPCODE = 0xFC24;
	static final int BLUENRG_RESET_BLUE_FLAG_OPCODE = 0xFC25;
	static final int BLUENRG_ERASE_SECTOR_OPCODE = 0xFC26;
	static final int BLUENRG_PROG_DATA_BLK_OPCODE = 0xFC27;
	static final int BLUENRG_READ_DATA_BLK_OPCODE = 0xFC28; 
	static final int BLUENRG_CALC_CRC_OPCODE = 0xFC29;
	
	static final int BASE_ADDRESS = 0x10010000;
	/**
	 * IFR_BASE_ADDRESS lies 0x10000 bytes above BASE_ADDRESS, which is 65536 / SECTOR_SIZE = 32
	 * sectors of 2048 bytes.
	 */
	static final int IFR_BASE_ADDRESS = 0x10020000;
	static final int SECTOR_SIZE = 2048;
	static final int PROGRAM_OFFSET = 64;
	static final byte IFR_READ_OFFSET = 64;
	static final byte IFR_NUM_OF_SECTORS = 1;
	static final byte CRC_NUM_OF_SECTORS = 1;
	
	/* Erase a Sector Command Parameters Length */
	static final byte ERASING_CMD_PARAM_LEN = 4;
	/**
	 * PROGRAM_CMD_PARAM_LEN is 70, six more than the 64-byte PROGRAM_CMD_DATA_LEN, and all these
	 * byte lengths stay below the signed-byte limit of 127.
	 */
	static final byte CRC_CMD_PARAM_LEN = 5;
	static final byte IFR_READ_CMD_PARAM_LEN = 6;
	static final byte PROGRAM_CMD_PARAM_LEN = 70;
	static final byte PROGRAM_CMD_DATA_LEN = 64;
	
	/* Image lines to skip for firmware upgrade */
	static final int NUM_SECTORS = 33;
	static final byte ACI_PKT = (byte)0x01;
	static final int IMG_LINES_TO_SKIP = 0;      
	/**
	 * DATA_CHUNK_SIZE, PROGRAM_CMD_DATA_LEN and PROGRAM_OFFSET are all 64.
	 */
	static final int DATA_CHUNK_SIZE = 64;
	static final int FW_UPDATE_CYCLES = 1090;
	
	/* IFR lines to skip for Data RAM pattern creation */
	static final int IFR_LINES_TO_SKIP = 464;
	static final int IFR_SIZE = 192;
	/**
	 * Integer division gives SECTOR_SIZE / DATA_CHUNK_SIZE = 2048 / 64 = 32 chunks.
	 * IFR_DATA_CHUNKS below is a separate fixed count of 29.
	 */
	static final int IFR_DATA_CHUNKS_ALL = SECTOR_SIZE / DATA_CHUNK_SIZE;
	static final int IFR_DATA_CHUNKS = 29;
	static final int IFR_UPDATE_CYCLES = 95;
	
	/* BlueNRG firmware file path */
	static final String BLUENRG_FW_64_FILE_PATH = "/bluenrg_6_4_Mode_2-16MHz-XO32K-Nucleo.img";
	static final String BLUENRG_FW_73_FILE_PATH = "/bluenrg_7_3_Mode_2-32MHz-XO32K_4M.img";
	static final String BLUENRG_FW_UPDATE_WARNING = "Please, don't unplug the motherboard while updating!";
	static final String BLUENRG_IFR_71a_FILE_PATH = "/ifr_7_1_a_Mode_2-32MHz-XO32K_4M-Nucleo.dat";
	
	/* BlueNRG firmware versions */
	static final int MAT63_FW_VER = 0x63;
	static final int MAT64_FW_VER = 0x64;
	static final int MAT71_FW_VER = 0x71;
	static final int MAT72_FW_VER = 0x72;
	static final int MAT73_FW_VER = 0x73;
	/**
	 * Sub-version values repeat across main versions: MAT71a and MAT72a are both 0x01. A
	 * sub-version is only meaningful together with its main version number.
	 */
	static final int MAT71a_FW_SUBVER = 0x01;
	static final int MAT71c_FW_SUBVER = 0x03;
	static final int MAT71e_FW_SUBVER = 0x05;
	static final int MAT72a_FW_SUBVER = 0x01;
	
	/* Link */
	public static final int BAUDRATE_115200 = 115200;
	/**
	 * BAUDRATE_115200 and DATABITS_8 are public, unlike most constants here, so code outside the
	 * package can read them.
	 */
	public static final int DATABITS_8 = 8;
	
	/* Nucleo app name */
	static final String NUCLEO_APP_NAME = "VCOM";
	
	/* Tool version */
	static final String TITLE_MESSAGE = "BlueNRG FW Updater";
	static final String TOOL_VERSION = "v2.1.0";
	
	/* Panel control states */
	public enum ControlStatus {
		/**
		 * The P_ values track the serial port and the DEV_ values track the remote device; the
		 * services' handleUI methods show their buttons only for DEV_CONNECTED.
		 */
		P_OPENED,
		P_CLOSED,
		DEV_CONNECTED,
		DEV_DISCONNECTED
	}
	
	/* GAP roles */
    public enum GAPRole {
        CENTRAL,
        PERIPHERAL,
        NONE
    }
	
	/* Updater master events */
	public enum MasterEvent {
		MASTER_PORT_OPENED,
		MASTER_EVT_SCAN,
		MASTER_EVT_CONNECT,
		MASTER_EVT_DISCONNECT,
		MASTER_EVT_DISC_TO,
		MASTER_EVT_DISC_SERVICE_UUID,
		MASTER_EVT
	}
    	
	/* Status */
	public enum Status {
	
		SUCCESS,
		FAILURE
	}
	
	/* Updater tool events */
	public enum UpdaterEvent {
	
		PORT_OPENED,
		PORT_CLOSED,
		WAIT,
		UPDATING,
		UPDATE_DONE
	}
	
	/* Updater status */
	public enum UpdaterStatus {
	
		INIT,
		IFR_READ_COMPLETE,
		IFR_READ_ALL_COMPLETE,
		ERASE_COMPLETE,
		PROGRAM_COMPLETE,
		CRC_COMPLETE,
		ERROR
	}
	
	/* Updater functions */
	public enum UpdaterFunction {
	
		STACK,
		IFR
	}
	
	/**
	 * Open a modal dialog window for message display
	 * 
	 * @param message Message to be displayed
	 * @param title Message title
	 * @param type Message type
	 */
	public static void showMessage(Object message, String title, int type) {
		
		// showMessageDialog blocks the calling thread until the user closes the dialog. type is a
		// JOptionPane message type such as ERROR_MESSAGE, which Device passes.
		JFrame frame = new JFrame();
		
		JOptionPane.showMessageDialog(frame, message, title, type);
	}
	
	/**
	 * Open a modal dialog window for Yes / No confirmation
	 * 
	 * @param message Message to be displayed
	 * @param title Message title
	 * @param type Message type
	 * 
	 * @return Yes / No option
	 */
	public static int showConfirm(Object message, String title, int type) {
		
		// type goes to showConfirmDialog as its option type, for example YES_NO_OPTION. The result
		// is YES_OPTION, NO_OPTION or CLOSED_OPTION when the window is closed. The call blocks
		// until the user answers.
		JFrame frame = new JFrame();
		
		int option = JOptionPane.showConfirmDialog(frame, message, title, type);
		
		return option;
	}
}
