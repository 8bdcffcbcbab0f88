/*
 * Pairs a term's text with how many times it was counted.
 */
package com.talvetra.rssreader.library.content_extractor;

public class TermFrequency
{
	public StringBuffer term;
	public int frequency;
}
