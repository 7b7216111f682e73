package dh.android.protocol.dssprotocol;

/**
 * Reply to cuCameraOperation: only its status and CFL_Asynch are read.
 */
public class DHCFLCameraOperationResponse extends DHCFLResponseXMLParser {
}
