/*
 * Encodes five 16-bit samples, both extremes included, with G711Codec's A-law and checks the
 * result against fixed bytes. It then decodes them and checks the lossy output, in which 1000
 * comes back as 1008.
 */
package com.ralrenia;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class G711CodecTest {

	@Test
	public void encodesAndDecodesTheReferenceSamples() {
		G711Codec codec = new G711Codec();
		short[] samples = { 0, 1000, -1000, 32767, -32768 };
		byte[] pcm = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			// Little-endian: 1000 = 0x03E8 gives E8, then 03.
			pcm[2 * i] = (byte) samples[i];
			pcm[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		byte[] alaw = codec.g711aEncode(pcm, pcm.length);
		assertArrayEquals(new byte[] { (byte) 0xD5, (byte) 0xFA, 0x7A, (byte) 0xAA, 0x2A }, alaw);

		byte[] decoded = codec.g711aDecode(alaw, alaw.length);
		short[] back = new short[alaw.length];
		for (int i = 0; i < back.length; i++) {
			back[i] = (short) ((decoded[2 * i] & 0xFF) | (decoded[2 * i + 1] << 8));
		}
		assertArrayEquals(new short[] { 8, 1008, -1008, 32256, -32256 }, back);
	}

}
