package dh.android.protocol.dssprotocol;

/**
 * Reply to cuHeartbeat: only its status and CFL_Asynch are read.
 */
public class DHCFLHeartBeatResponse extends DHCFLResponseXMLParser {
}
