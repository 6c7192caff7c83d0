package com.alvotra.flashUpdaterTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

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
		
		switch(cmdCode)
		{
			case 0:{
				bb = ByteBuffer.allocate(4);
				bb.put((byte)0xFF);
				bb.put((byte)0x01);
				bb.put((byte)0x00);
				bb.put((byte)0x00);
			}
			break;
			case 1:{
				bb = ByteBuffer.allocate(4);
				bb.put((byte)0x01);
				bb.put((byte)0x01);
				bb.put((byte)0x10);
				bb.put((byte)0x00);
			}
			break;
			case 2:{
				bb = ByteBuffer.allocate(4);
				bb.put((byte)0xFF);
				bb.put((byte)0x05);
				bb.put((byte)0x00);
				bb.put((byte)0x00);
			}
			break;
			case 3:{
				bb = ByteBuffer.allocate(4);
				bb.put((byte)0x01);
				bb.put((byte)0x22);
				bb.put((byte)0xFC);
				bb.put((byte)0x00);
			}
			break;
			case 4:{
				bb = ByteBuffer.allocate(4);
				bb.put((byte)0x01);
				bb.put((byte)0x24);
				bb.put((byte)0xFC);
				bb.put((byte)0x00);
			}
			break;
			case 5:{
				if(updaterStatus == UpdaterStatus.ERROR)
				{
					break;
				}
				if(updaterStatus == UpdaterStatus.INIT){
					bb = ByteBuffer.allocate(8);
					eraseSectors(bb, 0x10010000, 33);
				}
				if(updaterStatus == UpdaterStatus.ERASE_COMPLETE){
					bb = ByteBuffer.allocate(74);
					programData(bb,  0x10010000);
				}
				if(updaterStatus == UpdaterStatus.PROGRAM_COMPLETE){
					bb = ByteBuffer.allocate(9);
					calcCRC(bb, 0x10010000, 33);
				}
				if(updaterStatus == UpdaterStatus.CRC_COMPLETE)
				{
					System.out.println("CRC Complete. Reset Blue Flag!!!");
					bb = ByteBuffer.allocate(4);
					bb.put((byte)0x01);
					bb.put((byte)0x25);
					bb.put((byte)0xFC);
					bb.put((byte)0x00);
					resetUpdaterCounters(bb);
				}
			}
			break;
			case 6:{
				if(updaterStatus == UpdaterStatus.ERROR)
				{
					break;
				}
				if(updaterStatus == UpdaterStatus.INIT)
				{
					bb = ByteBuffer.allocate(10);
					readIFRData(bb, 29);
				}
				if(updaterStatus == UpdaterStatus.IFR_READ_COMPLETE){
					bb = ByteBuffer.allocate(8);
					eraseSectors(bb, 0x10020000, 1);
				}
				if(updaterStatus == UpdaterStatus.ERASE_COMPLETE){
					bb = ByteBuffer.allocate(74);
					programData(bb,  0x10020000);
				}
				if(updaterStatus == UpdaterStatus.PROGRAM_COMPLETE){
					bb = ByteBuffer.allocate(10);
					readIFRData(bb, 32);
				}
				if(updaterStatus == UpdaterStatus.IFR_READ_ALL_COMPLETE)
				{
					System.out.println("Reset Blue Flag!!!");
					bb = ByteBuffer.allocate(4);
					bb.put((byte)0x01);
					bb.put((byte)0x25);
					bb.put((byte)0xFC);
					bb.put((byte)0x00);
					resetUpdaterCounters(bb);
				}
			}
			break;
			case 7:{
				bb = ByteBuffer.allocate(4);
				bb.put((byte)0xFF);
				bb.put((byte)0x04);
				bb.put((byte)0x00);
				bb.put((byte)0x00);
			}
			break;
			case 9:{
				bb = ByteBuffer.allocate(4 + params.length);				
				bb.put((byte)0xFF);
				bb.put((byte)0x09);
				bb.put((byte)0x00);
				bb.put((byte)params.length);
				bb.put(params);
			}
			break;
			case 11:{
				bb = ByteBuffer.allocate(4);
				bb.put((byte)0xFF);
				bb.put((byte)0x0B);
				bb.put((byte)0x00);
				bb.put((byte)0x00);
			}
			break;
			case 13:{
				bb = ByteBuffer.allocate(4);
				bb.put((byte)0xFF);
				bb.put((byte)0x0D);
				bb.put((byte)0x00);
				bb.put((byte)0x00);
			}
			break;
			case 18:{
				bb = ByteBuffer.allocate(4 + params.length);				
				bb.put((byte)0xFF);
				bb.put((byte)0x12);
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
			Common.showMessage("Command coudn't be issued", "BlueNRG FW Updater", 0);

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
		if(baseAddress < baseAddr + numOfSectors*2048)
		{		
			bb.put((byte)0x01);
			bb.put((byte)0x26);
			bb.put((byte)0xFC);
			bb.put((byte)0x04);
	
			for(int i=0;i<4;i++)
			{
				bb.put((byte)((baseAddress>>(i*8)) & 0xFF));
			}
			
			baseAddress += 0x800;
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
		if(baseAddress < (0x10020000 + 0x40 * ifrChunks))
		{
			System.out.println("Reading IFR...");
			bb.put((byte)0x01);
			bb.put((byte)0x28);
			bb.put((byte)0xFC);
			bb.put((byte)0x06);
	
			for(int i=0;i<4;i++)
			{
				bb.put((byte)((baseAddress>>(i*8)) & 0xFF));
			}
	
			bb.put((byte)0x40); 
			bb.put((byte)0x00);
			baseAddress += 0x40;
		}else{
			baseAddress = 0x10020000;
			if(ifrChunks == 32)
				updaterStatus = UpdaterStatus.IFR_READ_ALL_COMPLETE;
			else if(ifrChunks == 29)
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
		if(baseAddress < baseAddr + numOfSectors*2048)
		{
			bb.put((byte)0x01);
			bb.put((byte)0x29);
			bb.put((byte)0xFC);
			bb.put((byte)0x05);
	
			for(int i=0;i<4;i++)
			{
				bb.put((byte)((baseAddress>>(i*8)) & 0xFF));
			}
			bb.put((byte)0x01);
			
			baseAddress += 0x800;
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
				byteArray = getDataChunk(64);
			}
			else if(uFunction == UpdaterFunction.IFR)
			{
				if(ifrData.remaining() > 0)
				{
					byteArray = new byte[64];
					ifrData.get(byteArray);
				}else{
					byteArray = getDataChunk(64);
				}
			}

			if(byteArray != null)
			{
				bb.put((byte)0x01);
				bb.put((byte)0x27);
				bb.put((byte)0xFC);
				bb.put((byte)0x46);
		
				for(int i=0;i<4;i++)
				{
					bb.put((byte)((baseAddress>>(i*8)) & 0xFF));
				}
		
				bb.put((byte)0x40); 
				bb.put((byte)0x00);
				bb.put(byteArray);
				baseAddress += 0x40;
			}else{
				baseAddress = baseAddr;
				updaterStatus = UpdaterStatus.PROGRAM_COMPLETE;
			}
		} catch (IOException e) {
			updaterStatus = UpdaterStatus.ERROR;
			Common.showMessage("An error occured while reading image file", "BlueNRG FW Updater", 0);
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
		if(updaterStatus == UpdaterStatus.INIT)
		{
			if(dataBuffer != null)
				ifrData.put(dataBuffer, dataOffset, 64);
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
			baseAddress = 0x10010000;
			linesToSkip = 0;
		}else if(uFunction == UpdaterFunction.IFR)
		{
			baseAddress = 0x10020000;
			//Prepare ifr data to be stored
			ifrData = ByteBuffer.allocate(29*64);
			linesToSkip = 29*2*8; //Update updater data starts from 29th chunk
		}
		
		try {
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

		for(int line=0;line < chunkSize/4;line++)
		{
			try {
				if((sCurrentLine = br.readLine()) != null)
				{
					lineArray = sCurrentLine.toCharArray();
					nBytes = lineArray.length >> 1;
					byteArray = new byte[nBytes];
					for (int i = 0; i < nBytes; i++) {
						byte1 = Character.getNumericValue(lineArray[lineArray.length-2-i*2]);
						byte2 = Character.getNumericValue(lineArray[lineArray.length-1-i*2]);
						byteArray[i] = (byte)(byte1 << 4 | byte2);
					} 
					
					chunkBuffer.put(byteArray);
				}else{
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
		updaterStatus = UpdaterStatus.INIT;
		baseAddress = 0;
		try {
			if(br != null)
				br.close();
		} catch (IOException e) {
			Common.showMessage("Image file coudn't be closed", "BlueNRG FW Updater", 2);
		}
	}
}
