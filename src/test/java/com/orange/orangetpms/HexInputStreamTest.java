/*
 * Feeds Intel HEX text through HexInputStream and compares the bytes read with the expected flat
 * image. The helper also checks that available(), asked before any read, equals the number of
 * bytes the stream yields. The size reported up front must therefore count gaps and address jumps.
 * Malformed input must raise IOException rather than yield a partial image.
 */
package com.orange.orangetpms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HexInputStreamTest {

	private static byte[] image(String hex) throws IOException {
		HexInputStream in = new HexInputStream(new ByteArrayInputStream(hex.getBytes("US-ASCII")));
		int size = in.available();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until -1.
		for (int b; (b = in.read()) != -1; )
			out.write(b);
		assertEquals(size, out.size());
		return out.toByteArray();
	}

	@Test
	public void dataRecordsMakeTheImageWithGapsErased() throws IOException {
		// Four bytes at 0 and two bytes at 6; addresses 4 and 5 are never written and read back as
		// 0xFF, giving 8 bytes.
		byte[] image = image(":0400000001020304F2\r\n:020006000506ED\r\n:00000001FF\r\n");
		assertArrayEquals(new byte[] {1, 2, 3, 4, (byte) 0xFF, (byte) 0xFF, 5, 6}, image);
	}

	@Test
	public void extendedLinearAddressMovesTheFollowingRecords() throws IOException {
		// Two bytes at 0xFFFE and 0xFFFF. The type 04 record then sets the upper address half to
		// 0x0001, so the next record lands at 0x10000, right after them, and the image stays 4
		// bytes with no gap.
		byte[] image = image(":02FFFE00AABB9C\n:020000040001F9\n:02000000CCDD55\n:00000001FF\n");
		assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD}, image);
	}

	@Test
	public void badChecksumOrMalformedRecordIsAnIOException() {
		String[] bad = {
			":0400000001020304F3\n:00000001FF\n",	// checksum off by one
			"0400000001020304F2\n:00000001FF\n",	// no colon
			":0500000001020304F1\n:00000001FF\n",	// length byte says 5, record holds 4
			":04000000010203G4F2\n:00000001FF\n",	// not hex
			":0400000001020304F2\n",				// no end-of-file record
		};
		// Each bad input is tried on its own. fail throws AssertionError, not IOException, so an
		// accepted input is not swallowed by the catch and is named in the message.
		for (String hex : bad) {
			try {
				image(hex);
				fail("accepted " + hex);
			} catch (IOException expected) {
			}
		}
	}
}
