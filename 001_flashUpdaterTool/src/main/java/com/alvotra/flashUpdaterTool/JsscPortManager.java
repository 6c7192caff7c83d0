/*
 * Drives a serial link to a board at 115200 baud, 8 data bits, 1 stop bit and no parity. Requests
 * are turned into packets by the VCOMUpdater, and replies are decoded on a background thread.
 * openPort starts that thread, which loops on read while running is true. read syncs to a packet
 * type byte, takes the header and payload, and passes them to one of two parsers. Most replies
 * trigger the next request, so the version handshake and the erase/program chain advance one reply
 * at a time, with progress reported through dispatchEvent; the static flags record how far
 * detection got and closePort resets them.
 */
package com.alvotra.flashUpdaterTool;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.swing.JOptionPane;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

/*
 * This class manages the serial port communication reading/writing bytes
 * on the active CDC. Reading from port is done in a dedicated thread
 * (see ReadTask), so as not to take any CPU cycles from GUI. This task is
 * started and stopped every time a serial port opens and closes
 */
public class JsscPortManager {
	
	private FlashUpdater flashUpdater;
	private SerialPort serialPort;
	
	/**
	 * Created once in the constructor and reused; each openPort starts a new thread on it.
	 */
	private ReadTask readTask;
	
	/**
	 * Monitor shared by closePort and read: closePort waits on it, and read notifies it in its
	 * finally block after every packet attempt.
	 */
	private Object lock;

    private VCOMUpdater vUpdater;
    private Common.UpdaterFunction uFunction;
    /**
     * Loop condition for the reader thread, set by openPort and cleared by closePort; the thread
     * only checks it between reads.
     */
    public boolean running;

    /**
     * Accumulates the version text sent with PORT_OPENED; cleared on close and replaced when the
     * updater version reply arrives.
     */
    private StringBuffer versionString;

    /**
     * Set when a vendor packet with a payload arrives; HCI packets are only parsed after this is
     * set.
     */
    private static boolean motherBoardIsChecked;
    /**
     * Together with motherBoardIsChecked, picks which message read shows on a timeout.
     */
    private static boolean deviceIsChecked;
    
    /**
     * Set by each write and cleared once a reply or error is handled; a timeout is only reported
     * while it is set, so idle timeouts pass silently.
     */
    private static boolean waitForResponse;
    
    /**
     * Kept from the VCOM version reply so versionString can be reset to it when the updater
     * version arrives.
     */
    private String nucleoFwVersion = null;

    /**
     * fwVer holds the major version above bit 4 and the minor in the low nibble; fwSubVer is a
     * letter suffix where 1 means 'a'.
     */
    private int fwVer, fwSubVer;
	
	public JsscPortManager(FlashUpdater flashUpdater, VCOMUpdater vUpdater) {
		this.flashUpdater = flashUpdater;
		this.vUpdater = vUpdater;

        versionString = new StringBuffer();

        lock = new Object();
		
		readTask = new ReadTask();
	}

    /**
     * Reads the image data and sends an UPDATER_JOB_START_REQ to the VCOM application
     * @throws IOException if the image data cannot be read
     */
    public void initUpdateProcess(Object imgFile, Common.UpdaterFunction uFunction) throws IOException{
        // Stored first so parseHCIPkt can choose between the STACK and IFR request chains as
        // replies arrive.
        this.uFunction = uFunction;
        try {
            // The image is loaded before the start request, so if reading it fails the exception
            // is rethrown and nothing is sent.
            vUpdater.readDataFromFile(imgFile, uFunction);
        } catch (IOException ioex) {
            throw ioex;
        }

        write(Common.UPDATER_JOB_START_REQ, null);
    }

    /**
     * Sends a BLUENRG_FW_VERSION_REQ to the VCOM application
     */
    public void endUpdateProcess() {
        write(Common.BLUENRG_FW_VERSION_REQ, null);

    }
	
