package dh.android.protocol.dssprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dh.android.protocol.http.DHHttpStack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CFLProtocolTest {
	/** Keeps what the parser hands on. */
	static class Listener implements IDHCFLProtocolListener {
		List<IPDU> pdus = new ArrayList<IPDU>();
		List<Integer> commands = new ArrayList<Integer>();
		List<int[]> progress = new ArrayList<int[]>();

		@Override
		public int onOperation(Operation operation) {
			pdus.add(operation.getPDU());
			commands.add(operation.getCommand());
			return 0;
		}

		@Override
		public int onParseProgress(int nCurDataLen, int nTotalDataLen) {
			progress.add(new int[] { nCurDataLen, nTotalDataLen });
			return 0;
		}
	}

	static String reply(String status, String asynch, String body) {
		return "HTTP/1.1 " + status + "\r\nCFL_Asynch: " + asynch + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
	}

	@Test
	public void splitRepliesReachTheListenerWhole() {
		String login = reply("200 OK", "operation=cuLogin&sequence=1&session=77",
				"<body><sessionkey>k</sessionkey><id>5</id></body>");
		String denied = reply("424 Password Invalid", "operation=cuLogin&sequence=2", "");
		String stream = "junk\r\n" + login + denied;
		Listener listener = new Listener();
		DHCFLProtocolParser parser = new DHCFLProtocolParser(listener);
		for (int i = 0; i < stream.length(); i += 7) {
			parser.parseStream(stream.substring(i, Math.min(stream.length(), i + 7)));
		}
		assertEquals(2, listener.pdus.size());
		DHCFLLoginResponse ok = (DHCFLLoginResponse) listener.pdus.get(0);
		assertEquals(200, ok.getStatusCode());
		assertEquals("1", ok.getSequence());
		assertEquals("77", ok.getSession());
		assertEquals(5, ok.getUserId());
		assertEquals("k", ok.getSessionkey());
		assertEquals(424, ((DHCFLResponse) listener.pdus.get(1)).getStatusCode());
	}

	@Test
	public void organisationParsesIntoTreeWithProgress() {
		String xml = "<?xml version=\"1.0\" encoding=\"GBK\"?><Organization dsstitle=\"DSS\">"
				+ "<Department id=\"001\" name=\"root\"><Device id=\"D1\" title=\"Bus 1\" channel=\"2\">"
				+ "<Channel id=\"D1$0\" title=\"front\"/><Channel id=\"D1$1\" title=\"rear\"/></Device>"
				+ "<Department id=\"002\" name=\"line 2\"/></Department></Organization>";
		String file = reply("200 OK", "operation=cuGetFile&sequence=3", xml);
		Listener listener = new Listener();
		DHCFLProtocolParser parser = new DHCFLProtocolParser(listener);
		parser.parseStream(file.substring(0, 120));
		parser.parseStream(file.substring(120, 200));
		parser.parseStream(file.substring(200));
		assertEquals(1, listener.pdus.size());
		assertEquals(10, (int) listener.commands.get(0));
		DHCFLGetFileResponse.Department root = ((DHCFLGetFileResponse) listener.pdus.get(0)).getOrganization().getDepartment();
		assertEquals("001", root.getId());
		assertEquals(1, root.getDepartment().size());
		DHCFLGetFileResponse.Device device = root.getDevice().get(0);
		assertEquals("D1", device.getId());
		assertEquals(2, device.getChannelCount());
		assertEquals("D1$1", device.getChannel().get(1).getId());
		assertEquals(3, listener.progress.size());
		int[] last = listener.progress.get(2);
		assertEquals(file.length(), last[0]);
		assertEquals(file.length(), last[1]);
		assertTrue(listener.progress.get(0)[0] < file.length());
	}

	@Test
	public void requestSerialisesWithGbkContentLength() throws Exception {
		DHCFLLoginRequest login = new DHCFLLoginRequest();
		login.setDestIp("127.0.0.1");
		login.setDestPort(9000);
		login.setUserName("\u5f20\u4e09");
		login.setPassword("pw");
		login.setSequence("12");
		login.setSession("0");
		String packet = login.serialize().packet();
		DHHttpStack stack = new DHHttpStack();
		assertEquals(0, stack.parse(new String(packet.getBytes("gbk"), "ISO-8859-1")));
		assertTrue(packet.startsWith("POST http://127.0.0.1:9000/cuLogin HTTP/1.1\r\n"));
		String asynch = stack.getHeadWithStr("CFL_Asynch");
		assertEquals("cuLogin", new Operation().findOperation(asynch));
		assertTrue(asynch.contains("sequence=12") && asynch.contains("session=0"));
		String body = "userid=0&username=\u5f20\u4e09&password=pw";
		assertEquals(body.getBytes("gbk").length, Integer.parseInt(stack.getHeadWithStr("Content-Length")));
		assertEquals(new String(body.getBytes("gbk"), "ISO-8859-1"), stack.getBody());

		DHCFLGetFileRequest file = new DHCFLGetFileRequest();
		file.setDestIp("127.0.0.1");
		file.setDestPort(9000);
		file.setName("Line 2&3.xml");
		assertTrue(file.serialize().packet().startsWith("GET http://127.0.0.1:9000/cuGetFile?id=0&type=0&filename=Line+2%263.xml HTTP/1.1\r\n"));
	}

	@Test
	public void pushesParseIntoTheirGetters() {
		String picture = "\u00ff\u00d8\u0000&picture=\u00ff\u00d9";
		String stream = "POST http://:0/cuDeviceStatus HTTP/1.1\r\nCFL_Asynch: operation=cuDeviceStatus\r\nContent-Length: 14\r\n\r\nid=D2&status=1"
				+ reply("200 OK", "operation=cuSnapPicBak", "id=D2&channelno=3&picture=" + picture)
				+ reply("200 OK", "operation=cuAlarm", "type=8&id=D2&speed=10000&longitude=120.5&latitude=30.25")
				+ reply("200 OK", "operation=cuAlarm", "type=8&id=D3");
		Listener listener = new Listener();
		new DHCFLProtocolParser(listener).parseStream(stream);
		assertEquals(4, listener.pdus.size());
		DHCFLDeviceStatusRequest status = (DHCFLDeviceStatusRequest) listener.pdus.get(0);
		assertEquals("D2", status.getDeviceID());
		assertEquals(1, status.getDeviceStatus());
		DHCFLSnapPicDataRequest snap = (DHCFLSnapPicDataRequest) listener.pdus.get(1);
		assertEquals(3, snap.getChannel());
		byte[] bytes = snap.getPictureData().array();
		assertEquals(picture.length(), bytes.length);
		assertEquals((byte) 0xd9, bytes[bytes.length - 1]);
		DHCFLDeviceAlarmRequest alarm = (DHCFLDeviceAlarmRequest) listener.pdus.get(2);
		assertEquals(8, alarm.getAlarmType());
		DHCFLDeviceAlarmRequest.GPSAlarmMessage gps = (DHCFLDeviceAlarmRequest.GPSAlarmMessage) alarm.getAlarmMessage();
		assertEquals(10000, gps.getSpeed());
		assertEquals(120.5, gps.getLongitude(), 0);
		assertEquals(30.25, gps.getLatidude(), 0);
		assertNull(((DHCFLDeviceAlarmRequest) listener.pdus.get(3)).getAlarmMessage());
	}

	@Test
	public void grantAndGroupRepliesReadTheirLists() {
		String stream = reply("200 OK", "operation=cuGetUserGroups&sequence=4", "<body><group id=\"1\"/><group id=\"2\"/></body>")
				+ reply("200 OK", "operation=cuDeviceGrant&sequence=5", "<body><token>99</token><deviceip>10.0.0.9</deviceip>"
						+ "<deviceport>37777</deviceport><dms ip=\"127.0.0.1\" port=\"9100\"/><dms ip=\"127.0.0.2\" port=\"9101\"/></body>");
		Listener listener = new Listener();
		new DHCFLProtocolParser(listener).parseStream(stream);
		assertEquals(java.util.Arrays.asList(1, 2), ((DHCFLGetUserGroupsResponse) listener.pdus.get(0)).getGroupId());
		DHCFLDeviceGrantResponse grant = (DHCFLDeviceGrantResponse) listener.pdus.get(1);
		assertEquals(99, grant.getToken());
		assertEquals(37777, grant.getDevicePort());
		assertEquals(2, grant.getDMSInfo().size());
		assertEquals(9101, grant.getDMSInfo().get(1).nPort);
		assertEquals("127.0.0.1", grant.getDMSIP());
	}
}
