/*
 * Groups two-byte service identifiers that the service subclasses hand to BleService. is()
 * compares them by content with Arrays.equals, so an array with the bytes reversed would not
 * match.
 */
package com.alvotra.flashUpdaterTool;

public class BleDefinedUUIDs {
	public BleDefinedUUIDs() {
	}
	
	public static class ServiceUUIDs {	
		public static final byte[] HEART_RATE = new byte[] { 0x18, 0x0D };
		public static final byte[] HEALTH_THERMO = new byte[] { 0x18, 0x09 };
		public static final byte[] GLUCOSE = new byte[] { 0x18, 0x08 };
		public static final byte[] BLOOD_PRESSURE = new byte[] { 0x18, 0x10 };
		public static final byte[] TIME = new byte[] { 0x18, 0x05 };
		public static final byte[] FIND_ME_TARGET = new byte[] { 0x18, 0x02 };
		public static final byte[] ALERT_NOTIFICATION = new byte[] { 0x18, 0x11 };
	}

	public static class Characteristic {		
	}

	public static class Descriptor {		
	}
}
