/*
 * Drives one serial link to the motherboard. openPort configures the port, starts a reader thread
 * and sends the first version request; from then on each reply parsed by read decides the next
 * request. The handshake fetches the motherboard version, then the radio firmware version, and
 * dispatches PORT_OPENED with both. An update begins in initUpdateProcess and advances one reply
 * at a time until the reset-flag reply finishes it. The reader thread and callers share running,
 * versionString and the static detection flags, and closePort briefly waits on lock for the reader
 * before closing.
 */
package com.alvotra.flashUpdaterTool;

import static com.alvotra.flashUpdaterTool.Common.*;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.swing.JOptionPane;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

public class JsscPortManager {
    
    private FlashUpdater flashUpdater;
    
    private SerialPort serialPort;
    
    private ReadTask readTask;
    
    /**
     * Monitor the reader notifies after each read attempt, so closePort can stop waiting early.
     */
    private Object lock;
    
    private VCOMUpdater vUpdater;
    
    private UpdaterFunction uFunction;
    
    /**
     * Set in openPort and cleared in closePort; the reader stops once its current read returns
     * after the flag is cleared.
     */
    public boolean running;
     
    private String nucleoFwVersion = null;
    
    /**
     * Radio firmware version packed as major << 4 | minor. openPort zeroes it, so fwNeedsUpdate
     * reports true until the version reply arrives.
     */
    private int fwVer;
    
    private int fwSubVer;
        
    /**
     * Text sent with PORT_OPENED: the motherboard version followed by the radio versions. It is
     * cleared on close and cut back to the motherboard part when an update begins.
     */
    private StringBuffer versionString;
    
    /**
     * These three flags are static, so all instances share them. The first two record how far
     * detection got (a vendor packet seen, then a non-vendor packet after it) and select the
     * timeout message; waitForResponse is set on each write and cleared when a reply's data is
     * read.
     */
    private static boolean motherBoardIsChecked;
    
    private static boolean deviceIsChecked;
    
    private static boolean waitForResponse;
    
    public JsscPortManager(FlashUpdater flashUpdater, VCOMUpdater vUpdater) {
        this.flashUpdater = flashUpdater;
        this.vUpdater = vUpdater;
        versionString = new StringBuffer();
        lock = new Object();
        readTask = new ReadTask();
    }

    /**
     * The image is read before the start request is written, so an IOException from reading
     * propagates and nothing is sent. The chain continues in parseHCIPkt when the initialized
     * opcode arrives.
     */
    public void initUpdateProcess(Object imgFile, UpdaterFunction uFunction) throws IOException {
        this.uFunction = uFunction;
        
        try {
            vUpdater.readDataFromFile(imgFile, uFunction);
            write(UPDATER_JOB_START_REQ, null);
        } catch (IOException e) {
            throw e;
        }
    }
    
    /**
     * The reply appends to versionString, which after an update holds only the motherboard part,
     * and dispatches PORT_OPENED with the refreshed text.
     */
    public void endUpdateProcess() {  
        write(BLUENRG_FW_VERSION_REQ, null);
    }
    
    /**
     * Open the port, configure it at 115200 baud, 8 data bits, 1 stop bit,
     * no parity and no flow control, then start reading.
     *
     * @param portName the name of the port to open
     * @throws Exception
     */
    public void openPort(String portName) throws Exception {
        serialPort = new SerialPort(portName);
        try {
            serialPort.openPort();
            serialPort.setParams(BAUDRATE_115200,
                                 DATABITS_8,
                                 SerialPort.STOPBITS_1,
                                 SerialPort.PARITY_NONE);
            
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            
            fwVer = 0;
            running = OPEN;
            flashUpdater.dispatchEvent(UpdaterEvent.WAIT, null);
            // The reader starts before the first request is written; that request opens the
            // motherboard-then-radio version handshake.
            startReadTask();
            write(NUCLEO_FW_VERSION_REQ, null);
            System.out.println("Port: " + portName + " opened");
        } catch (SerialPortException ex) {
            // With the field null, write does nothing and portList returns port names again.
            serialPort = null;
            throw ex;
        }
    }