	/*
	 * Opens a serial port and starts the read task
	 */
	public void openPort(String portName) throws Exception {
		
		// On SerialPortException the field goes back to null, so portList and write treat the port
		// as closed.
		serialPort = new SerialPort(portName);
		
		try {
			serialPort.openPort();

			serialPort.setParams(SerialPort.BAUDRATE_115200,
		                        SerialPort.DATABITS_8,
		                        SerialPort.STOPBITS_1,
		                        SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

            // Cleared so a version from a previously opened board is not reported by fwNeedsUpdate
            // or getFwVer.
            fwVer = 0;
            running = true;

            flashUpdater.dispatchEvent(Common.UpdaterEvent.WAIT, null);

			// The reader starts before the Nucleo version request that opens the handshake; the
			// vendor reply to it leads on to the BlueNRG version request.
			startReadTask();
            write(Common.NUCLEO_FW_VERSION_REQ, null);

			System.out.println("Port: " + portName + " opened");
		}
		catch(SerialPortException ex){
			serialPort = null;
			throw ex;
		}
	}
	
	/*
	 * Closes an opened serial port, if it exists
	 */
	public void closePort() {
		
		if(serialPort == null)
			return;
		
		if(serialPort.isOpened()) {
			try {
                System.out.println("Closing port...");
                try {
                    // Waits up to CLOSE_TIMEOUT for read to finish its current attempt. When read
                    // itself calls closePort on an error, its notify has not run yet, so this wait
                    // runs until the timeout.
                    synchronized(lock) {
                        lock.wait(Common.CLOSE_TIMEOUT);
                    }
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
                // Cleared before the close so the reader thread leaves its loop after the read in
                // progress.
                running = false;

				serialPort.closePort();
				serialPort = null;
                // Reset so the next opened board starts undetected; these flags are static, so the
                // reset applies to every instance.
                motherBoardIsChecked = false;
                deviceIsChecked = false;
                waitForResponse = false;
				
				flashUpdater.dispatchEvent(Common.UpdaterEvent.PORT_CLOSED, null);

				versionString.delete(0, versionString.length());
			}
			catch(SerialPortException ex) {
	            Common.showMessage(ex.getMessage(), Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

    /**
     * Builds a list of available serial ports
     * @return the available port names, or null if a port is already in use
     */
	public String[] portList() {
        // Returns null instead of a list while a port is open.
        String[] portNames = null;
		if(serialPort == null)
			portNames = SerialPortList.getPortNames();

		return portNames;
	}


    private void write(byte[] command) {
        // Set before sending so that a timeout on the reply counts as an error.
        waitForResponse = true;
        try {
            serialPort.writeBytes(command);
        } catch (SerialPortException ex) {
            Common.showMessage(ex.getMessage(), Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * Does nothing when no port is open, and skips a null packet from buildCmdPkt.
     */
    public void write(int opCode, byte params[]) {

        if(serialPort == null)
			return;

        byte command[] = vUpdater.buildCmdPkt(opCode, params);
        if(command != null){
            write(command);
        }
	}

	
	/*
	 * This method reads a packet from serial port and parses it.
	 * This method is called from within a thread,
	 * so that the main program is not blocked
	 */
	public void read()	 {

        byte headerBuffer[] = null;
        int len = 0;

        try {
            byte[] buf = new byte[1];
            ByteBuffer hBuffer = ByteBuffer.allocate(Common.HEADER_SIZE);

            // Discards bytes one at a time until one of the two packet type bytes appears,
            // resyncing after noise or partial packets; each read here can time out.
            while (buf[0] != Common.HCI_VENDOR_PKT && buf[0] != Common.HCI_PKT) {
                buf = serialPort.readBytes(1, Common.UART_TIMEOUT);
            }
            hBuffer.put(buf[0]);

            //get header
            hBuffer.put(serialPort.readBytes(Common.HEADER_SIZE - 1, Common.UART_TIMEOUT));
            headerBuffer = hBuffer.array();

            // get data packet
            len = headerBuffer[2];      //Length field of the packet header

            if(len > 0) {
                int dataToBeRead = len;
                if (headerBuffer[0] == Common.HCI_VENDOR_PKT) {
                    motherBoardIsChecked = true;
                    // Vendor packets carry one byte beyond the length field, so a length of 5
                    // reads 6 payload bytes.
                    dataToBeRead++;
                } else if (headerBuffer[0] == Common.HCI_PKT && motherBoardIsChecked){
                    deviceIsChecked = true;
                }
                byte[] dataBuffer = serialPort.readBytes(dataToBeRead, Common.UART_TIMEOUT);

                // Cleared once the payload is in, so a later idle timeout is not reported.
                waitForResponse = false;
                if (headerBuffer[0] == Common.HCI_VENDOR_PKT) {
                    parseHCIVendorPkt(headerBuffer, dataBuffer);

                } else if (headerBuffer[0] == Common.HCI_PKT && motherBoardIsChecked) {

                    parseHCIPkt(headerBuffer, dataBuffer);
                }

            } else {
                Common.showMessage("An error occurred...please, try again!", Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
                waitForResponse = false;
                closePort();
            }

        } catch(SerialPortException ex) {
            // Errors raised after closePort has nulled the port are not shown.
            if (serialPort != null)
                Common.showMessage(ex.getMessage(), Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
        } catch (SerialPortTimeoutException tex) {
            // A missing vendor reply means no motherboard; a vendor reply without a BlueNRG reply
            // means no device; anything else is reported as a USB error.
            if (waitForResponse) {
                if (!motherBoardIsChecked) {
                    Common.showMessage("No motherboard detected\n\n" +
                            "Please check that:\n" +
                            "- the Nucleo board is plugged correctly\n" +
                            "- the VCOM application has been flashed\n" +
                            "- the ST-Link on Nucleo board has been upgraded to the latest version",
                            Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
                } else if (!deviceIsChecked){
                    Common.showMessage("No BlueNRG device detected", Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
                } else {
                    Common.showMessage("Communication error occurred on USB", Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
                }

                waitForResponse = false;
                closePort();
            }
        } finally {
            // Runs whether the read succeeded, failed or timed out, so a waiting closePort wakes.
            synchronized(lock) {
                lock.notify();
            }
        }
	}


    /**
     * Takes a 16-bit opcode, low byte first, and advances the update: initialized leads to the
     * updater version request, which leads to the first STACK or IFR step; erase, program and CRC
     * replies request the next chunk; the reset blue flag reply sends the finish request and
     * UPDATE_DONE.
     */
    private void parseHCIPkt(byte[] headerBuffer, byte[] dataBuffer) {
        boolean invalidCmdPkt = false;
        int cmdOpcode;
        // If header byte 1 equals the vendor type, the opcode starts at payload byte 0; otherwise
        // byte 0 is the status and the opcode is in bytes 1 and 2.
        if (headerBuffer[1] == Common.HCI_VENDOR_PKT) {
            cmdOpcode = ((dataBuffer[1] << 8) | dataBuffer[0]);
        } else {
            cmdOpcode = ((dataBuffer[2] << 8) | dataBuffer[1]);        //byte 0 is the Status Byte
        }

        // For example, a low byte of 0x01 and a high byte of 0xFC give 0xFFFFFC01 before the mask
        // and 0xFC01 after.
        cmdOpcode = cmdOpcode & 0xffff;

        switch(cmdOpcode) {
            case Common.BLUENRG_INITIALIZED_OPCODE:
                write(Common.GET_UPDATER_VERSION_REQ, null);
                System.out.println("BLUENRG INITED!");

                break;

            case Common.BLUENRG_VERSION_OPCODE:
                //Read BLE device
                //Notify main to show message
                fwSubVer = (dataBuffer[10] & 0x0f);
                String fw = Common.NEWLINE + Common.BLUENRG_HW + Common.VERSION_STR + ((dataBuffer[6] & 0xf0) >> 4) + Common.DOT + (dataBuffer[6] & 0x0f) + Common.NEWLINE +
                        Common.BLUENRG_FW + Common.VERSION_STR + dataBuffer[5] + Common.DOT + ((dataBuffer[10] & 0xf0) >> 4);
                // With payload byte 5 = 7 and byte 10 = 0x32, fwVer = 7<<4 | 3 = 0x73, the text
                // reads 7.3, and fwSubVer 2 adds the suffix 'b'.
                fwVer = (dataBuffer[5] << 4) | ((dataBuffer[10] & 0xf0) >> 4);

                versionString.append(fw);
                if (fwSubVer > 0) {
                    char fwSubVerChar = (char) ('a' - 1 + fwSubVer);
                    versionString.append(fwSubVerChar);
                }

                flashUpdater.dispatchEvent(Common.UpdaterEvent.PORT_OPENED, versionString.toString());

                break;

            case Common.BLUENRG_UPDATER_VERSION_OPCODE:
                // From here on, the version text is only the Nucleo version.
                versionString.delete(0, versionString.length());
                versionString.append(nucleoFwVersion);

                if (uFunction == Common.UpdaterFunction.STACK)
                    write(Common.ERASE_BLUE_FLAG_REQ, null);
                else if (uFunction == Common.UpdaterFunction.IFR)
                    write(Common.READ_AND_PROG_IFR_REQ, null);

                flashUpdater.dispatchEvent(Common.UpdaterEvent.UPDATING, null);

                System.out.println("GOT UPDATER VERSION!");

                break;

            case Common.BLUENRG_ERASE_BLUE_FLAG_OPCODE:

                write(Common.ERASE_SECTOR_AND_PROG_REQ, null);

                flashUpdater.dispatchEvent(Common.UpdaterEvent.UPDATING, null);

                System.out.println("ERASED BLUE FLAG!");
                break;

            // Each of these replies repeats the request for the current function, so the chain
            // keeps going until another opcode arrives.
            case Common.BLUENRG_ERASE_SECTOR_OPCODE:
            case Common.BLUENRG_PROG_DATA_BLK_OPCODE:
            case Common.BLUENRG_CALC_CRC_OPCODE:
                // programming in progress: request the next chunk
                if (uFunction == Common.UpdaterFunction.STACK)
                    write(Common.ERASE_SECTOR_AND_PROG_REQ, null);
                else if (uFunction == Common.UpdaterFunction.IFR)
                    write(Common.READ_AND_PROG_IFR_REQ, null);

                flashUpdater.dispatchEvent(Common.UpdaterEvent.UPDATING, null);

                break;

            case Common.BLUENRG_READ_DATA_BLK_OPCODE:

                // Get ifr data and save in IFR array
                int dataOffset = Common.BLUENRG_CMDCODE_OFFSET;     // first four payload bytes are to be ignored
                // Payload bytes after BLUENRG_CMDCODE_OFFSET are IFR data, handed to the updater
                // before the next read-and-program request.
                vUpdater.handleIFRData(dataBuffer, dataOffset);

                write(Common.READ_AND_PROG_IFR_REQ, null);

                flashUpdater.dispatchEvent(Common.UpdaterEvent.UPDATING, null);
                System.out.println("READ_AND_PROG_IFR_REQ");

                break;

            case Common.BLUENRG_RESET_BLUE_FLAG_OPCODE:

                // Just acknowledge that all the images are programmed
                write(Common.UPDATER_JOB_FINISH_REQ, null);

                System.out.println("Job finishing!");

                flashUpdater.dispatchEvent(Common.UpdaterEvent.UPDATE_DONE, null);

                break;

            default:
                invalidCmdPkt = true;

                break;
        }

    }

    /**
     * Switches on payload byte 1. The master demo events read a further dataBuffer[2] bytes
     * straight from the port, after read has already taken the payload, and pass them on as a
     * string or bytes.
     */
    private void parseHCIVendorPkt(byte[] headerBuffer, byte[] dataBuffer) {
        boolean invalidEventPkt = false;
        int eventCode;

        eventCode = dataBuffer[1];

        switch(eventCode) {
            case Common.VERSION_OPCODE:    // VCOM booted

                // Builds the Nucleo version from payload bytes 3 and 4, then asks for the BlueNRG
                // version to continue the handshake begun in openPort.
                nucleoFwVersion = Common.NUCLEO_FW + Common.VERSION_STR + dataBuffer[3] + Common.DOT + dataBuffer[4];
                versionString.append(nucleoFwVersion);

                write(Common.BLUENRG_FW_VERSION_REQ, null);

                break;

            case Common.JOB_FINISHED:
            case Common.HW_BOOTLOADER:
                break;
			
			case Common.MASTER_DEMO_OPCODE:    // application ready
				
				//Read BLE device
				//Notify main to show message
                deviceIsChecked = true;
				try {
					// get data packet
					int dataLen = dataBuffer[2];
					
					String dataString = serialPort.readString(dataLen);

                    flashUpdater.dispatchEvent(Common.MasterEvent.MASTER_PORT_OPENED, dataString);

                }
				catch(SerialPortException ex)	{
		            Common.showMessage(ex.getMessage(), Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);

                }
				
				break;
				
			case Common.MASTER_DEMO_NOTIFY:

				try {
					// get data packet
					int dataLen = dataBuffer[2];
					
					String dataString = serialPort.readString(dataLen);

                    flashUpdater.dispatchEvent(Common.MasterEvent.MASTER_EVT, dataString);
                }
				catch(SerialPortException ex)	{
		            Common.showMessage(ex.getMessage(), Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);

                }
				
				break;
				
			case Common.MASTER_SCAN_RES:

				try {
					// get data packet
					int dataLen = dataBuffer[2];
					
					byte[] data = serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(Common.MasterEvent.MASTER_EVT_SCAN, data);
				}
				catch(SerialPortException ex) {
		            Common.showMessage(ex.getMessage(), Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
				}
				break;
			
			case Common.MASTER_CONNECTION_STATUS:
				
				try {
					// get data packet
					int dataLen = dataBuffer[2];
					
					byte[] data = serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(Common.MasterEvent.MASTER_EVT_CONNECT, data);
				}
				catch(SerialPortException ex) {
		            Common.showMessage(ex.getMessage(), Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
				}
				break;
				
			case Common.MASTER_CLOSE_CONNECTION:
				
				try {
					// get data packet
					int dataLen = dataBuffer[2];
					
					// The extra bytes are read and discarded so the next packet starts in step.
					serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(Common.MasterEvent.MASTER_EVT_DISCONNECT, null);
				}
				catch(SerialPortException ex) {
		            Common.showMessage(ex.getMessage(), Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
				}
				break;
				
			case Common.MASTER_DISCOVERY_TO:
				
				try {
					// get data packet
					int dataLen = dataBuffer[2];
					
					serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(Common.MasterEvent.MASTER_EVT_DISC_TO, null);
				}
				catch(SerialPortException ex) {
		            Common.showMessage(ex.getMessage(), Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
				}
				break;
				
			case Common.MASTER_SERVICE_UUID:
				
				try {
					// get data packet
					int dataLen = dataBuffer[2];
					
					byte[] data = serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(Common.MasterEvent.MASTER_EVT_DISC_SERVICE_UUID, data);
				}
				catch(SerialPortException ex) {
		            Common.showMessage(ex.getMessage(), Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
				}
				break;

			default:
				invalidEventPkt = true;
		}
        // Unrecognised event codes only show a warning; the port stays open.
        if (invalidEventPkt == true) {
            Common.showMessage("Packet coudn't be recognized", Common.TITLE_MESSAGE, JOptionPane.WARNING_MESSAGE);
        }
    }
	

	/*
	 * Starts the ReadTask on a new thread
	 */
	private void startReadTask() {
		if(readTask != null)
			new Thread(readTask).start();
	}
	
	/*
	 * Class implementing Runnable interface: its run() method is started
	 * as a new thread
	 */
	private class ReadTask implements Runnable {
		@Override
		public void run() {
			// Each pass handles one packet or one timeout, so closing takes effect only after a
			// read returns.
			while(running) {
				read();
			}
		}
	}

    /**
     * True when fwVer is below MAT64_FW_VER, or above it up to and including MAT73_FW_VER; equal
     * to MAT64_FW_VER or above MAT73_FW_VER gives false.
     */
    public boolean fwNeedsUpdate() {
        if (fwVer < Common.MAT64_FW_VER)
            return true;
        else if (fwVer > Common.MAT64_FW_VER && fwVer <= Common.MAT73_FW_VER)
            return true;
        else
            return false;
    }

    public int getFwVer() {
        return fwVer;
    }
}
