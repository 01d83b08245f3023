/*
 * Parses an XML string and flattens it into a Map. The root element's attributes become top-level
 * entries. Each direct child element becomes a Map of its own attributes, and these maps are
 * grouped by element name. Text content, and elements nested below the first level, are not read.
 * For example, two <odrArr> children give "odrArrList" with two maps in document order.
 */
package com.elrazo.http.connector.xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLConvertor
{
	/**
	 * The root's attributes as entries; each child element as a Map of its attributes,
	 * in a List under the child's name + "List".
	 */
	public static Map xml2Map(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Map map = attributes(root);
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Children with the same name share one List, so one <odrArr> still gives a List
				// of size 1.
				String key = child.getNodeName() + "List";
				if (!map.containsKey(key)) {
					map.put(key, new ArrayList());
				}
				((List) map.get(key)).add(attributes((Element) child));
			}
		}
		return map;
	}

	private static Map attributes(Element element) {
		Map map = new HashMap();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return map;
	}
}
