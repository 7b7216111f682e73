package dh.android.protocol.dssprotocol;

/**
 * Reply to cuSnapPic: only its status and CFL_Asynch are read.
 */
public class DHCFLSnapPicResponse extends DHCFLResponseXMLParser {
}
