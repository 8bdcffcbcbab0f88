/*
 * Holds a text span's start and end positions with its content.
 */
package com.talvetra.rssreader.library.content_extractor;

class ContentPosStruct
{
	public ContentPosStruct()
	{
		
	}
	int iPosStart;
	int iPosEnd;
	StringBuffer sbContent;
}
