package com.talvetra.rssreader.library.ebook.epub.xml;

import com.talvetra.rssreader.library.ebook.epub.model.epubContentGuideItem;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentGuideType;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentManifestItem;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentSpineItem;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentTourItem;
import com.talvetra.rssreader.library.ebook.epub.model.epubData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills mData.content from a package document. The in* flags record which section
 * is open. Elements are matched by lowercased local name, so letter case does not matter.
 */
public class epubContentHandler extends DefaultHandler {

    private StringBuilder buffer;
    private boolean inMetaData = false;
    private boolean inManifest = false;
    private boolean inSpine = false;
    private boolean inGuide = false;
    private boolean inTour = false;
    private epubData mData;

    public epubContentHandler(epubData data) {
        mData = data;
    }

    public void startDocument() throws SAXException {
        super.startDocument();
        // The buffer exists only from here on, so a parser must call startDocument before any
        // other callback.
        buffer = new StringBuilder();
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        String elementName = localName.toLowerCase();
        if (elementName.equals("metadata")) {
            inMetaData = false;
        } else if (elementName.equals("manifest")) {
            inManifest = false;
        } else if (elementName.equals("spine")) {
            inSpine = false;
        } else if (elementName.equals("guide")) {
            inGuide = false;
        } else if (elementName.equals("tour")) {
            inTour = false;
        } else if (elementName.equals("title")) {
            // A title outside metadata is ignored. Each assignment overwrites, so with repeated
            // elements the last one wins.
            if (inMetaData) {
                mData.content.metaData.title = buffer.toString();
            }
        } else if (elementName.equals("creator")) {
            if (inMetaData) {
                mData.content.metaData.creator = buffer.toString();
            }
        } else if (elementName.equals("subject")) {
            if (inMetaData) {
                mData.content.metaData.subject = buffer.toString();
            }
        } else if (elementName.equals("description")) {
            if (inMetaData) {
                mData.content.metaData.description = buffer.toString();
            }
        } else if (elementName.equals("publisher")) {
            if (inMetaData) {
                mData.content.metaData.publisher = buffer.toString();
            }
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        String elementName = localName.toLowerCase();
        if (elementName.equals("metadata")) {
            inMetaData = true;
        } else if (elementName.equals("manifest")) {
            inManifest = true;
        } else if (elementName.equals("spine")) {
            inSpine = true;
            // This is null when the spine has no toc attribute.
            mData.content.spine.toc = attributes.getValue("toc");
        } else if (elementName.equals("guide")) {
            inGuide = true;
        } else if (elementName.equals("tour")) {
            inTour = true;
            mData.content.tour.id = attributes.getValue("id");
            mData.content.tour.title = attributes.getValue("title");
        } else if (elementName.equals("title")) {
            buffer.setLength(0);
        } else if (elementName.equals("creator")) {
            buffer.setLength(0);
        } else if (elementName.equals("subject")) {
            buffer.setLength(0);
        } else if (elementName.equals("description")) {
            buffer.setLength(0);
        } else if (elementName.equals("publisher")) {
            buffer.setLength(0);
        } else if (elementName.equals("item")) {
            if (inManifest) {
                epubContentManifestItem item = new epubContentManifestItem();
                item.id = attributes.getValue("id");
                item.href = attributes.getValue("href");
                item.mediaType = attributes.getValue("media-type");
                // Items are keyed by id, so a later item with the same id replaces the earlier
                // one.
                mData.content.manifest.items.put(item.id, item);
            }
        } else if (elementName.equals("itemref")) {
            if (inSpine) {
                epubContentSpineItem item = new epubContentSpineItem();
                // The item is added before its fields are set. The list holds the same object, so
                // the later assignments still show.
                mData.content.spine.items.add(item);
                item.idref = attributes.getValue("idref");
                // Only "yes", in any letter case, sets linear. A missing or different value leaves
                // the field as it was.
                if (attributes.getValue("linear") != null && attributes.getValue("linear").equalsIgnoreCase("yes")) {
                    item.linear = true;
                }
            }
        } else if (elementName.equals("reference")) {
            if (inGuide) {
                epubContentGuideItem item = new epubContentGuideItem();
                mData.content.guide.items.add(item);
                item.type = epubContentGuideType.getType(attributes.getValue("type"));
                item.title = attributes.getValue("title");
                item.href = attributes.getValue("href");
            }
        } else if (elementName.equals("site")) {
            if (inTour) {
                epubContentTourItem item = new epubContentTourItem();
                mData.content.tour.items.add(item);
                item.title = attributes.getValue("title");
                item.href = attributes.getValue("href");
            }
        }
    }

    public void characters(char ch[], int start, int length)
            throws SAXException {
        // Text is appended everywhere. Only the span from a buffer clear in startElement to the
        // matching end tag is read, so text of nested children is included too.
        buffer.append(ch, start, length);
    }

}
