/*
 * Checks whether a Bluetooth LE advertisement carries a required service. decodeDeviceAdvData
 * walks the packet's length/type/value fields and hands each 16-bit or 128-bit service UUID list
 * to a decoder, which compares it against the 16-bit short form taken from the required UUID. A
 * match sets mIsValidSensor, which callers read through isValidSensor after decoding. getParser
 * shares one lazily created instance that holds this result, so it reflects the most recent decode
 * call.
 */
package com.orange.orangetpms;

import android.util.Log;

import java.util.UUID;

////////////////////////////////////////////////////////////////////////////
//                          Scanner Service Parser	                      //
////////////////////////////////////////////////////////////////////////////
public class ScannerServiceParser {
	private final String TAG = "ScannerServiceParser";
	private final boolean DEBUG = true;
	
	/**
	 * Advertising AD type values: 0x02 and 0x03 list 16-bit service UUIDs, and 0x06 lists 128-bit
	 * ones.
	 */
	private final byte AD_TYPE_16BIT_SERVICE_UUID_MORE = 0x02;
	private final byte AD_TYPE_16BIT_SERVICE_UUID_COMP = 0x03;
	private final byte AD_TYPE_128BIT_SERVICE_UUID_MORE_AVA = 0x06;

	private static ScannerServiceParser mParserInstance;
	private int packetLength = 0;
	private boolean mIsValidSensor = false;
	private String mRequiredUUID;

	// Create Scanner Parser instance
	public static synchronized ScannerServiceParser getParser() {
		if (mParserInstance == null) {
			mParserInstance = new ScannerServiceParser();
		}
		return mParserInstance;
	}

	// Get sensor valid status
	public boolean isValidSensor() {
		return mIsValidSensor;
	}

	// Decode Advertisement Packet	
	public void decodeDeviceAdvData(byte[] data, UUID requiredUUID) throws Exception {
		// The flag is reset on each call and afterwards only set to true, so one matching field is
		// enough and later fields cannot clear it; a null requiredUUID throws here before any
		// parsing.
		mIsValidSensor = false;
		mRequiredUUID = requiredUUID.toString();		
		if (data != null) {
			packetLength = data.length;
			int field = 0;
			while (field < packetLength) {
				// Each field is a length byte, then a type byte and length-1 value bytes, so the
				// length counts the type byte; for [03, 03, f0, ff] that is length 3, type 0x03,
				// value f0 ff, and the next field would start at index 4.
				int fieldLength = data[field++] & 0xFF;
				// A zero length marks the end of meaningful data, so parsing stops and any padding
				// after it is ignored.
				if (fieldLength == 0) {
					if (DEBUG)
						Log.d(TAG, "index: " + (field - 1) + " No more data exist in Advertisement packet");
					return;
				}
				// field now points at the type byte, so packetLength - field is what remains; a
				// field running past the end stops parsing instead of reading out of bounds.
				if (fieldLength > packetLength - field) {
					if (DEBUG)
						Log.d(TAG, "index: " + (field - 1) + " Field length exceeds Advertisement packet");
					return;
				}
				// The type byte is sign-extended, so types above 0x7F become negative and fall
				// through to the skip branch.
				int fieldName = data[field++];
				if (DEBUG)
					Log.d(TAG, "fieldName: " + fieldName + " Filed Length: " + fieldLength);
				if (fieldName == AD_TYPE_16BIT_SERVICE_UUID_MORE) {
					if (DEBUG)
						Log.i(TAG, "index: " + (field - 1) + " Partial list of 16 bit service UUIDs");
					decodeService16BitUUID(data, field, fieldLength - 1);
					field = field + fieldLength - 1;
				} else if (fieldName == AD_TYPE_16BIT_SERVICE_UUID_COMP) {
					if (DEBUG)
						Log.i(TAG, "index: " + (field - 1) + " Complete list of 16 bit service UUIDs");
					decodeService16BitUUID(data, field, fieldLength - 1);
					field = field + fieldLength - 1;
				} else if (fieldName == AD_TYPE_128BIT_SERVICE_UUID_MORE_AVA) {
					if (DEBUG)
						Log.d(TAG, "index: " + (field - 1) + " Service class 128 bit UUID exist");
					decodeService128BitUUID(data, field, fieldLength - 1);
					field = field + fieldLength - 1;
				} else {
					// Skip fields of unknown type
					field = field + fieldLength - 1;
				}
			}
		} else {
			if (DEBUG)
				Log.d(TAG, "data is null!");
		}
	}

	// Decode Custom 16bit Service UUID
	private void decodeService16BitUUID(byte[] data, int startPosition, int serviceDataLength) throws Exception {
		if (DEBUG)
			Log.i(TAG, "16BitUUID StartPosition: " + startPosition + " Data length: " + serviceDataLength);
		// Needs at least one whole two-byte UUID and a value that fits inside data.
		if (serviceDataLength < 2 || startPosition + serviceDataLength > data.length)
			return;
		if (DEBUG)
			Log.i(TAG, String.format("16BitUUID : 0x%02x%02x", data[startPosition + 1], data[startPosition]));

		// UUIDs are two bytes in little-endian order, so the high byte at i+1 is printed first,
		// and %02x on a byte gives its unsigned two-digit hex; value f0 ff yields "fff0", and an
		// odd trailing byte is left out by the i + 1 bound.
		for (int i = startPosition; i + 1 < startPosition + serviceDataLength; i += 2) {
		String serviceUUIDString = String.format("%02x%02x", data[i + 1], data[i]);
		
	    // Characters 4 to 7 of the UUID text are its 16-bit short form; for
	    // 0000fff0-0000-1000-8000-00805f9b34fb that is "fff0".
	    String defausum = mRequiredUUID.substring(4, 8);
		if (DEBUG)
			Log.i(TAG, "16BitUUID DeviceServiceUUID: " + serviceUUIDString + " Required UUID: " + defausum);

		if (serviceUUIDString.equals(defausum)) {			
			if (DEBUG)
				Log.i(TAG, "16BitUUID Service UUID: " + serviceUUIDString);
			if (DEBUG)
				Log.i(TAG, "16BitUUID Required service exist!");
			mIsValidSensor = true;
		}
		}
	}

	// Decode Custom 128bit UUID
	private void decodeService128BitUUID(byte[] data, int startPosition, int serviceDataLength) throws Exception {
		if (DEBUG)
			Log.d(TAG, "StartPosition: " + startPosition + " Data length: " + serviceDataLength);	
		// A 128-bit UUID is 16 bytes, but this check only needs the four bytes the read below can
		// reach.
		if (serviceDataLength < 4 || startPosition + serviceDataLength > data.length)
			return;
		
		// The bytes are little-endian, so the last four hold the UUID's first text group with its
		// most significant byte last, and the bytes at end-3 and end-4 give characters 4 to 7;
		// with a 16-byte value starting at s this reads data[s+13] and then data[s+12], and only
		// the UUID ending the field is compared.
		String serviceUUIDString = String.format("%02x%02x", data[startPosition + serviceDataLength - 3],
				data[startPosition + serviceDataLength - 4]);
		
	    String defausum = mRequiredUUID.substring(4, 8);
		if (DEBUG)
			Log.d(TAG, "DeviceServiceUUID: " + serviceUUIDString + " Required UUID: " + defausum);
		
		if (serviceUUIDString.equals(defausum)) {
			if (DEBUG)
				Log.d(TAG, "Service UUID: " + serviceUUIDString);
			if (DEBUG)
				Log.d(TAG, "Required service exist!");
			mIsValidSensor = true;
		}
	}
}
