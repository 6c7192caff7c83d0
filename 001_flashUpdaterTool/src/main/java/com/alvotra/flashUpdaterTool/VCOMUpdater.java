package com.alvotra.flashUpdaterTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

import javax.swing.JOptionPane;

import com.alvotra.flashUpdaterTool.Common.UpdaterFunction;
import com.alvotra.flashUpdaterTool.Common.UpdaterStatus;

public class VCOMUpdater {

	private BufferedReader br = null;
	private int baseAddress;
	private UpdaterFunction uFunction;
	private ByteBuffer ifrData;
	private UpdaterStatus updaterStatus = UpdaterStatus.INIT;
	
	/**
	 * Builds a command packet using cmdCode and parameters
	 * 
	 * @param cmdCode Code of the command
	 * @param params Command parameters
	 * 
	 * @return Returns command packet
	 */
	public byte []buildCmdPkt(int cmdCode, byte[] params)
	{
		ByteBuffer bb = null;
		byte []command = null;
		boolean unsupported = false;
		
		// Each call returns one packet. The multi-step requests are driven by updaterStatus and
		// baseAddress, so the caller keeps repeating the same cmdCode until the sequence resets to
		// INIT. A null return means no packet: either the status is ERROR or the code is
		// unsupported.
		switch(cmdCode)
		{
			case Common.NUCLEO_FW_VERSION_REQ:{
				bb = ByteBuffer.allocate(Common.REQ_PKT_LENTGH);
				bb.put(Common.HCI_VENDOR_PKT);
				bb.put(Common.VERSION_OPCODE);
				bb.put((byte)0x00);
				bb.put((byte)0x00);
			}
			break;
			case Common.BLUENRG_FW_VERSION_REQ:{
				bb = ByteBuffer.allocate(Common.REQ_PKT_LENTGH);
				bb.put(Common.ACI_PKT);
				bb.put((byte)0x01);
				bb.put((byte)0x10);
				bb.put((byte)0x00);
			}
			break;
			case Common.UPDATER_JOB_START_REQ:{
				bb = ByteBuffer.allocate(Common.REQ_PKT_LENTGH);
				bb.put(Common.HCI_VENDOR_PKT);
				bb.put(Common.HW_BOOTLOADER);
				bb.put((byte)0x00);
				bb.put((byte)0x00);
			}
			break;
			case Common.GET_UPDATER_VERSION_REQ:{
				bb = ByteBuffer.allocate(Common.REQ_PKT_LENTGH);
				bb.put(Common.ACI_PKT);
				bb.put((byte)0x22);
				bb.put((byte)0xFC);
				bb.put((byte)0x00);
			}
			break;
			case Common.ERASE_BLUE_FLAG_REQ:{
				bb = ByteBuffer.allocate(Common.REQ_PKT_LENTGH);
				bb.put(Common.ACI_PKT);
				bb.put((byte)0x24);
				bb.put((byte)0xFC);
				bb.put((byte)0x00);
			}
			break;
			case Common.ERASE_SECTOR_AND_PROG_REQ:{
				if(updaterStatus == UpdaterStatus.ERROR)
				{
					break;
				}
				// These checks are deliberately not else-if. When a step runs past its last
				// address it advances updaterStatus and emits nothing, so the next check in the
				// same call allocates a new buffer and sends the first packet of the following
				// step. Reordering them would break that hand-off.
				if(updaterStatus == UpdaterStatus.INIT){
					bb = ByteBuffer.allocate(8);
					eraseSectors(bb, Common.BASE_ADDRESS, Common.NUM_SECTORS);
				}
				if(updaterStatus == UpdaterStatus.ERASE_COMPLETE){
					bb = ByteBuffer.allocate(74);
					programData(bb,  Common.BASE_ADDRESS);
				}
				if(updaterStatus == UpdaterStatus.PROGRAM_COMPLETE){
					bb = ByteBuffer.allocate(9);
					calcCRC(bb, Common.BASE_ADDRESS, Common.NUM_SECTORS);
				}
				if(updaterStatus == UpdaterStatus.CRC_COMPLETE)
				{
					System.out.println("CRC Complete. Reset Blue Flag!!!");
					bb = ByteBuffer.allocate(Common.REQ_PKT_LENTGH);
					bb.put(Common.ACI_PKT);
					bb.put((byte)0x25);
					bb.put((byte)0xFC);
					bb.put((byte)0x00);
					resetUpdaterCounters(bb);
				}
			}
			break;
			case Common.READ_AND_PROG_IFR_REQ:{
				if(updaterStatus == UpdaterStatus.ERROR)
				{
					break;
				}
				if(updaterStatus == UpdaterStatus.INIT)
				{
					bb = ByteBuffer.allocate(10);
					readIFRData(bb, Common.IFR_DATA_CHUNKS);
				}
				if(updaterStatus == UpdaterStatus.IFR_READ_COMPLETE){
					bb = ByteBuffer.allocate(8);
					eraseSectors(bb, Common.IFR_BASE_ADDRESS, Common.IFR_NUM_OF_SECTORS);
				}
				if(updaterStatus == UpdaterStatus.ERASE_COMPLETE){
					bb = ByteBuffer.allocate(74);
					programData(bb,  Common.IFR_BASE_ADDRESS);
				}
				if(updaterStatus == UpdaterStatus.PROGRAM_COMPLETE){
					bb = ByteBuffer.allocate(10);
					readIFRData(bb, Common.IFR_DATA_CHUNKS_ALL);
				}
				if(updaterStatus == UpdaterStatus.IFR_READ_ALL_COMPLETE)
				{
					System.out.println("Reset Blue Flag!!!");
					bb = ByteBuffer.allocate(Common.REQ_PKT_LENTGH);
					bb.put(Common.ACI_PKT);
					bb.put((byte)0x25);
					bb.put((byte)0xFC);
					bb.put((byte)0x00);
					resetUpdaterCounters(bb);
				}
			}
			break;
			case Common.UPDATER_JOB_FINISH_REQ:{
				bb = ByteBuffer.allocate(Common.REQ_PKT_LENTGH);
				bb.put(Common.HCI_VENDOR_PKT);
				bb.put(Common.JOB_FINISHED);
				bb.put((byte)0x00);
				bb.put((byte)0x00);
			}
			break;
			case Common.MASTER_OPEN_CONNECTION_REQ:{
				// params must be non-null. Its length is sent in a single byte, so only lengths up
				// to 255 fit.
				bb = ByteBuffer.allocate(Common.REQ_PKT_LENTGH + params.length);				
				bb.put(Common.HCI_VENDOR_PKT);
				bb.put(Common.MASTER_DEVICE_CONNECTION);
				bb.put((byte)0x00);
				bb.put((byte)params.length);
				bb.put(params);
			}
			break;
			case Common.MASTER_CLOSE_CONNECTION_REQ:{
				bb = ByteBuffer.allocate(Common.REQ_PKT_LENTGH);
				bb.put(Common.HCI_VENDOR_PKT);
				bb.put(Common.MASTER_CLOSE_CONNECTION);
				bb.put((byte)0x00);
				bb.put((byte)0x00);
			}
			break;
			case Common.MASTER_DISCOVERY_REQ:{
				bb = ByteBuffer.allocate(Common.REQ_PKT_LENTGH);
				bb.put(Common.HCI_VENDOR_PKT);
				bb.put(Common.MASTER_DISCOVERY);
				bb.put((byte)0x00);
				bb.put((byte)0x00);
			}
			break;
			case Common.MASTER_CP_COMMAND_REQ:{
				bb = ByteBuffer.allocate(Common.REQ_PKT_LENTGH + params.length);				
				bb.put(Common.HCI_VENDOR_PKT);
				bb.put(Common.MASTER_CP_COMMAND);
				bb.put((byte)0x00);
				bb.put((byte)params.length);
				bb.put(params);
			}
			break;
			default:
				unsupported = true;
				break;
		}
		
		if(unsupported == true)
			Common.showMessage("Command coudn't be issued", Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);

		if(bb != null)
			command = bb.array();
		
		return command;
	}
	
