/*
 * A SAX handler that turns an XML ROM list into RomInfo objects. startDocument creates the list,
 * each Rom start tag begins a new RomInfo, and each Rom end tag adds it to the list. For the known
 * field elements, the start tag clears a text buffer, characters appends to it, and the end tag
 * writes the trimmed text into the matching setter. getListRomInfo relies on the list from
 * startDocument, so it belongs after parsing.
 */
package com.quatania.updatetool.common.romdown;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SaxXML.java
 * 类描述: Rom列表XML解析
 */
public class SaxXML extends DefaultHandler {
	/**
	 * Created anew in startDocument, so each parse starts with an empty list.
	 */
	private List<RomInfo> romInfos;
	/**
	 * The Rom element now open; field end tags write into it.
	 */
	private RomInfo romInfo;

	/*以下用于解析xml*/
	private final String Rom = "Rom";
	private final String logoPath = "logoPath";
	private final String title = "title";
	private final String star = "star";
	private final String version = "version";
	private final String fileSize = "fileSize";
	private final String downCount = "downCount";
	private final String time = "time";
	private final String introduction = "introduction";
	private final String downpath = "downPath";
	private final String author = "author";

	/**
	 * Characters may arrive in several chunks per element, so text is accumulated here and read
	 * only at the end tag.
	 */
	private StringBuffer buf = new StringBuffer();

	public SaxXML() {
	}

	/**
	 * 返回RomList
	 * 
	 * @return
	 */
	public RomInfo[] getListRomInfo() {
		return romInfos.toArray(new RomInfo[romInfos.size()]);
	}

	public void startDocument() throws SAXException {
		romInfos = new ArrayList<RomInfo>();
	}

	public void endDocument() throws SAXException {

	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Elements not listed leave the buffer alone, so their text is appended to whatever it
		// already holds.
		if (localName.equals(Rom)) {
			romInfo = new RomInfo();
		} else if (localName.equals(logoPath)) {
			buf = new StringBuffer();
		} else if (localName.equals(title)) {
			buf = new StringBuffer();
		} else if (localName.equals(star)) {
			buf = new StringBuffer();
		} else if (localName.equals(version)) {
			buf = new StringBuffer();
		} else if (localName.equals(fileSize)) {
			buf = new StringBuffer();
		} else if (localName.equals(downCount)) {
			buf = new StringBuffer();
		} else if (localName.equals(time)) {
			buf = new StringBuffer();
		} else if (localName.equals(introduction)) {
			buf = new StringBuffer();
		} else if (localName.equals(downpath)) {
			buf = new StringBuffer();
		} else if (localName.equals(author)) {
			buf = new StringBuffer();
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals(Rom)) {
			// Added at the end tag so the list only gets the object once all its fields are set.
			romInfos.add(romInfo);
		} else if (localName.equals(logoPath)) {
			romInfo.setLogoPath(buf.toString().trim());
		} else if (localName.equals(title)) {
			romInfo.setTitle(buf.toString().trim());
		} else if (localName.equals(star)) {
			// Parsed as an integer and widened to float, e.g. "4" becomes 4.0f; text such as "4.5"
			// throws NumberFormatException.
			romInfo.setStar(Integer.parseInt(buf.toString().trim()));
		} else if (localName.equals(version)) {
			romInfo.setVersion(buf.toString().trim());
		} else if (localName.equals(fileSize)) {
			romInfo.setFileSize(buf.toString().trim());
		} else if (localName.equals(downCount)) {
			romInfo.setDownCount(Integer.parseInt(buf.toString().trim()));
		} else if (localName.equals(time)) {
			// The time element goes to setDate, which cuts the value at its first space.
			romInfo.setDate(buf.toString().trim());
		} else if (localName.equals(introduction)) {
			romInfo.setIntroduction(buf.toString().trim());
		} else if (localName.equals(downpath)) {
			romInfo.setDownpath(buf.toString().trim());
		} else if (localName.equals(author)) {
			romInfo.setAuthor(buf.toString().trim());
		}
	}

	/**
	 * May be called more than once for one element; each call appends to the current buffer.
	 */
	public void characters(char[] ch, int start, int length) {
		buf.append(ch, start, length);
	}
}
