package com.talvetra.rssreader.library.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Light SAX handler that keeps only the feed title: the first non-empty title outside image, item
 * and entry elements. Element names are matched case-insensitively by local name, as in RssHandler.
 * getTitle returns "" when the document has no such title.
 */
public class RssTitleHandler extends DefaultHandler {
	private final String KEY_TITLE = "title";
	private final String KEY_IMAGE = "image";
	private final String KEY_ITEM = "item";
	private final String KEY_ENTRY = "entry";

	private StringBuilder sb = new StringBuilder();
	private String mTitle = "";

	private boolean in_title = false;
	private boolean in_image = false;
	private boolean in_item = false;

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (in_title) {
			sb.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (in_title && localName.equalsIgnoreCase(KEY_TITLE)) {
			if (mTitle.length() == 0 && !in_image && !in_item) {
				mTitle = sb.toString().trim();
			}
			in_title = false;
		} else if (localName.equalsIgnoreCase(KEY_IMAGE)) {
			in_image = false;
		} else if (localName.equalsIgnoreCase(KEY_ITEM) || localName.equalsIgnoreCase(KEY_ENTRY)) {
			in_item = false;
		}
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (localName.equalsIgnoreCase(KEY_TITLE)) {
			sb.setLength(0);
			in_title = true;
		} else if (localName.equalsIgnoreCase(KEY_IMAGE)) {
			in_image = true;
		} else if (localName.equalsIgnoreCase(KEY_ITEM) || localName.equalsIgnoreCase(KEY_ENTRY)) {
			in_item = true;
		}
	}
}
