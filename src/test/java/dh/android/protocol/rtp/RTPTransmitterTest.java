/*
 * Checks that RTPTransmitter sends 300 bytes of audio to a local socket as one packet carrying its
 * total length in an extension.
 */
package dh.android.protocol.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

public class RTPTransmitterTest {
	@Test
	public void audioGoesOutAsOnePacketOfItsOwnLength() throws Exception {
		ServerSocket server = new ServerSocket(0);
		RTPTransmitter transmitter = new RTPTransmitter(0, null);
		assertEquals(0, transmitter.connect("127.0.0.1", server.getLocalPort(), 2000));
		Socket peer = server.accept();
		byte[] audio = new byte[300];
		for (int i = 0; i < audio.length; i++) {
			audio[i] = (byte) i;
		}
		transmitter.sendMediaData(audio, audio.length);
		// Closing the transmitter ends the stream, so the read loop below stops at end of stream
		// holding everything sent.
		transmitter.close();
		peer.setSoTimeout(5000);
		InputStream in = peer.getInputStream();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			sent.write(b);
		}
		server.close();
		byte[] packet = sent.toByteArray();
		// 12 header bytes, an 8-byte extension whose first four give the length 320, then the audio
		assertEquals(320, packet.length);
		// Bytes 16 to 19 are 0x00000140, which is 320, the sum of 12 header bytes, 8 extension
		// bytes and 300 audio bytes.
		assertArrayEquals(new byte[] { 0, 0, 0x01, 0x40 }, Arrays.copyOfRange(packet, 16, 20));
		assertArrayEquals(audio, Arrays.copyOfRange(packet, 20, 320));
	}
}