	/**
	 * Inserts erase command parameters into command byte allocated buffer
	 * 
	 * @param bb Byte buffer allocated for command
	 * @param baseAddr Base address of the sectors to erase
	 * @param numOfSectors Number of sectors to erase
	 */
	private void eraseSectors(ByteBuffer bb, int baseAddr, int numOfSectors)
	{
		// One sector per call. baseAddress must already point inside the range, which
		// readDataFromFile sets up. On the end pass it is rewound to baseAddr so the next step
		// starts at the base again.
		if(baseAddress < baseAddr + numOfSectors*Common.SECTOR_SIZE)
		{		
			bb.put(Common.ACI_PKT);
			bb.put((byte)0x26);
			bb.put((byte)0xFC);
			bb.put(Common.ERASING_CMD_PARAM_LEN);
	
			// The address goes out little-endian. For example, 0x10040000 becomes 00 00 04 10.
			for(int i=0;i<4;i++)
			{
				bb.put((byte)((baseAddress>>(i*8)) & 0xFF));
			}
			
			baseAddress += Common.SECTOR_SIZE;
		}else{
			baseAddress = baseAddr;
			updaterStatus = UpdaterStatus.ERASE_COMPLETE;
		}
	}
	
	/**
	 * Inserts read command parameters into command byte allocated buffer
	 * in order to read IFR data from Flash memory
	 * 
	 * @param bb Byte buffer allocated for command
	 * @param ifrChunks Number of IFR chunks to be read
	 */
	private void readIFRData(ByteBuffer bb, int ifrChunks)
	{
		if(baseAddress < (Common.IFR_BASE_ADDRESS + Common.DATA_CHUNK_SIZE * ifrChunks))
		{
			System.out.println("Reading IFR...");
			bb.put(Common.ACI_PKT);
			bb.put((byte)0x28);
			bb.put((byte)0xFC);
			bb.put(Common.IFR_READ_CMD_PARAM_LEN);
	
			for(int i=0;i<4;i++)
			{
				bb.put((byte)((baseAddress>>(i*8)) & 0xFF));
			}
	
			bb.put(Common.IFR_READ_OFFSET); 
			bb.put((byte)0x00);
			baseAddress += Common.DATA_CHUNK_SIZE;
		}else{
			// This always rewinds to IFR_BASE_ADDRESS, whatever ifrChunks was. Rewinding ifrData
			// lets programData replay the stored chunks before reading further from the file.
			baseAddress = Common.IFR_BASE_ADDRESS;
			if(ifrChunks == Common.IFR_DATA_CHUNKS_ALL)
				updaterStatus = UpdaterStatus.IFR_READ_ALL_COMPLETE;
			else if(ifrChunks == Common.IFR_DATA_CHUNKS)
			{
				updaterStatus = UpdaterStatus.IFR_READ_COMPLETE;
				ifrData.rewind();
			}
		}
	}
	
