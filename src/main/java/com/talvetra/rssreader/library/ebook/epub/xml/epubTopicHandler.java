/*
 * Builds mData.topic from a navigation document: head meta entries, document title and author,
 * nested navPoints into navMap and pageTargets into pageList. A navPoint start pushes the current
 * id, text, src and playOrder onto navPointStack and resets them; its end turns the current values
 * into a new navMap entry and pops the outer ones back. Entries are therefore added when their end
 * tag arrives, so children precede parents: a navPoint a containing b gives navMap [b, a]. Text
 * inside a text element is routed by whichever of docTitle, docAuthor or navLabel is open, and src
 * comes from content elements.
 */
package com.talvetra.rssreader.library.ebook.epub.xml;

import com.talvetra.rssreader.library.ebook.epub.epubDefine;
import com.talvetra.rssreader.library.ebook.epub.model.epubData;
import com.talvetra.rssreader.library.ebook.epub.model.epubNavPoint;
import com.talvetra.rssreader.library.ebook.epub.model.epubPageTarget;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills mData.topic from a navigation document. The id, text, src and playOrder
 * fields hold the values of the innermost open navPoint, or of the pageTarget opened most recently.
 */
public class epubTopicHandler extends DefaultHandler {

    /**
     * Created in startDocument, emptied at each text start and filled by characters.
     */
    private StringBuilder buffer;
    /**
     * Flags are set by a start tag and cleared by the matching end tag, except inNavPoint, which
     * stays true while any navPoint is open.
     */
    private boolean inHead = false;
    private boolean inDocTitle = false;
    private boolean inDocAuthor = false;
    private boolean inNavMap = false;
    private boolean inNavPoint = false;
    private boolean inNavLabel = false;
    private boolean inPageList = false;
    private boolean inPageTarget = false;
    // for navPoint
    private String id;
    /**
     * -1 when the attribute is missing or not an integer; starts at 0 before any navPoint.
     */
    private int playOrder;
    private String text;
    private String src;
    // for pageList
    private String type;
    /**
     * Set from each pageTarget start tag and read when that pageTarget ends.
     */
    private String value;

    private epubData mData;
    /**
     * One saved outer state per open navPoint, pushed at its start and popped at its end, so
     * nesting depth equals the stack size.
     */
    private final Deque<epubNavPoint> navPointStack = new ArrayDeque<epubNavPoint>();

    public epubTopicHandler(epubData data) {
        mData = data;
    }

    /**
     * Integer.parseInt throws for null, non-digits, surrounding spaces and values beyond int
     * range, and each case becomes -1: "12" gives 12, " 12" and "abc" give -1.
     */
    private int myParseInt(String value) {
        int iValue = -1;
        try {
            iValue = Integer.parseInt(value);
        } catch (Exception ex) {

        }
        return iValue;
    }

