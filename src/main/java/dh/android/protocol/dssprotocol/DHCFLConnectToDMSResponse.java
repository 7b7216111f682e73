package dh.android.protocol.dssprotocol;

/**
 * The DMS gives its session in CFL_Asynch, as the CMS does for cuLogin.
 */
public class DHCFLConnectToDMSResponse extends DHCFLResponseXMLParser {
	public long getSessionID() {
		long lSession = 0;
		try {
			lSession = Long.parseLong(getSession());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return lSession;
	}
}
