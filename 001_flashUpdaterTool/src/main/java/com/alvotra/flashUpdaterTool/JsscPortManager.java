package com.alvotra.flashUpdaterTool;

import java.io.IOException;
import java.nio.ByteBuffer;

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
	
	private ReadTask readTask;
	
	private Object lock;

    private VCOMUpdater vUpdater;
    private Common.UpdaterFunction uFunction;
    public boolean running;

    private StringBuffer versionString;

    private static boolean motherBoardIsChecked;
    private static boolean deviceIsChecked;
    
    private static boolean waitForResponse;
    
    private String nucleoFwVersion = null;

    private int fwVer, fwSubVer;
	
	public JsscPortManager(FlashUpdater flashUpdater, VCOMUpdater vUpdater) {
		this.flashUpdater = flashUpdater;
		this.vUpdater = vUpdater;

        versionString = new StringBuffer();

        lock = new Object();
		
		readTask = new ReadTask();
	}

    /**
     * Reads the image data and sends a CHECK_IMAGE_INTEGRITY command to the VCOM application
     * @throws IOException if the image data cannot be read
     */
    public void initUpdateProcess(Object imgFile, Common.UpdaterFunction uFunction) throws IOException{
        this.uFunction = uFunction;
        try {
            vUpdater.readDataFromFile(imgFile, uFunction);
        } catch (IOException ioex) {
            throw ioex;
        }

        write(2, null);
    }

    /**
     * Sends a WATCHDOG_ENABLE command to the VCOM application
     */
    public void endUpdateProcess() {
        write(1, null);

    }
	
	/*
	 * Opens a serial port and starts the read task
	 */
	public void openPort(String portName) throws Exception {
		
		serialPort = new SerialPort(portName);
		
		try {
			serialPort.openPort();

			serialPort.setParams(SerialPort.BAUDRATE_115200,
		                        SerialPort.DATABITS_8,
		                        SerialPort.STOPBITS_1,
		                        SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

            fwVer = 0;
            running = true;

            flashUpdater.dispatchEvent(Common.UpdaterEvent.WAIT, null);

			startReadTask();
            write(0, null);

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
                    synchronized(lock) {
                        lock.wait(100);
                    }
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
                running = false;

				serialPort.closePort();
				serialPort = null;
                motherBoardIsChecked = false;
                deviceIsChecked = false;
                waitForResponse = false;
				
				flashUpdater.dispatchEvent(Common.UpdaterEvent.PORT_CLOSED, null);

				versionString.delete(0, versionString.length());
			}
			catch(SerialPortException ex) {
	            Common.showMessage(ex.getMessage(), "BlueNRG FW Updater", 0);
			}
		}
	}

    /**
     * Builds a list of available serial ports
     * @return the available port names, or null if a port is already in use
     */
	public String[] portList() {
        String[] portNames = null;
		if(serialPort == null)
			portNames = SerialPortList.getPortNames();

		return portNames;
	}


    private void write(byte[] command) {
        waitForResponse = true;
        try {
            serialPort.writeBytes(command);
        } catch (SerialPortException ex) {
            Common.showMessage(ex.getMessage(), "BlueNRG FW Updater", 0);
        }
    }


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
            final int HEADER_LEN = 3;

            byte[] buf = new byte[1];
            ByteBuffer hBuffer = ByteBuffer.allocate(HEADER_LEN);

            while (buf[0] != (byte)0xff && buf[0] != (byte)0x04) {
                buf = serialPort.readBytes(1, 2000);
            }
            hBuffer.put(buf[0]);

            //get header
            hBuffer.put(serialPort.readBytes(HEADER_LEN - 1, 2000));
            headerBuffer = hBuffer.array();

            // get data packet
            len = headerBuffer[2];      //Length field of the packet header

            if(len > 0) {
                int dataToBeRead = len;
                if (headerBuffer[0] == (byte)0xff) {
                    motherBoardIsChecked = true;
                    dataToBeRead++;
                } else if (headerBuffer[0] == (byte)0x04 && motherBoardIsChecked){
                    deviceIsChecked = true;
                }
                byte[] dataBuffer = serialPort.readBytes(dataToBeRead, 2000);

                waitForResponse = false;
                if (headerBuffer[0] == (byte)0xff) {
                    parseHCIVendorPkt(headerBuffer, dataBuffer);

                } else if (headerBuffer[0] == (byte) 0x04 && motherBoardIsChecked) {

                    parseHCIPkt(headerBuffer, dataBuffer);
                }

            } else {
                Common.showMessage("An error occurred...please, try again!", "BlueNRG FW Updater", 0);
                waitForResponse = false;
                closePort();
            }

        } catch(SerialPortException ex) {
            if (serialPort != null)
                Common.showMessage(ex.getMessage(), "BlueNRG FW Updater", 0);
        } catch (SerialPortTimeoutException tex) {
            if (waitForResponse) {
                if (!motherBoardIsChecked) {
                    Common.showMessage("No motherboard detected\n\n" +
                            "Please check that:\n" +
                            "- the Nucleo board is plugged correctly\n" +
                            "- the VCOM application has been flashed\n" +
                            "- the ST-Link on Nucleo board has been upgraded to the latest version",
                            "BlueNRG FW Updater", 0);
                } else if (!deviceIsChecked){
                    Common.showMessage("No BlueNRG device detected", "BlueNRG FW Updater", 0);
                } else {
                    Common.showMessage("Communication error occurred on USB", "BlueNRG FW Updater", 0);
                }

                waitForResponse = false;
                closePort();
            }
        } finally {
            synchronized(lock) {
                lock.notify();
            }
        }
	}


    private void parseHCIPkt(byte[] headerBuffer, byte[] dataBuffer) {
        boolean invalidCmdPkt = false;
        int cmdOpcode;
        if (headerBuffer[1] == (byte) 0xff) {    //Hw Error
            cmdOpcode = ((dataBuffer[1] << 8) | dataBuffer[0]);
        } else {
            cmdOpcode = ((dataBuffer[2] << 8) | dataBuffer[1]);        //byte 0 is the Status Byte
        }

        cmdOpcode = cmdOpcode & 0xffff;

        switch(cmdOpcode) {
            case 0x0001:    // HCI reset
                write(3, null);
                System.out.println("BLUENRG INITED!");

                break;

            case 0x1001:    // read revision
                //Read BLE device
                //Notify main to show message
                fwSubVer = (dataBuffer[10] & (byte)0x0f);
                String fw = "\n BlueNRG HW v" + ((dataBuffer[6] & 0xf0) >> 4) + "." + (dataBuffer[6] & (byte)0x0f) + "\n" +
                        " BlueNRG FW " + "v" + dataBuffer[5] + "." +((dataBuffer[10] & 0xf0) >> 4);
                fwVer = (dataBuffer[5] << 4) | ((dataBuffer[10] & 0xf0) >> 4);

                versionString.append(fw);
                if (fwSubVer > 0) {
                    char fwSubVerChar = (char) ('`' + fwSubVer);
                    versionString.append(fwSubVerChar);
                }

                flashUpdater.dispatchEvent(Common.UpdaterEvent.PORT_OPENED, versionString.toString());

                break;

            case 0xFC22:    // updater version received
                versionString.delete(0, versionString.length());
                versionString.append(nucleoFwVersion);

                if (uFunction == Common.UpdaterFunction.STACK)
                    write(4, null);
                else if (uFunction == Common.UpdaterFunction.IFR)
                    write(6, null);

                flashUpdater.dispatchEvent(Common.UpdaterEvent.UPDATING, null);

                System.out.println("GOT UPDATER VERSION!");

                break;

            case 0xFC24:    // blue flag erased

                write(5, null);

                flashUpdater.dispatchEvent(Common.UpdaterEvent.UPDATING, null);

                System.out.println("ERASED BLUE FLAG!");
                break;

            case 0xFC26:
            case 0xFC27:
            case 0xFC29:
                // programming in progress: request the next chunk
                if (uFunction == Common.UpdaterFunction.STACK)
                    write(5, null);
                else if (uFunction == Common.UpdaterFunction.IFR)
                    write(6, null);

                flashUpdater.dispatchEvent(Common.UpdaterEvent.UPDATING, null);

                break;

            case 0xFC28:    // READ_AND_PROG_IFR_REQ

                // Get ifr data and save in IFR array
                int dataOffset = 4;     // first four payload bytes are to be ignored
                vUpdater.handleIFRData(dataBuffer, dataOffset);

                write(6, null);

                flashUpdater.dispatchEvent(Common.UpdaterEvent.UPDATING, null);
                System.out.println("READ_AND_PROG_IFR_REQ");

                break;

            case 0xFC25:

                // Just acknowledge that all the images are programmed
                write(7, null);

                System.out.println("Job finishing!");

                flashUpdater.dispatchEvent(Common.UpdaterEvent.UPDATE_DONE, null);

                break;

            default:
                invalidCmdPkt = true;

                break;
        }

    }

    private void parseHCIVendorPkt(byte[] headerBuffer, byte[] dataBuffer) {
        boolean invalidEventPkt = false;
        int eventCode;

        eventCode = dataBuffer[1];

        switch(eventCode) {
            case 1:    // VCOM booted

                nucleoFwVersion = " Motherboard FW v" + dataBuffer[3] + "." + dataBuffer[4];
                versionString.append(nucleoFwVersion);

                write(1, null);

                break;

            case 4:
            case 5:
                break;
			
			case 6:    // application ready
				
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
		            Common.showMessage(ex.getMessage(), "BlueNRG FW Updater", 0);

                }
				
				break;
				
			case 7:    // application initialized

				try {
					// get data packet
					int dataLen = dataBuffer[2];
					
					String dataString = serialPort.readString(dataLen);

                    flashUpdater.dispatchEvent(Common.MasterEvent.MASTER_EVT, dataString);
                }
				catch(SerialPortException ex)	{
		            Common.showMessage(ex.getMessage(), "BlueNRG FW Updater", 0);

                }
				
				break;
				
			case 8:    // scan response

				try {
					// get data packet
					int dataLen = dataBuffer[2];
					
					byte[] data = serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(Common.MasterEvent.MASTER_EVT_SCAN, data);
				}
				catch(SerialPortException ex) {
		            Common.showMessage(ex.getMessage(), "BlueNRG FW Updater", 0);
				}
				break;
			
			case 10:    // device found
				
				try {
					// get data packet
					int dataLen = dataBuffer[2];
					
					byte[] data = serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(Common.MasterEvent.MASTER_EVT_CONNECT, data);
				}
				catch(SerialPortException ex) {
		            Common.showMessage(ex.getMessage(), "BlueNRG FW Updater", 0);
				}
				break;
				
			case 11:    // device disconnected
				
				try {
					// get data packet
					int dataLen = dataBuffer[2];
					
					serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(Common.MasterEvent.MASTER_EVT_DISCONNECT, null);
				}
				catch(SerialPortException ex) {
		            Common.showMessage(ex.getMessage(), "BlueNRG FW Updater", 0);
				}
				break;
				
			case 12:    // discovery terminated
				
				try {
					// get data packet
					int dataLen = dataBuffer[2];
					
					serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(Common.MasterEvent.MASTER_EVT_DISC_TO, null);
				}
				catch(SerialPortException ex) {
		            Common.showMessage(ex.getMessage(), "BlueNRG FW Updater", 0);
				}
				break;
				
			case 17:    // primary services discovered
				
				try {
					// get data packet
					int dataLen = dataBuffer[2];
					
					byte[] data = serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(Common.MasterEvent.MASTER_EVT_DISC_SERVICE_UUID, data);
				}
				catch(SerialPortException ex) {
		            Common.showMessage(ex.getMessage(), "BlueNRG FW Updater", 0);
				}
				break;

			default:
				invalidEventPkt = true;
		}
        if (invalidEventPkt == true) {
            Common.showMessage("Packet coudn't be recognized", "BlueNRG FW Updater", 2);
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
			while(running) {
				read();
			}
		}
	}

    public boolean fwNeedsUpdate() {
        if (fwVer < 0x64)
            return true;
        else if (fwVer > 0x64 && fwVer <= 0x73)
            return true;
        else
            return false;
    }

    public int getFwVer() {
        return fwVer;
    }
}
