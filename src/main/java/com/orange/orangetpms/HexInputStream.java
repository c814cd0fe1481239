/*
 * Parses a whole Intel HEX stream in the constructor, then serves the resulting image byte by byte
 * from memory. Each line goes through parseRecord, which checks format, length and checksum. Data
 * records are collected with their absolute addresses, and extended address records set the base
 * that is added to later offsets. Reading stops at the end-of-file record, and a stream without
 * one is rejected.
 */
package com.orange.orangetpms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

////////////////////////////////////////////////////////////////////////////
//                          Hex Input Stream                              //
////////////////////////////////////////////////////////////////////////////
// Reads an Intel HEX file and gives the binary image it describes: the bytes
// from its lowest to its highest address, gaps filled with 0xFF (erased flash).
public class HexInputStream extends InputStream {
	private static final int TYPE_DATA = 0x00;
	private static final int TYPE_EOF = 0x01;
	private static final int TYPE_EXT_SEGMENT_ADDRESS = 0x02;
	private static final int TYPE_START_SEGMENT_ADDRESS = 0x03;
	private static final int TYPE_EXT_LINEAR_ADDRESS = 0x04;
	private static final int TYPE_START_LINEAR_ADDRESS = 0x05;

	private final InputStream mIn;
	private final byte[] mImage;
	private int mPos = 0;

	public HexInputStream(InputStream in) throws IOException {
		mIn = in;
		ArrayList<Long> addresses = new ArrayList<Long>();
		ArrayList<byte[]> datas = new ArrayList<byte[]>();
		// Upper address bits from the last extended address record, added to each data record's
		// 16-bit offset.
		long base = 0;
		long low = Long.MAX_VALUE;
		long high = 0;
		boolean eof = false;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
		String line;
		int lineNo = 0;
		while (!eof && (line = reader.readLine()) != null) {
			lineNo++;
			line = line.trim();
			if (line.length() == 0)
				continue;
			byte[] record = parseRecord(line, lineNo);
			int length = record[0] & 0xFF;
			int offset = ((record[1] & 0xFF) << 8) | (record[2] & 0xFF);
			int type = record[3] & 0xFF;
			switch (type) {
			case TYPE_DATA:
				byte[] data = new byte[length];
				System.arraycopy(record, 4, data, 0, length);
				// Example: after an extended linear address record with data 0x0001, base is
				// 0x10000, so a data record at offset 0x0010 lands at 0x10010.
				long address = base + offset;
				addresses.add(address);
				datas.add(data);
				low = Math.min(low, address);
				high = Math.max(high, address + length);
				break;
			case TYPE_EOF:
				eof = true;
				break;
			case TYPE_EXT_SEGMENT_ADDRESS:
				// A segment address is shifted left by 4 bits, so data 0x1000 gives base 0x10000;
				// a linear address is shifted by 16 instead.
				base = (long) (((record[4] & 0xFF) << 8) | (record[5] & 0xFF)) << 4;
				break;
			case TYPE_EXT_LINEAR_ADDRESS:
				base = (long) (((record[4] & 0xFF) << 8) | (record[5] & 0xFF)) << 16;
				break;
			case TYPE_START_SEGMENT_ADDRESS:
			case TYPE_START_LINEAR_ADDRESS:
				// the start address is no part of the image
				break;
			default:
				throw new IOException("line " + lineNo + ": unknown record type " + type);
			}
		}
		if (!eof)
			throw new IOException("no end-of-file record");
		// Example: 16 bytes at 0x100 and 16 at 0x120 give low 0x100 and high 0x130, a 48-byte
		// image whose bytes 16 to 31 stay 0xFF. With no data records the image is empty and read
		// returns -1 at once.
		mImage = new byte[datas.isEmpty() ? 0 : (int) (high - low)];
		Arrays.fill(mImage, (byte) 0xFF);
		for (int i = 0; i < datas.size(); i++) {
			byte[] data = datas.get(i);
			System.arraycopy(data, 0, mImage, (int) (addresses.get(i) - low), data.length);
		}
	}

	// One record ":LLAAAATT<data>CC" to its bytes LL AA AA TT <data>, checked against its length and checksum
	private static byte[] parseRecord(String line, int lineNo) throws IOException {
		// The colon plus five fixed bytes (length, two address bytes, type, checksum) as hex
		// digits make at least 11 characters, and the digit count must be even.
		if (line.charAt(0) != ':' || line.length() < 11 || (line.length() - 1) % 2 != 0)
			throw new IOException("line " + lineNo + ": malformed record");
		byte[] record = new byte[(line.length() - 1) / 2];
		int sum = 0;
		for (int i = 0; i < record.length; i++) {
			int hi = Character.digit(line.charAt(1 + 2 * i), 16);
			int lo = Character.digit(line.charAt(2 + 2 * i), 16);
			if (hi < 0 || lo < 0)
				throw new IOException("line " + lineNo + ": malformed record");
			record[i] = (byte) ((hi << 4) | lo);
			sum += record[i];
		}
		// The length byte must equal the data bytes, which are the total minus the 5 fixed bytes.
		if ((record[0] & 0xFF) != record.length - 5)
			throw new IOException("line " + lineNo + ": record length mismatch");
		// All bytes including the checksum must sum to 0 modulo 256. For ":00000001FF" the sum is
		// 0x01 + 0xFF = 0x100.
		if ((sum & 0xFF) != 0)
			throw new IOException("line " + lineNo + ": checksum error");
		int type = record[3] & 0xFF;
		// Address records must carry exactly two data bytes, which the constructor reads at
		// indexes 4 and 5.
		if ((type == TYPE_EXT_SEGMENT_ADDRESS || type == TYPE_EXT_LINEAR_ADDRESS) && record.length != 7)
			throw new IOException("line " + lineNo + ": malformed address record");
		return record;
	}

	@Override
	public int read() {
		if (mPos >= mImage.length)
			return -1;
		return mImage[mPos++] & 0xFF;
	}

	// The image bytes not read yet; the image size before the first read
	@Override
	public int available() {
		return mImage.length - mPos;
	}

	@Override
	public void close() throws IOException {
		// Closes the stream given to the constructor. The image is already in memory and stays
		// readable.
		mIn.close();
	}
}
