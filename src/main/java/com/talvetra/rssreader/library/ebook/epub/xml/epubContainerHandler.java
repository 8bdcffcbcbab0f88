package com.talvetra.rssreader.library.ebook.epub.xml;

import com.talvetra.rssreader.library.ebook.epub.epubDefine;
import com.talvetra.rssreader.library.ebook.epub.model.epubData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills mData.container from META-INF/container.xml. The rootfile element is
 * matched by lowercased local name; with several rootfiles the last one wins.
 */
public class epubContainerHandler extends DefaultHandler {

    private epubData mData;

    public epubContainerHandler(epubData data) {
        mData = data;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        String elementName = localName.toLowerCase();
        if (elementName.equals(epubDefine.KEY_ROOTFILE)) {
            mData.container.fullPath = attributes.getValue(epubDefine.KEY_FULLPATH);
            mData.container.mediaType = attributes.getValue(epubDefine.KEY_MEDIATYPE);
        }
    }

}