    /**
     * Check availability of port and close it at the same time.
     */
    public void closePort() {
        if (serialPort == null) {
            return;
        }

        // Waiting on lock lets the reader finish its current read, because read notifies lock in
        // its finally block. When read itself calls this after an error, that notify comes only
        // after this method returns, so the wait runs the full CLOSE_TIMEOUT.
        if (serialPort.isOpened()) {
            try {
                System.out.println("Closing port...");
                                
                try {
                    synchronized (lock) {
                        lock.wait(CLOSE_TIMEOUT);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                // Cleared before closing, so the reader loop exits after its current read returns.
                running = false;

                serialPort.closePort();
                serialPort = null;

                // Reset so the next open repeats detection and picks timeout messages afresh.
                motherBoardIsChecked = false;
                deviceIsChecked = false;
                waitForResponse = false;
                flashUpdater.dispatchEvent(UpdaterEvent.PORT_CLOSED, null);
                versionString.delete(0, versionString.length());
            } catch (SerialPortException ex) {
                Common.showMessage(ex.getMessage(), Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Return list of available serial ports' names.
     */
    public String[] portList() {
        // Returns null while a port is open, so callers must check for null.
        String portNames[] = null;
        if (serialPort == null) {
            portNames = SerialPortList.getPortNames();
        }
        
        return portNames;
    }

    /**
     * Send command to port.
     *
     * @param command the bytes to be sent
     */
    private void write(byte[] command) {
        // Set before sending, so a read timeout from now until the reply's data is read shows a
        // message and closes the port. A failed write only shows the error and leaves the flag
        // set.
        waitForResponse = true;
        try {
            serialPort.writeBytes(command);
        } catch (SerialPortException ex) {
            Common.showMessage(ex.getMessage(), Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Create command packet and send to port.
     *
     * @param opcode the id of the request
     * @param params the additional data to be sent in the packet (opt)
     */
    public void write(int opcode, byte[] params) {
        if (serialPort == null) {
            return;
        }

        // The builder turns the request id and optional params into packet bytes; a null result
        // sends nothing and leaves waitForResponse unchanged.
        byte[] command = vUpdater.buildCmdPkt(opcode, params);

        if (null != command) {
            write(command);
        }
    }

    /**
     * Reads one packet: a 3-byte header whose last byte is the data length, then that many data
     * bytes, and hands the packet to the matching parser. ReadTask calls this in a loop. A timeout
     * while no reply is awaited is ignored, so idle polling is silent.
     */
    public void read() {

        byte[] headerBuffer, dataBuffer;
        ByteBuffer hBuffer;
        byte[] b;
        int len = 0;
        
        try {
            // b starts as zero, which matches neither marker, so at least one byte is read; bytes
            // before a marker are dropped.
            b = new byte[1];
            hBuffer = ByteBuffer.allocate(HEADER_SIZE);

            while (b[0] != HCI_VENDOR_PKT && b[0] != HCI_PKT) {
                b = serialPort.readBytes(1, UART_TIMEOUT);
            }
            hBuffer.put(b[0]);
            hBuffer.put(serialPort.readBytes(HEADER_SIZE - 1, UART_TIMEOUT));
            headerBuffer = hBuffer.array();
            // The length byte is signed, so only 1..127 take the data path; any other value shows
            // an error and closes the port.
            len = headerBuffer[HEADER_SIZE - 1];
            
            if (len > 0) {
                int dataToBeRead = len;
                // Vendor packets read one byte more than the stated length, so a length of 5 reads
                // 6 data bytes.
                if (headerBuffer[0] == HCI_VENDOR_PKT) {
                    motherBoardIsChecked = true;
                    dataToBeRead++;
                } else if (headerBuffer[0] == HCI_PKT && motherBoardIsChecked) {
                    deviceIsChecked = true;
                }
                dataBuffer = serialPort.readBytes(dataToBeRead, UART_TIMEOUT);
                waitForResponse = false;
                
                if (headerBuffer[0] == HCI_VENDOR_PKT) {
                    parseHCIVendorPkt(headerBuffer, dataBuffer);
                } else if (headerBuffer[0] == HCI_PKT && motherBoardIsChecked) {
                    parseHCIPkt(headerBuffer, dataBuffer);
                }

            } else {
                Common.showMessage("An error occurred...please, try again!",
                                    Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
                
                waitForResponse = false;
                closePort();
            }
        } catch (SerialPortException ex) {
            if (serialPort != null) {
                Common.showMessage(ex.getMessage(), Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE); 
            }
        } catch (SerialPortTimeoutException tex) {
            // The message names the first stage not reached: no vendor packet, then no non-vendor
            // packet, otherwise a later loss of replies.
            if (waitForResponse) {
                if (!motherBoardIsChecked) {
                    Common.showMessage("No motherboard detected\n\n"
                            + "Please check that:\n"
                            + "- the Nucleo board is plugged correctly\n"
                            + "- the Profile Central application has been flashed\n"
                            + "- the ST-Link on Nucleo board has been upgraded to the latest version",
                            Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
                } else if (!deviceIsChecked) {
                    Common.showMessage("No BlueNRG device detected",
                            Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
                } else {
                    Common.showMessage("Communication error occurred on USB", Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
                }
                
                waitForResponse = false;
                closePort();
            }
        } finally {
            // Runs after every read attempt, waking a closePort that is waiting in another thread.
            synchronized (lock) {
                lock.notify();
            }
        }
    }
    
    /**
     * Maps each reply opcode to the next request. When the second header byte equals the vendor
     * marker, the opcode is in data bytes 0..1, otherwise in 1..2, low byte first. For example,
     * data 0x22, 0xFC gives 0xFC22, the updater version reply.
     */
    private void parseHCIPkt(byte[] headerBuffer, byte[] dataBuffer) {

        boolean unsupported = false;

        int cmd;
        
        if (headerBuffer[1] == HCI_VENDOR_PKT) {
            cmd = (dataBuffer[1] << 8) | dataBuffer[0];
        } else {
            cmd = (dataBuffer[2] << 8) | dataBuffer[1];
        }
        
        // Keeps the low 16 bits, which removes the sign extension of a negative high byte: 0xFC
        // shifted gives 0xFFFFFC22, masked to 0xFC22.
        cmd &= 0xFFFF;

        switch (cmd) {
            
            case BLUENRG_INITIALIZED_OPCODE: 
                write(GET_UPDATER_VERSION_REQ, null);
                System.out.println("BLUENRG INITED!");
                break;
                
            case BLUENRG_VERSION_OPCODE:
                // Worked example: data[5] = 6 and data[10] = 0x41 print FW v6.4a and give fwVer =
                // 6 << 4 | 4 = 100, while data[6] = 0x32 prints HW v3.2.
                fwSubVer = dataBuffer[10] & 0x0F;
                String fw = NEWLINE + BLUENRG_HW + VERSION_STR + ((dataBuffer[6] & 0xF0) >> 4) + DOT + (dataBuffer[6] & 0x0F) + NEWLINE
                        + BLUENRG_FW + VERSION_STR + dataBuffer[5] + DOT + ((dataBuffer[10] & 0xF0) >> 4);
                                
                fwVer = (dataBuffer[5] << 4) | ((dataBuffer[10] & 0xF0) >> 4);
                
                versionString.append(fw);
                
                if (fwSubVer > 0) {
                    // subversion 1 maps to 'a', 2 to 'b', ...
                    char fwSubVerChar = (char)('a' - 1 + fwSubVer);
                    versionString.append(fwSubVerChar);
                }
                
                flashUpdater.dispatchEvent(UpdaterEvent.PORT_OPENED, versionString.toString());
                break;

            case BLUENRG_UPDATER_VERSION_OPCODE:
                // Drops the radio part so that endUpdateProcess can append a fresh version after
                // the update.
                versionString.delete(0, versionString.length());
                versionString.append(nucleoFwVersion);

                if (uFunction == UpdaterFunction.STACK) {
                    write(ERASE_BLUE_FLAG_REQ, null);
                } else if (uFunction == UpdaterFunction.IFR) {
                    write(READ_AND_PROG_IFR_REQ, null);
                }
                
                flashUpdater.dispatchEvent(UpdaterEvent.UPDATING, null);
                System.out.println("GOT UPDATER VERSION!");
                break;
                
            case BLUENRG_ERASE_BLUE_FLAG_OPCODE:
                write(ERASE_SECTOR_AND_PROG_REQ, null);
                
                flashUpdater.dispatchEvent(UpdaterEvent.UPDATING, null);
                System.out.println("ERASED BLUE FLAG!");
                break;
                
            // Each erase, program or CRC reply sends the same request id for the current function
            // again, so the update advances one reply at a time.
            case BLUENRG_ERASE_SECTOR_OPCODE:
            case BLUENRG_PROG_DATA_BLK_OPCODE:
            case BLUENRG_CALC_CRC_OPCODE:
                if (uFunction == UpdaterFunction.STACK) {
                    write(ERASE_SECTOR_AND_PROG_REQ, null);
                } else if (uFunction == UpdaterFunction.IFR) {
                    write(READ_AND_PROG_IFR_REQ, null);
                }
                flashUpdater.dispatchEvent(UpdaterEvent.UPDATING, null);
                break;
                
            case BLUENRG_READ_DATA_BLK_OPCODE:
                // handleIFRData gets the whole data buffer with the command-code offset (4) as its
                // start position.
                int dataOffset = BLUENRG_CMDCODE_OFFSET;
                vUpdater.handleIFRData(dataBuffer, dataOffset);
                write(READ_AND_PROG_IFR_REQ, null);
                
                flashUpdater.dispatchEvent(UpdaterEvent.UPDATING, null);

                System.out.println("READ_AND_PROG_IFR_REQ");
                break;
                
            // The reset-flag reply ends the chain: the finish request is sent and UPDATE_DONE is
            // dispatched without waiting for another reply.
            case BLUENRG_RESET_BLUE_FLAG_OPCODE:
                write(UPDATER_JOB_FINISH_REQ, null);
                
                System.out.println("Job finishing!");
                                
                flashUpdater.dispatchEvent(UpdaterEvent.UPDATE_DONE, null);
                break;
                
                
            // Unknown opcodes are ignored; unlike the vendor parser, no warning is shown.
            default:
                unsupported = true;

                break;
        }
    }
    
    /**
     * The data buffer starts after the 3-byte header, so each packet offset minus 3 indexes it.
     */
    private void parseHCIVendorPkt(byte[] headerBuffer, byte[] dataBuffer) {
        
        boolean unsupported = false;
        
        int cmd = dataBuffer[HCI_VENDOR_CMDCODE_OFFSET - BLUENRG_EVTCODE_OFFSET];
        
        int dataLen;
        
        String dataString;
        
        byte[] dataBytes;
        
        switch (cmd) {
        
            case VERSION_OPCODE:
                nucleoFwVersion = NUCLEO_FW
                        + VERSION_STR + dataBuffer[RESP_PARAM_OFFSET - BLUENRG_EVTCODE_OFFSET]
                        + DOT + dataBuffer[RESP_PARAM_OFFSET + 1 - BLUENRG_EVTCODE_OFFSET];

                versionString.append(nucleoFwVersion);
                
                // Continues the handshake: parseHCIPkt handles the radio version reply and
                // dispatches PORT_OPENED.
                write(BLUENRG_FW_VERSION_REQ, null);

                break;

            // The master events read their payload directly from the port after this packet, with
            // its length taken from dataBuffer[2]. A read failure shows the error and skips the
            // dispatch.
            case MASTER_DEMO_OPCODE:
                deviceIsChecked = true;
                try {
                    dataLen = dataBuffer[HEADER_SIZE - 1];
                    dataString = serialPort.readString(dataLen);

                    flashUpdater.dispatchEvent(MasterEvent.MASTER_PORT_OPENED, dataString);
                } catch (SerialPortException ex) {
                    Common.showMessage(ex.getMessage(), Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
                }
                
                break;

            case MASTER_DEMO_NOTIFY:
                try {
                    dataLen = dataBuffer[HEADER_SIZE - 1];
                    dataString = serialPort.readString(dataLen);

                    flashUpdater.dispatchEvent(MasterEvent.MASTER_EVT, dataString);
                } catch (SerialPortException ex) {
                    Common.showMessage(ex.getMessage(), Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
                }
                
                break;

            case MASTER_SCAN_RES:
                try {
                    dataLen = dataBuffer[HEADER_SIZE - 1];
                    dataBytes = serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(MasterEvent.MASTER_EVT_SCAN, dataBytes);
                } catch (SerialPortException ex) {
                    Common.showMessage(ex.getMessage(), Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
                }
                
                break;
                
            case MASTER_CONNECTION_STATUS:
                try {
                    dataLen = dataBuffer[HEADER_SIZE - 1];
                    dataBytes = serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(MasterEvent.MASTER_EVT_CONNECT, dataBytes);
                } catch (SerialPortException ex) {
                    Common.showMessage(ex.getMessage(), Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
                }
                
                break;
            
            case MASTER_CLOSE_CONNECTION:
                try {
                    dataLen = dataBuffer[HEADER_SIZE - 1];
                    serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(MasterEvent.MASTER_EVT_DISCONNECT, null);
                } catch (SerialPortException ex) {
                    Common.showMessage(ex.getMessage(), Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
                }
                
                break;
                
            case MASTER_DISCOVERY_TO:
                try {
                    dataLen = dataBuffer[HEADER_SIZE - 1];
                    serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(MasterEvent.MASTER_EVT_DISC_TO, null);
                } catch (SerialPortException ex) {
                    Common.showMessage(ex.getMessage(), Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
                }
                
                break;
                
            case MASTER_SERVICE_UUID:
                try {
                    dataLen = dataBuffer[HEADER_SIZE - 1];
                    dataBytes = serialPort.readBytes(dataLen);

                    flashUpdater.dispatchEvent(MasterEvent.MASTER_EVT_DISC_SERVICE_UUID, dataBytes);
                } catch (SerialPortException ex) {
                    Common.showMessage(ex.getMessage(), Common.NUCLEO_APP_NAME, JOptionPane.ERROR_MESSAGE);
                }
                
                break;
                
            // Known events that need no action.
            case JOB_FINISHED:
            case HW_BOOTLOADER:
                break;

            default:
                unsupported = true;

                break;
        }
        
        // The warning dialog is modal, so the reader thread stops until the user dismisses it.
        if (unsupported == true) {
            Common.showMessage("Packet coudn't be recognized", Common.NUCLEO_APP_NAME, JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Launch reader thread.
     */
    private void startReadTask() {

        // Each open starts a new thread on the same ReadTask, and that thread exits once running
        // is false.
        if (readTask != null) {
            new Thread(readTask).start();
        }
    }

    /**
     * Reader thread that keeps reading incoming packets while the port is open.
     */
    private class ReadTask implements Runnable {

        /**
         * Reads packets until the port is closed.
         */
        @Override
        public void run() {
            while (running) {
                read();
            }
        }
    }
    
    /**
     * True below 100 or in 101..114. For example, 100 (6.4) and 115 return false, while 0 before
     * the reply, 99 and 114 return true.
     */
    public boolean fwNeedsUpdate() {
        
        if (fwVer < MAT64_FW_VER) {
                return true;
        }
        
        else if (fwVer > MAT64_FW_VER && fwVer <= MAT72_FW_VER) {
            return true;
        }
        
        return false;
    }
    
    public int getFwVer() {
        return fwVer;
    }
}