	/**
	 * Inserts calculate CRC command parameters into command byte allocated buffer
	 * 
	 * @param bb Byte buffer allocated for command
	 * @param baseAddr Base address of the sectors to calculate CRC
	 * @param numOfSectors Number of sectors to consider for CRC
	 */
	private void calcCRC(ByteBuffer bb, int baseAddr, int numOfSectors)
	{	
		if(baseAddress < baseAddr + numOfSectors*Common.SECTOR_SIZE)
		{
			bb.put(Common.ACI_PKT);
			bb.put((byte)0x29);
			bb.put((byte)0xFC);
			bb.put(Common.CRC_CMD_PARAM_LEN);
	
			for(int i=0;i<4;i++)
			{
				bb.put((byte)((baseAddress>>(i*8)) & 0xFF));
			}
			bb.put(Common.CRC_NUM_OF_SECTORS);
			
			baseAddress += Common.SECTOR_SIZE;
		}else{
			baseAddress = baseAddr;
			updaterStatus = UpdaterStatus.CRC_COMPLETE;  
		}
	}
	
	/**
	 * Read 64 bytes chunks from a given image file and fill the command buffer with them
	 * 
	 * @param bb Byte buffer allocated for command
	 * @param baseAddr Base address of the sectors to program
	 */
	private void programData(ByteBuffer bb, int baseAddr)
	{
		byte[] byteArray = null;
		try 
		{
			if(uFunction == UpdaterFunction.STACK)
			{
				byteArray = getDataChunk(Common.DATA_CHUNK_SIZE);
			}
			else if(uFunction == UpdaterFunction.IFR)
			{
				// In IFR mode the chunks captured during the first read are programmed first, then
				// the rest of the image file follows.
				if(ifrData.remaining() > 0)
				{
					byteArray = new byte[Common.DATA_CHUNK_SIZE];
					ifrData.get(byteArray);
				}else{
					byteArray = getDataChunk(Common.DATA_CHUNK_SIZE);
				}
			}

			if(byteArray != null)
			{
				bb.put(Common.ACI_PKT);
				bb.put((byte)0x27);
				bb.put((byte)0xFC);
				bb.put(Common.PROGRAM_CMD_PARAM_LEN);
		
				for(int i=0;i<4;i++)
				{
					bb.put((byte)((baseAddress>>(i*8)) & 0xFF));
				}
		
				bb.put(Common.PROGRAM_CMD_DATA_LEN); 
				bb.put((byte)0x00);
				bb.put(byteArray);
				baseAddress += Common.DATA_CHUNK_SIZE;
			}else{
				// A null chunk means the file ran out, which ends programming.
				baseAddress = baseAddr;
				updaterStatus = UpdaterStatus.PROGRAM_COMPLETE;
			}
		} catch (IOException e) {
			updaterStatus = UpdaterStatus.ERROR;
			Common.showMessage("An error occured while reading image file", Common.TITLE_MESSAGE, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Stores only IFR data from the given image file for furhter processing
	 * 
	 * @param dataBuffer Buffer containing IFR data
	 * @param dataOffset Offset in the array
	 */
	public void handleIFRData(byte[] dataBuffer, int dataOffset)
	{
		// Data is only stored while still in INIT. ifrData holds IFR_DATA_CHUNKS chunks, so
		// storing more throws BufferOverflowException.
		if(updaterStatus == UpdaterStatus.INIT)
		{
			if(dataBuffer != null)
				ifrData.put(dataBuffer, dataOffset, Common.DATA_CHUNK_SIZE);
		}
	}
	
	/**
	 * Reads image file for processing
	 * 
	 * @param file Image file object to read from
	 * @param uFunction Either reads data for STACK or IFR
	 * 
	 * @throws IOException
	 */
	public void readDataFromFile(Object file, UpdaterFunction uFunction) throws IOException
	{
		int linesToSkip = 0;
		
		this.uFunction = uFunction;
		
		if(uFunction == UpdaterFunction.STACK)
		{
			baseAddress = Common.BASE_ADDRESS;
			linesToSkip = Common.IMG_LINES_TO_SKIP;
		}else if(uFunction == UpdaterFunction.IFR)
		{
			baseAddress = Common.IFR_BASE_ADDRESS;
			//Prepare ifr data to be stored
			ifrData = ByteBuffer.allocate(Common.IFR_DATA_CHUNKS*Common.DATA_CHUNK_SIZE);
			linesToSkip = Common.IFR_LINES_TO_SKIP; //Update updater data starts from 29th chunk
		}
		
		try {
			// file must be an InputStream, otherwise this throws ClassCastException.
			InputStream in = (InputStream) file;
			br = new BufferedReader(new InputStreamReader(in));
			for(int line=0;line<linesToSkip;line++)
			{
				br.readLine();
			}
		} catch (IOException e) {
				throw e;
		}
	}
	
	/**
	 * Reads chunkSize amount of data from image file
	 * 
	 * @param chunkSize Amount of data to read
	 * 
	 * @return Returns the data chunk if operation succeed otherwise null
	 * @throws IOException
	 */
	private byte[] getDataChunk(int chunkSize) throws IOException
	{
		String sCurrentLine;
		int nBytes, byte1 = 0, byte2 = 0;

	    byte[] byteArray;
		char[] lineArray;
		ByteBuffer chunkBuffer = ByteBuffer.allocate(chunkSize);

		// Each line is expected to hold one 4-byte word as 8 hex digits, so a chunk takes
		// chunkSize/4 lines.
		for(int line=0;line < chunkSize/4;line++)
		{
			try {
				if((sCurrentLine = br.readLine()) != null)
				{
					lineArray = sCurrentLine.toCharArray();
					nBytes = lineArray.length >> 1;
					byteArray = new byte[nBytes];
					for (int i = 0; i < nBytes; i++) {
						// Digit pairs are taken from the end of the line, so the word is reversed.
						// For example, "12345678" gives 78 56 34 12. With an odd digit count, the
						// first character is ignored.
						byte1 = Character.getNumericValue(lineArray[lineArray.length-2-i*2]);
						byte2 = Character.getNumericValue(lineArray[lineArray.length-1-i*2]);
						byteArray[i] = (byte)(byte1 << 4 | byte2);
					} 
					
					// A line longer than 8 digits can overfill chunkBuffer and throw
					// BufferOverflowException.
					chunkBuffer.put(byteArray);
				}else{
					// Running out of lines partway through a chunk also returns null, so those
					// lines are not programmed.
					return null;
				}
			} catch (IOException e) 
			{
				throw e;
			}
		}
		return chunkBuffer.array();
	}
	
	/**
	 * Closes file and resets counters for next operation
	 * 
	 * @param bb Command buffer
	 */
	private void resetUpdaterCounters(ByteBuffer bb)
	{
		// baseAddress is left at 0 here. A new sequence relies on readDataFromFile to set the
		// start address and reopen a reader.
		updaterStatus = UpdaterStatus.INIT;
		baseAddress = 0;
		try {
			if(br != null)
				br.close();
		} catch (IOException e) {
			Common.showMessage("Image file coudn't be closed", Common.TITLE_MESSAGE, JOptionPane.WARNING_MESSAGE);
		}
	}
}
