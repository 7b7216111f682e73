package dh.android.protocol.dssprotocol;

/**
 * Reply to cuLogout: only its status and CFL_Asynch are read.
 */
public class DHCFLLogoutResponse extends DHCFLResponseXMLParser {
}
