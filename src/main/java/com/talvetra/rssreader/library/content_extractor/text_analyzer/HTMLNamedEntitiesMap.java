package com.talvetra.rssreader.library.content_extractor.text_analyzer;

/**
 * Pairs an entity text such as "&amp;" with the single char that replaces it.
 */
class HTMLNamedEntitiesMap
{
	HTMLNamedEntitiesMap(String str_NE, char char_unicode)
	{
		NE = str_NE;
		uniChar = char_unicode;
	}
	
	String NE;
	char uniChar;
}
