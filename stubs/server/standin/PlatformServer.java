/*
 * Stand-in for the video platform's servers, for tries and tests on this machine: the CMS, the
 * DMS, the RTSP/RTP media server and the HTTP photo server, each on 127.0.0.1 on a port of its own.
 * It speaks what the app's protocol classes write and parse, and answers from the files in its
 * data folder:
 *   users.txt       name password userId state(ok|locked) groups(1,2) - cuLogin, cuGetUserGroups
 *   org_<group>.xml the organisation of a group (Organization/Department/Device/Channel)
 *   status.txt      deviceId status (1 online) - pushed as cuDeviceStatus after cuConnectToDMS
 *   businfo/<device>_<type>.xml  cuGetBusInfo records (1 driver, 2 crew, 3 car); none gives 531
 *   photos/<driver|trainman|car>/<name>  served at /dss/photo/<type>/<name>
 *   frames/<device>_<channel>.jpg  the picture of a channel (0-based): cuSnapPic and the stream
 *   gps.txt         deviceId longitude latitude speed(knots x 1000) - cuAlarm type 8, one point a tick
 * CMS/DMS: messages as DHHttpStack reads them, routed on the CFL_Asynch operation, bodies of
 * key=value pairs (see DHCFLRequest), XML replies. Media: RTSP SETUP gives a session and a
 * port of its own; after PLAY that port carries the channel's JPEG as RTP packets with the
 * extension RTPTransmitter reads. Every CFL and RTSP request that arrives is printed and kept in
 * received.
 * Run: PlatformServer <dataDir> <cmsPort> <dmsPort> <rtspPort> <photoPort>
 */
package standin;