    public void startDocument() throws SAXException {
        super.startDocument();
        buffer = new StringBuilder();
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        String elementName = localName.toLowerCase();
        if (elementName.equals(epubDefine.KEY_HEAD)) {
            inHead = false;
        } else if (elementName.equals(epubDefine.KEY_DOCTITLE)) {
            inDocTitle = false;
        } else if (elementName.equals(epubDefine.KEY_DOCAUTHOR)) {
            inDocAuthor = false;
        } else if (elementName.equals(epubDefine.KEY_NAVMAP)) {
            inNavMap = false;
        } else if (elementName.equals(epubDefine.KEY_NAVPOINT)) {
            inNavPoint = false;
            // The entry gets the values of the navPoint now closing, set at its start and changed
            // by its label and content children.
            epubNavPoint item = new epubNavPoint();
            item.id = id;
            item.labelText = text;
            item.contentSrc = src;
            item.playOrder = playOrder;
            mData.topic.navMap.add(item);
            // Restores the state saved when this navPoint started; for a top-level navPoint that
            // is whatever was current before it, initially null ids and a playOrder of 0.
            epubNavPoint outer = navPointStack.pop();
            id = outer.id;
            text = outer.labelText;
            src = outer.contentSrc;
            playOrder = outer.playOrder;
            // After the pop, the stack still holds an entry only if an enclosing navPoint is open,
            // so nested content elements keep being accepted.
            inNavPoint = !navPointStack.isEmpty();
        } else if (elementName.equals(epubDefine.KEY_NAVLABEL)) {
            inNavLabel = false;
        } else if (elementName.equals(epubDefine.KEY_TEXT)) {
            // Title wins over author and author over label when more than one flag is set.
            if (inDocTitle) {
                mData.topic.docTitle = buffer.toString();
            } else if (inDocAuthor) {
                mData.topic.docAuthor = buffer.toString();
            } else if (inNavLabel) {
                text = buffer.toString();
            } else if (inPageTarget) {
            }
        } else if (elementName.equals(epubDefine.KEY_PAGELIST)) {
            inPageList = false;
        } else if (elementName.equals(epubDefine.KEY_PAGETARGET)) {
            inPageTarget = false;
            // type, id and value come from this pageTarget's start tag; text and src hold whatever
            // the shared fields contain when it closes.
            epubPageTarget item = new epubPageTarget();
            item.type = type;
            item.id = id;
            item.value = value;
            item.text = text;
            item.src = src;
            mData.topic.pageList.add(item);
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        String elementName = localName.toLowerCase();
        if (elementName.equals(epubDefine.KEY_HEAD)) {
            inHead = true;
        } else if (elementName.equals(epubDefine.KEY_DOCTITLE)) {
            inDocTitle = true;
        } else if (elementName.equals(epubDefine.KEY_DOCAUTHOR)) {
            inDocAuthor = true;
        } else if (elementName.equals(epubDefine.KEY_NAVMAP)) {
            inNavMap = true;
        } else if (elementName.equals(epubDefine.KEY_NAVPOINT)) {
            // Saving the current values first keeps a parent's id, label, src and playOrder intact
            // while a child navPoint overwrites them.
            epubNavPoint outer = new epubNavPoint();
            outer.id = id;
            outer.labelText = text;
            outer.contentSrc = src;
            outer.playOrder = playOrder;
            navPointStack.push(outer);
            inNavPoint = true;
            id = attributes.getValue(epubDefine.KEY_ID);
            playOrder = myParseInt(attributes.getValue("playOrder"));
            // Empty strings rather than null, so a navPoint without label or content stores "".
            text = "";
            src = "";
        } else if (elementName.equals(epubDefine.KEY_NAVLABEL)) {
            inNavLabel = true;
        } else if (elementName.equals(epubDefine.KEY_META)) {
            if (inHead) {
                String name = attributes.getValue(epubDefine.KEY_NAME);
                String content = attributes.getValue(epubDefine.KEY_CONTENT);
                if (name != null && content != null) {
                    // Only the name is lowercased; numeric values go through myParseInt, so
                    // content "2" gives 2 and "x" gives -1.
                    name = name.toLowerCase();
                    try {
                        if (name.equals(epubDefine.KEY_UID)) {
                            mData.topic.head.uid = content;
                        } else if (name.equals(epubDefine.KEY_DEPTH)) {
                            mData.topic.head.depth = myParseInt(content);
                        } else if (name.equals(epubDefine.KET_TOTALPAGECOUNT)) {
                            mData.topic.head.totalPageCount = myParseInt(content);
                        } else if (name.equals(epubDefine.KEY_MAXPAGENUMBER)) {
                            mData.topic.head.maxPageNumber = myParseInt(content);
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        } else if (elementName.equals(epubDefine.KEY_TEXT)) {
            buffer.setLength(0);    // clear the buffer, before accumulating on it in the characters(...) below
        } else if (elementName.equals(epubDefine.KEY_CONTENT)) {
            if (inNavPoint || inPageTarget) {
                // The src belongs to the innermost open navPoint, because a nested navPoint reset
                // src at its start.
                src = attributes.getValue(epubDefine.KEY_SRC);
            }
        } else if (elementName.equals(epubDefine.KEY_PAGELIST)) {
            inPageList = true;
        } else if (elementName.equals(epubDefine.KEY_PAGETARGET)) {
            inPageTarget = true;
            // Text and src are not reset here, so they keep earlier values until a text or content
            // element inside this pageTarget replaces them.
            type = attributes.getValue(epubDefine.KEY_TYPE);
            id = attributes.getValue(epubDefine.KEY_ID);
            this.value = attributes.getValue(epubDefine.KEY_VALUE);
            playOrder = myParseInt(attributes.getValue("playOrder"));
        }
    }

    public void characters(char ch[], int start, int length)
            throws SAXException {
        // Appended because a parser may split one text run across several calls.
        buffer.append(ch, start, length);
    }

}
