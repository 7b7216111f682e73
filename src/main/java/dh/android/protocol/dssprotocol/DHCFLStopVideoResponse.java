package dh.android.protocol.dssprotocol;

/**
 * Reply to cuStopVideo: only its status and CFL_Asynch are read.
 */
public class DHCFLStopVideoResponse extends DHCFLResponseXMLParser {
}
