package dh.android.protocol.dssprotocol;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Passes SAX events to an IXMLContentListener. Without namespace processing parsers differ in
 * which argument holds a name, so each element name is passed as both local and qualified name,
 * and each attribute answers its name to getLocalName and getQName alike.
 */
public class CFLContentHandler extends DefaultHandler {
	private IXMLContentListener m_listener = null;

	public void setXMLConternListener(IXMLContentListener listener) {
		m_listener = listener;
	}

	@Override
	public void startDocument() {
		m_listener.onStartDocument();
	}

	@Override
	public void endDocument() {
		m_listener.onEndDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String strName = name(localName, qName);
		AttributesImpl attributes = new AttributesImpl();
		for (int i = 0; i < atts.getLength(); i++) {
			String strAttrName = name(atts.getLocalName(i), atts.getQName(i));
			attributes.addAttribute(uri, strAttrName, strAttrName, atts.getType(i), atts.getValue(i));
		}
		m_listener.onStartElement(uri, strName, strName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String strName = name(localName, qName);
		m_listener.onEndElement(uri, strName, strName);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		m_listener.onCharacters(ch, start, length);
	}

	private static String name(String strLocalName, String strQName) {
		return (strLocalName == null || strLocalName.length() == 0) ? strQName : strLocalName;
	}
}
