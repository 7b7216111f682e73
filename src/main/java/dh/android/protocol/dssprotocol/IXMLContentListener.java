package dh.android.protocol.dssprotocol;

import org.xml.sax.Attributes;

/**
 * SAX events of a response body, as CFLContentHandler passes them on.
 */
public interface IXMLContentListener {
	public void onStartDocument();

	public void onEndDocument();

	public void onStartElement(String namespaceURI, String qName, String tagName, Attributes atts);

	public void onEndElement(String namespaceURI, String qName, String tagName);

	public void onCharacters(char[] ch, int start, int length);
}
