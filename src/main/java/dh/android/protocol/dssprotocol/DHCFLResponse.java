/*
 * Base for CFL responses carried over HTTP. deserialize copies the status line and the CFL_Asynch
 * header from a parsed DHHttpStack, then feeds the XML body through SAX, whose events reach the
 * abstract callbacks a subclass implements to fill its fields. serialize goes the other way,
 * writing a response line, headers and an XML body that subclasses extend through formatXMLNode.
 */
package dh.android.protocol.dssprotocol;

import dh.android.protocol.http.DHHttpStack;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class DHCFLResponse extends IPDU implements IXMLContentListener {
	//HTTP协议部分
	private String  m_strStatusCode; 	
	private String  m_strReasonPhrase; 
	protected String  m_strContentType;
	
	/**
	 * Returns 0 when the stored code is null or not a decimal number, since Integer.valueOf throws
	 * NumberFormatException in both cases.
	 */
	public int getStatusCode(){
		int nStatusCode;
		try{
			nStatusCode= Integer.valueOf(m_strStatusCode);
		} catch(NumberFormatException e){
			e.printStackTrace();
			nStatusCode=0;
		}
		return nStatusCode;
	}
	
	public void setStatusCode(int nStatusCode){
		m_strStatusCode= String.format("%1$d", nStatusCode);
	}
	
	public String getReasonPhrase(){
		return m_strReasonPhrase;
	}
	
	public void setReasonPhrase(String strReasonPhrase){
		m_strReasonPhrase= strReasonPhrase;
	}
	
	/**
	 * CFLContentHandler forwards each SAX event to this object, so the subclass callbacks run in
	 * document order. Any parse or configuration error is printed and dropped, leaving whatever
	 * fields were set before it.
	 */
	protected void parsePDU(String strPDU){
		CFLContentHandler xmlHandler  = new CFLContentHandler();    // 实例化SAX解析Handler
        xmlHandler.setXMLConternListener(this);                     // 添加内容回调类
	    SAXParserFactory factory = SAXParserFactory.newInstance();  // 实例化SAX解析工厂
	    
        try {
			XMLReader reader = factory.newSAXParser().getXMLReader(); // 实例化SAX解析器
			// 禁止解析外部实体
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) { // 解析器不支持时保持默认设置
				e.printStackTrace();
			}
			reader.setContentHandler(xmlHandler); 
			try {
				reader.parse(new InputSource(new StringReader(strPDU)));
			} catch (IOException e) { // 解析失败
				e.printStackTrace();
			}  
		} catch (SAXException e) { // 解析失败
			e.printStackTrace();
		} catch (ParserConfigurationException e) { // 解析失败
			e.printStackTrace();
		}  
	
	}
	
	@Override
	public DHHttpStack serialize(){
		DHHttpStack httpStack= new DHHttpStack();
		httpStack.setAckLine("HTTP/1.1", m_strStatusCode, m_strReasonPhrase);
		httpStack.setHeadFields("Content-Type", m_strContentType);
		httpStack.setHeadFields("CFL_Asynch", formatCFLAsynch());
		String strBody= formatBody();
		// The length passed is the number of characters in the body string.
		httpStack.setBody(false, strBody, strBody.length());
		return httpStack;
	}
		
	@Override
	public boolean deserialize(DHHttpStack packet){
		m_strStatusCode= packet.getStatusCode();
		m_strReasonPhrase= packet.getReasonPhrase();
		parseCFLAsynch(packet.getHeadWithStr("CFL_Asynch"));
		try {
			// Encoding as ISO-8859-1 maps each char up to 255 back to a single byte, and those
			// bytes are then decoded as GBK text.
			String strGBK= new String(packet.getBody().getBytes("ISO-8859-1"), "gbk");
			parsePDU(strGBK);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Returns true even when decoding or XML parsing failed.
		return true;
	}
		
	public String formatBody(){
	    StringBuffer strBody= new StringBuffer();
	    strBody.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
	    strBody.append("<body>\r\n");
	    formatXMLNode(strBody);	       
	    strBody.append("</body>\r\n");	
	    return strBody.toString();
	}
	
	@Override
	public abstract void onStartDocument(); 
	
	@Override
	public abstract void onEndDocument(); 
	
	@Override
	public abstract void onStartElement(String namespaceURI,String qName, String tagName, Attributes atts);
	
	@Override
	public abstract void onEndElement(String namespaceURI, String qName, String tagName);

	@Override
	public abstract void onCharacters(char[] ch, int start, int length);
	
	/**
	 * By default the body holds a single empty placeholder element; subclasses override this to
	 * write their own nodes inside <body>.
	 */
	public void formatXMLNode(StringBuffer strXMLNode) {
		strXMLNode.append("    <useless></useless>\r\n");   
	}

}
