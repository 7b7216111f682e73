/*
 * Collects the id attribute of each group element, with the tag matched case-insensitively, into a
 * list in document order. Duplicates are kept, and getGroupId returns the list itself.
 */
package dh.android.protocol.dssprotocol;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups of the user, one element each: &lt;group id="1"/&gt;.
 */
public class DHCFLGetUserGroupsResponse extends DHCFLResponseXMLParser {
	private List<Integer> m_lstGroupId = new ArrayList<Integer>();

	public List<Integer> getGroupId() {
		return m_lstGroupId;
	}

	@Override
	public void onStartElement(String namespaceURI, String qName, String tagName, Attributes atts) {
		if ("group".equalsIgnoreCase(tagName)) {
			try {
				// A missing or non-numeric id throws NumberFormatException, and that group is
				// skipped.
				m_lstGroupId.add(Integer.valueOf(atts.getValue("id")));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
}