import dh.android.protocol.http.DHHttpStack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PlatformServer {
	private static final String ISO = "ISO-8859-1";

	/** Every CFL request that arrived: "operation body". */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private final File m_dataDir;
	private final Map<String, String[]> m_users = new HashMap<String, String[]>();
	private final Map<String, Integer> m_channels = new LinkedHashMap<String, Integer>();
	private final Map<Long, String> m_sessions = Collections.synchronizedMap(new HashMap<Long, String>());
	private final List<Integer> m_tokens = Collections.synchronizedList(new ArrayList<Integer>());
	private final Map<String, String> m_videos = Collections.synchronizedMap(new HashMap<String, String>());
	private final List<ServerSocket> m_servers = new ArrayList<ServerSocket>();
	private final List<Socket> m_links = Collections.synchronizedList(new ArrayList<Socket>());
	private final List<Socket> m_mediaLinks = Collections.synchronizedList(new ArrayList<Socket>());
	private final Random m_random = new Random();
	private int m_nDmsPort;
	private int m_nRtspPort;
	private long m_lGpsInterval = 1000;
	private volatile boolean m_bStopped = false;

	public PlatformServer(File dataDir) throws Exception {
		m_dataDir = dataDir;
		for (String[] user : lines("users.txt")) {
			m_users.put(user[0], user);
		}
		for (File org : dataDir.listFiles()) {
			if (org.getName().matches("org_.*\\.xml")) {
				NodeList devices = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(org)
						.getElementsByTagName("Device");
				for (int i = 0; i < devices.getLength(); i++) {
					Element device = (Element) devices.item(i);
					m_channels.put(device.getAttribute("id"), Integer.valueOf(device.getAttribute("channel")));
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new PlatformServer(new File(args[0])).start(Integer.parseInt(args[1]), Integer.parseInt(args[2]),
				Integer.parseInt(args[3]), Integer.parseInt(args[4]));
		System.out.println("stand-in platform servers running; Ctrl-C ends them");
		Thread.currentThread().join(); // the servers' threads are daemons: wait here until Ctrl-C
	}

	public void setGpsInterval(long lMillis) {
		m_lGpsInterval = lMillis;
	}

	/**
	 * Port 0 takes a free port; the ports taken are returned in the order given.
	 */
	public int[] start(int nCmsPort, int nDmsPort, int nRtspPort, int nPhotoPort) throws IOException {
		int nCms = listen(nCmsPort, "cms");
		m_nDmsPort = listen(nDmsPort, "dms");
		m_nRtspPort = listen(nRtspPort, "rtsp");
		int nPhoto = listen(nPhotoPort, "photo");
		return new int[] { nCms, m_nDmsPort, m_nRtspPort, nPhoto };
	}

	public void stop() {
		m_bStopped = true;
		synchronized (m_servers) {
			for (ServerSocket server : m_servers) {
				closeQuietly(server);
			}
		}
		dropLinks();
	}

	/** Closes every open connection, as a server that went down would. */
	public void dropLinks() {
		dropMedia();
		synchronized (m_links) {
			for (Socket link : new ArrayList<Socket>(m_links)) {
				closeQuietly(link);
			}
		}
	}

	/** Closes the RTP connections only, as a media server that went down would. */
	public void dropMedia() {
		synchronized (m_mediaLinks) {
			for (Socket link : new ArrayList<Socket>(m_mediaLinks)) {
				closeQuietly(link);
			}
		}
	}

	private int listen(int nPort, final String strKind) throws IOException {
		final ServerSocket server = new ServerSocket(nPort, 50, InetAddress.getByName("127.0.0.1"));
		synchronized (m_servers) {
			m_servers.add(server);
		}
		spawn(new Runnable() {
			public void run() {
				while (!m_bStopped) {
					try {
						final Socket link = server.accept();
						m_links.add(link);
						spawn(new Runnable() {
							public void run() {
								serve(strKind, link);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		return server.getLocalPort();
	}

	private static void spawn(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void serve(String strKind, Socket link) {
		Link out = new Link(link);
		try {
			InputStream in = link.getInputStream();
			StringBuilder buf = new StringBuilder();
			DHHttpStack stack = new DHHttpStack();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) > 0) {
				buf.append(new String(chunk, 0, n, ISO));
				while (stack.parse(buf.toString()) == 0) {
					String[] line = buf.substring(0, buf.indexOf("\r\n")).split(" ");
					if (!stack.isScrap()) {
						if (strKind.equals("rtsp")) {
							onRtsp(line, stack, out);
						} else if (strKind.equals("photo")) {
							onPhoto(line, out);
						} else {
							onCfl(strKind.equals("cms"), line[1], stack, out);
						}
					}
					buf.delete(0, stack.getLength());
				}
			}
		} catch (IOException e) {
			// the link went down
		} catch (Exception e) {
			e.printStackTrace();
		}
		out.close();
	}

	/** One connection's output; writes are whole messages. */
	private class Link {
		final Socket socket;
		volatile long session = -1;
		volatile ServerSocket media = null;
		volatile Socket rtp = null;
		volatile File frame = null;
		volatile boolean playing = false;

		Link(Socket socket) {
			this.socket = socket;
		}

		/** A long message goes out in pieces, as from a busy server, so the client sees it grow. */
		synchronized void write(byte[] data) throws IOException {
			OutputStream out = socket.getOutputStream();
			for (int nOff = 0; nOff < data.length; nOff += 512) {
				out.write(data, nOff, Math.min(512, data.length - nOff));
				out.flush();
				if (nOff + 512 < data.length) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

		void close() {
			playing = false;
			closeQuietly(media);
			closeQuietly(rtp);
			closeQuietly(socket);
			m_links.remove(socket);
			m_mediaLinks.remove(rtp);
			if (session >= 0) {
				m_sessions.remove(session);
			}
		}
	}

	private void onCfl(boolean bCms, String strUrl, DHHttpStack request, Link out) throws Exception {
		Map<String, String> asynch = fields(request.getHeadWithStr("CFL_Asynch"));
		String strOperation = asynch.get("operation");
		String strBody = new String(request.getBody().getBytes(ISO), "gbk");
		Map<String, String> body = fields(strBody);
		received.add(strOperation + " " + strBody);
		System.out.println((bCms ? "CMS <- " : "DMS <- ") + strOperation + " " + strBody);

		String strSession = asynch.get("session");
		String strUser = strSession == null ? null : m_sessions.get(Long.valueOf(strSession));
		String strReply = "";
		int nStatus = 200;
		String strSessionOut = null;
		if ("cuLogin".equals(strOperation)) {
			String[] user = m_users.get(body.get("username"));
			if (user == null) {
				nStatus = 531;
			} else if (!user[1].equals(body.get("password"))) {
				nStatus = 424;
			} else if (user[3].equals("locked")) {
				nStatus = 426;
			} else if (m_sessions.containsValue(user[0])) {
				nStatus = 427;
			} else {
				out.session = 1000 + m_random.nextInt(1000000);
				m_sessions.put(out.session, user[0]);
				strSessionOut = String.valueOf(out.session);
				strReply = "<sessionkey>" + Long.toHexString(m_random.nextLong()) + "</sessionkey><id>" + user[2]
						+ "</id><time>" + System.currentTimeMillis() / 1000 + "</time><addr>127.0.0.1</addr><alias>"
						+ user[0] + "</alias>";
			}
		} else if ("cuConnectToDMS".equals(strOperation)) {
			if (m_tokens.contains(Integer.valueOf(body.get("token")))) {
				out.session = 5000 + m_random.nextInt(1000000);
				strSessionOut = String.valueOf(out.session);
				pushAfterConnect(out);
			} else {
				nStatus = 403;
			}
		} else if ("cuHeartbeat".equals(strOperation)) {
			// answered, the client drops it (sequence 0)
		} else if (bCms && strUser == null) {
			nStatus = 401;
		} else if ("cuLogout".equals(strOperation)) {
			m_sessions.remove(out.session);
			out.session = -1;
		} else if ("cuGetUserGroups".equals(strOperation)) {
			for (String strGroup : m_users.get(strUser)[4].split(",")) {
				strReply += "<group id=\"" + strGroup + "\"/>";
			}
		} else if ("cuGetFile".equals(strOperation)) {
			String strGroup = fields(strUrl.substring(strUrl.indexOf('?') + 1)).get("filename");
			File org = new File(m_dataDir, "org_" + strGroup + ".xml");
			if (("," + m_users.get(strUser)[4] + ",").contains("," + strGroup + ",") && org.exists()) {
				reply(out, 200, asynch, null, Files.readAllBytes(org.toPath()));
				return;
			}
			nStatus = 531;
		} else if ("cuDeviceGrant".equals(strOperation)) {
			if (m_channels.containsKey(body.get("id"))) {
				int nToken = 1 + m_random.nextInt(100000);
				m_tokens.add(nToken);
				strReply = "<token>" + nToken + "</token><deviceip>127.0.0.1</deviceip><deviceport>" + m_nDmsPort
						+ "</deviceport><dms ip=\"127.0.0.1\" port=\"" + m_nDmsPort + "\"/>";
			} else {
				nStatus = 531;
			}
		} else if ("cuRequestVideo".equals(strOperation)) {
			String[] camera = body.get("cameraid").split("\\$");
			Integer nChannels = m_channels.get(camera[0]);
			if (nChannels == null) {
				nStatus = 531;
			} else if (Integer.parseInt(camera[1]) >= nChannels || Integer.parseInt(camera[1]) < 0) {
				nStatus = 400;
			} else {
				String strToken = Long.toHexString(m_random.nextLong() & Long.MAX_VALUE);
				int nVideo = 1 + m_random.nextInt(100000);
				m_videos.put(strToken, camera[0] + "_" + camera[1] + " " + nVideo);
				strReply = "<rtspurl>rtsp://127.0.0.1:" + m_nRtspPort + "/" + camera[0] + "/" + camera[1]
						+ "</rtspurl><token>" + strToken + "</token><sessionid>" + nVideo + "</sessionid>";
			}
		} else if ("cuStopVideo".equals(strOperation)) {
			synchronized (m_videos) {
				m_videos.values().removeIf(v -> v.endsWith(" " + body.get("sessionid")));
			}
		} else if ("cuGetBusInfo".equals(strOperation)) {
			File info = new File(m_dataDir, "businfo/" + body.get("id") + "_" + body.get("type") + ".xml");
			if (info.exists()) {
				reply(out, 200, asynch, null, Files.readAllBytes(info.toPath()));
				return;
			}
			nStatus = 531;
		} else if ("cuSnapPic".equals(strOperation)) {
			File frame = frame(body.get("id"), body.get("channelno"));
			if (frame.exists()) {
				reply(out, 200, asynch, null, "<body></body>".getBytes());
				push(out, "cuSnapPicBak", "id=" + body.get("id") + "&channelno=" + body.get("channelno") + "&picture="
						+ new String(Files.readAllBytes(frame.toPath()), ISO));
				return;
			}
			nStatus = 531;
		}
		// cuPtz, cuCameraOperation: printed and answered
		reply(out, nStatus, asynch, strSessionOut, ("<body>" + strReply + "</body>").getBytes("gbk"));
	}

	private File frame(String strDevice, String strChannel) {
		return new File(m_dataDir, "frames/" + strDevice + "_" + strChannel + ".jpg");
	}

	/** Device states, then GPS alarms of the track at the interval while the link lasts. */
	private void pushAfterConnect(final Link out) throws IOException {
		spawn(new Runnable() {
			public void run() {
				try {
					Thread.sleep(100);
					for (String[] status : lines("status.txt")) {
						push(out, "cuDeviceStatus", "id=" + status[0] + "&status=" + status[1]);
					}
					List<String[]> track = lines("gps.txt");
					for (int i = 0; !track.isEmpty() && !out.socket.isClosed(); i = (i + 1) % track.size()) {
						String[] point = track.get(i);
						push(out, "cuAlarm", "type=8&id=" + point[0] + "&speed=" + point[3] + "&longitude=" + point[1]
								+ "&latitude=" + point[2]);
						Thread.sleep(m_lGpsInterval);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	private void push(Link out, String strOperation, String strBody) throws IOException {
		DHHttpStack stack = new DHHttpStack();
		stack.setRequestLine("POST", "http://127.0.0.1:" + m_nDmsPort + "/" + strOperation, "HTTP/1.1");
		stack.setHeadFields("CFL_Asynch", "operation=" + strOperation);
		stack.setBody(false, strBody, strBody.length());
		out.write(stack.packet().getBytes(ISO));
	}

	private void reply(Link out, int nStatus, Map<String, String> asynch, String strSession, byte[] body)
			throws IOException {
		String strAsynch = "operation=" + asynch.get("operation")
				+ (asynch.containsKey("sequence") ? "&sequence=" + asynch.get("sequence") : "")
				+ (strSession != null ? "&session=" + strSession : "");
		DHHttpStack stack = new DHHttpStack();
		stack.setAckLine("HTTP/1.1", String.valueOf(nStatus), nStatus == 200 ? "OK" : "Error");
		stack.setHeadFields("CFL_Asynch", strAsynch);
		stack.setBody(false, new String(body, ISO), body.length);
		out.write(stack.packet().getBytes(ISO));
	}

	/** OPTIONS, SETUP (token of a cuRequestVideo), PLAY, TEARDOWN; replies carry the CSeq. */
	private void onRtsp(String[] line, DHHttpStack request, final Link out) throws Exception {
		System.out.println("RTSP <- " + line[0] + " " + line[1]);
		received.add(line[0] + " " + line[1]);
		DHHttpStack reply = new DHHttpStack();
		reply.setAckLine("RTSP/1.0", "200", "OK");
		reply.setHeadFields("CSeq", request.getHeadWithStr("CSeq"));
		String strSession = String.valueOf(out.hashCode());
		if (line[0].equals("SETUP")) {
			String strVideo = m_videos.get(fields(line[1].substring(line[1].indexOf('?') + 1)).get("token"));
			if (strVideo == null) {
				reply.setAckLine("RTSP/1.0", "454", "Session Not Found");
			} else {
				out.frame = frame(strVideo.split("[_ ]")[0], strVideo.split("[_ ]")[1]);
				out.media = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				reply.setHeadFields("Session", strSession);
				reply.setHeadFields("Transport", request.getHeadWithStr("Transport") + ";server_port=" + out.media.getLocalPort());
				spawn(new Runnable() {
					public void run() {
						try {
							out.rtp = out.media.accept();
							m_mediaLinks.add(out.rtp);
						} catch (IOException e) {
						}
					}
				});
			}
		} else if (line[0].equals("PLAY") && strSession.equals(request.getHeadWithStr("Session")) && !out.playing) {
			out.playing = true;
			spawn(new Runnable() {
				public void run() {
					stream(out);
				}
			});
		}
		out.write(reply.packet().getBytes(ISO));
		if (line[0].equals("TEARDOWN")) {
			out.close();
		}
	}

	/**
	 * Sends the channel's JPEG five times a second, in RTP packets of at most 1400 payload bytes:
	 * a 12-byte header with the extension bit, an extension of one word that holds the packet's
	 * whole length (little-endian), then the payload.
	 */
	private void stream(Link out) {
		try {
			while (out.rtp == null && out.playing) {
				Thread.sleep(10);
			}
			byte[] jpeg = Files.readAllBytes(out.frame.toPath());
			OutputStream rtp = out.rtp.getOutputStream();
			for (int nSeq = 0; out.playing; nSeq++) {
				for (int nOff = 0; nOff < jpeg.length; nOff += 1400) {
					int nLen = Math.min(1400, jpeg.length - nOff);
					int nTotal = 20 + nLen;
					byte[] packet = new byte[nTotal];
					packet[0] = (byte) 0x90;
					packet[1] = (byte) (nOff + nLen == jpeg.length ? 0xe0 : 0x60);
					packet[2] = (byte) (nSeq >> 8);
					packet[3] = (byte) nSeq;
					packet[13] = 1;
					packet[15] = 1;
					packet[16] = (byte) nTotal;
					packet[17] = (byte) (nTotal >> 8);
					System.arraycopy(jpeg, nOff, packet, 20, nLen);
					rtp.write(packet);
				}
				rtp.flush();
				Thread.sleep(200);
			}
		} catch (Exception e) {
			out.playing = false;
		}
	}

	/** GET /dss/photo/<type>/<name>, one request a connection. */
	private void onPhoto(String[] line, Link out) throws IOException {
		File photo = new File(m_dataDir, "photos/" + line[1].replaceFirst("^/dss/photo/", ""));
		boolean bFound = line[1].startsWith("/dss/photo/") && !line[1].contains("..") && photo.isFile();
		byte[] data = bFound ? Files.readAllBytes(photo.toPath()) : new byte[0];
		out.write(((bFound ? "HTTP/1.1 200 OK\r\nContent-Type: image/jpeg" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: "
				+ data.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO));
		out.write(data);
		out.close();
	}

	private static Map<String, String> fields(String strFields) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String strPair : strFields.split("&")) {
			int nEqual = strPair.indexOf('=');
			if (nEqual > 0) {
				map.put(strPair.substring(0, nEqual), strPair.substring(nEqual + 1));
			}
		}
		return map;
	}

	private List<String[]> lines(String strName) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		File file = new File(m_dataDir, strName);
		for (String strLine : Files.readAllLines(file.toPath())) {
			if (strLine.trim().length() > 0 && !strLine.startsWith("#")) {
				lines.add(strLine.trim().split("\\s+"));
			}
		}
		return lines;
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
