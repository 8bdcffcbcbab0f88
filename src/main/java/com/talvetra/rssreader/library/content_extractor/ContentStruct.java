/*
 * Holds one content piece's index, start and end positions, text and length, plus five boolean
 * flags that the constructor sets false.
 */
package com.talvetra.rssreader.library.content_extractor;

class ContentStruct
{
	public ContentStruct()
	{
		bIsNearSpecificTag = false;
		bIsContainerTagBefore = false;
		bIsContainerTagAfter = false;
		bIsBetweenLiTags = false;
		bIsBetweenHTags = false;
	}
	int iIndex;
	int iPosStart;
	int iPosEnd;
	StringBuffer sbContent;
	int iContent_length;
	boolean bIsNearSpecificTag;
	boolean bIsContainerTagBefore;
	boolean bIsContainerTagAfter;
	boolean bIsBetweenLiTags;
	boolean bIsBetweenHTags;
}
