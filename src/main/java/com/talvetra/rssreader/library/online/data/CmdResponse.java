package com.talvetra.rssreader.library.online.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CmdResponse {
	File mResponseFile = null;
	String mResponseStr = "";
	private String mVersion = "";
	private String mType = "";
	private String mMessage = "";
	private String mResult = "";

	private OnParseResult mParseResultHandler = null;

	/**
	 * parse online command response XML format string
	 * 
	 * @param response
	 *            the response data
	 * @param parseResultHandler
	 *            handler for the result node
	 */
	public CmdResponse( String response, OnParseResult parseResultHandler ) {
		mResponseStr = response;
		mParseResultHandler = parseResultHandler;
	}

	/**
	 * Get the 'first' or only tag element from the element parent
	 * 
	 * @param parent
	 *            parent element
	 * @param tag
	 *            the tag element want to search
	 * @return element if found otherwise null
	 */
	private Element getElementbyTag( Element parent, String tag ) {
		Element ret = null;
		Element target = null;
		NodeList nodes = parent.getElementsByTagName( tag );
		target = (Element) nodes.item( 0 );

		if ( target != null ) {
			ret = target;
		}
		return ret;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getResult() {
		return mResult;
	}

	public String getType() {
		return mType;
	}

	public String getVersion() {
		return mVersion;
	}

	/**
	 * Do parsing online command response data
	 * 
	 * @return true if parsing successfully otherwise false
	 */
	public boolean parse() {
		boolean ret = true;
		try {
			// parsing XML nodes
			InputStream is = new ByteArrayInputStream( mResponseStr.getBytes( "UTF-8" ) );
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities
			try {
				factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			} catch ( ParserConfigurationException e ) {
				// the platform parser does not support these features
			}
			Document doc = factory.newDocumentBuilder().parse( is );
			Element docRoot = null;
			Element responseRoot = null;
			// It's a very simple xml format, we do not strict check it
			// search response root first
			if ( doc != null ) {
				responseRoot = (Element) doc.getElementsByTagName( "response" ).item( 0 );
			}
			docRoot = responseRoot;
			// start to parsing
			if ( docRoot != null ) {
				// get version
				mVersion = docRoot.getAttribute( "version" );

				// get type ( info, warn, error )
				Element target = getElementbyTag( docRoot, "type" );
				if ( target != null && target.getFirstChild() != null ) {
					mType = target.getFirstChild().getNodeValue();
				}
				// get message we want shown in user interface
				target = getElementbyTag( docRoot, "message" );
				if ( target != null && target.getFirstChild() != null ) {
					mMessage = target.getFirstChild().getNodeValue();
				}
				// get result text
				target = getElementbyTag( docRoot, "result" );
				if ( target != null ) {
					mResult = target.getTextContent();
				}
				// pass the result node to the handler
				if ( mParseResultHandler != null ) {
					target = getElementbyTag( docRoot, "result" );
					mParseResultHandler.parseResult( target );
				}

			} else {
				ret = false;
			}
		} catch ( SAXException | IOException | ParserConfigurationException | FactoryConfigurationError e ) {
			ret = false;

		}
		return ret;
	}

	/**
	 * set handler is used to deal with any of RESULT nodes
	 * 
	 * @param handler
	 */
	public void setOnParseResult( OnParseResult handler ) {
		mParseResultHandler = handler;
	}

	public interface OnParseResult {
		/**
		 * This parseResult will be called when system finds <result> tag node,
		 * the sub nodes of result node are passed back , you can parse it or
		 * copy somewhere then return
		 * 
		 * @param root
		 *            result node
		 */
		void parseResult( Element root );
	}
}
