package dh.android.protocol.rtsp;

import java.util.HashMap;
import java.util.Map;

/**
 * CSeq numbers of all sessions and the method each was sent with, so that a reply can be matched
 * to its request by its CSeq.
 */
public class SequenceCounter {
	private static int s_nSequence = 0;
	private static Map<Integer, String> s_mapMethod = new HashMap<Integer, String>();

	public static synchronized int getSequnceNum() {
		return ++s_nSequence;
	}

	public static synchronized void putMethod(int nCSeq, String strMethod) {
		s_mapMethod.put(nCSeq, strMethod);
	}

	/**
	 * "" for a CSeq that was not sent.
	 */
	public static synchronized String getMethod(int nCSeq) {
		String strMethod = s_mapMethod.get(nCSeq);
		return strMethod == null ? "" : strMethod;
	}

	public static synchronized void delMethod(int nCSeq) {
		s_mapMethod.remove(nCSeq);
	}
}
