package dh.android.protocol.dssprotocol;

/**
 * Reply to cuPtz: only its status and CFL_Asynch are read.
 */
public class DHCFLPtzResponse extends DHCFLResponseXMLParser {
}
