/*
 * Fills mData.content from a package document as a SAX parser calls back into it. Boolean flags
 * set in startElement and cleared in endElement record which section (metadata, manifest, spine,
 * guide, tour) is open, and only children met inside the matching section are stored. Text for
 * title, creator, subject, description and publisher builds up in one shared buffer: startElement
 * empties it, characters appends to it, and endElement copies it into metaData. Attributes of
 * item, itemref, reference and site become model entries, and spine and tour also take attributes
 * from their own start tags. startDocument must run first because it creates the buffer.
 */
package com.talvetra.rssreader.library.ebook.epub.xml;

import com.talvetra.rssreader.library.ebook.epub.epubDefine;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentGuideItem;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentGuideType;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentManifestItem;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentSpineItem;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentTourItem;
import com.talvetra.rssreader.library.ebook.epub.model.epubData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class epubContentHandler extends DefaultHandler {

    /**
     * Holds the text of the current metadata element; it is only emptied when one of the five
     * metadata elements starts, so everything appended since then, including text of nested
     * children, ends up in the stored value.
     */
    private StringBuilder buffer;
    /**
     * Each section flag is true from its start tag to its end tag and decides whether child
     * elements such as item or itemref are recorded.
     */
    private boolean inMetaData = false;
    private boolean inManifest = false;
    private boolean inSpine = false;
    private boolean inGuide = false;
    private boolean inTour = false;
    /**
     * Model written in place; its content sub-objects are dereferenced directly, so they must
     * exist before parsing starts.
     */
    private epubData mData;

    public epubContentHandler(epubData data) {
        mData = data;
    }

    public void startDocument() throws SAXException {
        super.startDocument();
        // Created per document so characters always has a target.
        buffer = new StringBuilder();
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Names are compared after lowercasing the local name, so a match needs an epubDefine
        // constant in lowercase, and a prefix such as dc: plays no part as long as the parser
        // reports local names.
        String elementName = localName.toLowerCase();
        if (elementName.equals(epubDefine.KEY_METADATA)) {
            inMetaData = false;
        } else if (elementName.equals(epubDefine.KEY_MANIFEST)) {
            inManifest = false;
        } else if (elementName.equals(epubDefine.KEY_SPINE)) {
            inSpine = false;
        } else if (elementName.equals(epubDefine.KEY_GUIDE)) {
            inGuide = false;
        } else if (elementName.equals(epubDefine.KEY_TOUR)) {
            inTour = false;
        } else if (elementName.equals(epubDefine.KEY_TITLE)) {
            if (inMetaData) {
                // The stored text is not trimmed, so "<title> My Book </title>" yields " My Book "
                // with its spaces.
                mData.content.metaData.title = buffer.toString();
            }
        } else if (elementName.equals(epubDefine.KEY_CREATOR)) {
            if (inMetaData) {
                mData.content.metaData.creator = buffer.toString();
            }
        } else if (elementName.equals(epubDefine.KEY_SUBJECT)) {
            if (inMetaData) {
                mData.content.metaData.subject = buffer.toString();
            }
        } else if (elementName.equals(epubDefine.KEY_DESCRIPTION)) {
            if (inMetaData) {
                mData.content.metaData.description = buffer.toString();
            }
        } else if (elementName.equals(epubDefine.KEY_PUBLISHER)) {
            if (inMetaData) {
                mData.content.metaData.publisher = buffer.toString();
            }
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        String elementName = localName.toLowerCase();
        if (elementName.equals(epubDefine.KEY_METADATA)) {
            inMetaData = true;
        } else if (elementName.equals(epubDefine.KEY_MANIFEST)) {
            inManifest = true;
        } else if (elementName.equals(epubDefine.KEY_SPINE)) {
            inSpine = true;
            // getValue returns null when the attribute is absent, so toc stays null for a spine
            // without one.
            mData.content.spine.toc = attributes.getValue(epubDefine.KEY_TOC);
        } else if (elementName.equals(epubDefine.KEY_GUIDE)) {
            inGuide = true;
        } else if (elementName.equals(epubDefine.KEY_TOUR)) {
            inTour = true;
            mData.content.tour.id = attributes.getValue(epubDefine.KEY_ID);
            mData.content.tour.title = attributes.getValue(epubDefine.KEY_TITLE);
        } else if (elementName.equals(epubDefine.KEY_TITLE)) {
            // Emptying here keeps earlier text, such as whitespace between tags, out of this
            // element's value.
            buffer.setLength(0);
        } else if (elementName.equals(epubDefine.KEY_CREATOR)) {
            buffer.setLength(0);
        } else if (elementName.equals(epubDefine.KEY_SUBJECT)) {
            buffer.setLength(0);
        } else if (elementName.equals(epubDefine.KEY_DESCRIPTION)) {
            buffer.setLength(0);
        } else if (elementName.equals(epubDefine.KEY_PUBLISHER)) {
            buffer.setLength(0);
        } else if (elementName.equals(epubDefine.KEY_ITEM)) {
            if (inManifest) {
                epubContentManifestItem item = new epubContentManifestItem();
                item.id = attributes.getValue(epubDefine.KEY_ID);
                item.href = attributes.getValue(epubDefine.KEY_HREF);
                item.mediaType = attributes.getValue(epubDefine.KEY_MEDIATYPE);
                // Entries are keyed by the id attribute, which may be null when the attribute is
                // missing.
                mData.content.manifest.items.put(item.id, item);
            }
        } else if (elementName.equals(epubDefine.KEY_ITEMREF)) {
            if (inSpine) {
                epubContentSpineItem item = new epubContentSpineItem();
                // The entry is added before its fields are filled, so the list keeps document
                // order whatever follows.
                mData.content.spine.items.add(item);
                item.idref = attributes.getValue(epubDefine.KEY_IDREF);
                // linear becomes true only when the attribute equals KEY_YES ignoring case; a
                // missing or different value leaves the default from epubContentSpineItem.
                if (attributes.getValue(epubDefine.KEY_LINEAR) != null && attributes.getValue(epubDefine.KEY_LINEAR).equalsIgnoreCase(epubDefine.KEY_YES)) {
                    item.linear = true;
                }
            }
        } else if (elementName.equals(epubDefine.KEY_REFERENCE)) {
            if (inGuide) {
                epubContentGuideItem item = new epubContentGuideItem();
                mData.content.guide.items.add(item);
                // The raw type string is mapped to an epubContentGuideType by getType.
                item.type = epubContentGuideType.getType(attributes.getValue(epubDefine.KEY_TYPE));
                item.title = attributes.getValue(epubDefine.KEY_TITLE);
                item.href = attributes.getValue(epubDefine.KEY_HREF);
            }
        } else if (elementName.equals(epubDefine.KEY_SITE)) {
            if (inTour) {
                epubContentTourItem item = new epubContentTourItem();
                mData.content.tour.items.add(item);
                item.title = attributes.getValue(epubDefine.KEY_TITLE);
                item.href = attributes.getValue(epubDefine.KEY_HREF);
            }
        }
    }

    public void characters(char ch[], int start, int length)
            throws SAXException {
        // A parser may deliver one run of text in several calls, which is why chunks are appended
        // rather than assigned.
        buffer.append(ch, start, length);
    }

}
