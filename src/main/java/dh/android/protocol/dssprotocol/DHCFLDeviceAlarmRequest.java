/*
 * Reads the cuAlarm push from its body fields and can write the same fields back. parseBody fills
 * the device id and type first and builds a GPSAlarmMessage only for type 8; formatBody appends
 * that message's fields after type and id.
 */
package dh.android.protocol.dssprotocol;

import java.util.Map;

/**
 * Alarm push from the DMS: type and device id; a GPS alarm (type 8) also carries speed (knots x
 * 1000), longitude and latitude (degrees). Without a position there is no alarm message.
 */
public class DHCFLDeviceAlarmRequest extends DHCFLRequest {
	public static final int ALARM_TYPE_GPS = 8;

	public static class AlarmMessage {
	}

	public static class GPSAlarmMessage extends AlarmMessage {
		private int m_nSpeed;
		private double m_dLongitude;
		private double m_dLatidude;

		public int getSpeed() {
			return m_nSpeed;
		}

		public double getLongitude() {
			return m_dLongitude;
		}

		public double getLatidude() {
			return m_dLatidude;
		}
	}

	private int m_nAlarmType = 0;
	private String m_strDeviceId = null;
	private AlarmMessage m_alarmMessage = null;

	public DHCFLDeviceAlarmRequest() {
		m_mapCFLAsynch.put("operation", "cuAlarm");
	}

	public int getAlarmType() {
		return m_nAlarmType;
	}

	public String getDeviceId() {
		return m_strDeviceId;
	}

	public AlarmMessage getAlarmMessage() {
		return m_alarmMessage;
	}

	@Override
	protected String formatBody() {
		String strBody = String.format("type=%1$d&id=%2$s", m_nAlarmType, m_strDeviceId);
		if (m_alarmMessage instanceof GPSAlarmMessage) {
			GPSAlarmMessage gps = (GPSAlarmMessage) m_alarmMessage;
			// The doubles go through %s, so they keep Double.toString's form: 120.5 is written
			// "120.5", not "120.500000".
			strBody += String.format("&speed=%1$d&longitude=%2$s&latitude=%3$s", gps.m_nSpeed, gps.m_dLongitude, gps.m_dLatidude);
		}
		return strBody;
	}

	@Override
	protected String formatUrl() {
		return formatUrl("cuAlarm");
	}

	@Override
	protected void parseBody(String strBody) {
		Map<String, String> mapFields = parseFields(strBody);
		m_strDeviceId = mapFields.get("id");
		try {
			// A missing type hands parseInt a null, which throws NumberFormatException. It is
			// caught below, so the type keeps its previous value and no message is built.
			m_nAlarmType = Integer.parseInt(mapFields.get("type"));
			if (m_nAlarmType == ALARM_TYPE_GPS && mapFields.containsKey("longitude")) {
				GPSAlarmMessage gps = new GPSAlarmMessage();
				gps.m_nSpeed = Integer.parseInt(mapFields.get("speed"));
				gps.m_dLongitude = Double.parseDouble(mapFields.get("longitude"));
				gps.m_dLatidude = Double.parseDouble(mapFields.get("latitude"));
				// The message is stored only after all three numbers have parsed, so a bad speed
				// leaves the earlier message, or null, in place.
				m_alarmMessage = gps;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
