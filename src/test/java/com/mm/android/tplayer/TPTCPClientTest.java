/*
 * Runs TPTCPClient against a local ServerSocket, using a listener that consumes only complete
 * lines and returns the count of bytes left over. The client must keep those leftover bytes and
 * deliver them again with the next data, so a line sent in two pieces arrives whole. After the
 * peer closes, the listener must get a disconnect, writes must fail, and a reconnect must succeed
 * until the server socket is closed.
 */
package com.mm.android.tplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TPTCPClientTest {
	/** Consumes whole lines only, as RTPTransmitter consumes whole packets. */
	static class LineListener implements ITPListener {
		ByteArrayOutputStream lines = new ByteArrayOutputStream();
		CountDownLatch disconnected = new CountDownLatch(1);
		CountDownLatch gotLines = new CountDownLatch(2);

		@Override
		public int onData(int nConnId, byte[] buffer, int nLen) {
			int nEnd = 0;
			for (int i = 0; i < nLen; i++) {
				if (buffer[i] == '\n') {
					lines.write(buffer, nEnd, i + 1 - nEnd);
					nEnd = i + 1;
					gotLines.countDown();
				}
			}
			// The bytes after the last newline are returned as not consumed; for example, "first
			// li" returns 8 and writes nothing.
			return nLen - nEnd;
		}

		@Override
		public int onSendDataAck(int nConnId, int nId) {
			return 0;
		}

		@Override
		public int onDisconnect(int nConnId) {
			disconnected.countDown();
			return 0;
		}

		@Override
		public int onReconnect(int nConnId) {
			return 0;
		}
	}

	@Test
	public void keepsUnconsumedBytesAndReportsDisconnect() throws Exception {
		ServerSocket server = new ServerSocket(0);
		TPTCPClient client = new TPTCPClient();
		LineListener listener = new LineListener();
		client.setListener(listener);
		assertEquals(0, client.connect("127.0.0.1", server.getLocalPort(), 2000));
		Socket peer = server.accept();
		assertEquals(0, client.write(0, "hello".getBytes()));
		byte[] got = new byte[5];
		assertEquals(5, peer.getInputStream().read(got));
		OutputStream out = peer.getOutputStream();
		out.write("first li".getBytes());
		out.flush();
		// The pause makes it likely that the two halves of the first line arrive as separate
		// reads.
		Thread.sleep(100);
		out.write("ne\nsecond line\n".getBytes());
		out.flush();
		assertTrue(listener.gotLines.await(5, TimeUnit.SECONDS));
		assertEquals("first line\nsecond line\n", listener.lines.toString());
		peer.close();
		assertTrue(listener.disconnected.await(5, TimeUnit.SECONDS));
		assertTrue(client.write(0, "late".getBytes()) < 0);
		assertTrue(client.connect("127.0.0.1", server.getLocalPort(), 2000) == 0);
		client.close();
		server.close();
		// With the server socket closed the connection is refused, so a nonzero result is
		// expected.
		assertTrue(client.connect("127.0.0.1", server.getLocalPort(), 500) != 0);
	}
}
