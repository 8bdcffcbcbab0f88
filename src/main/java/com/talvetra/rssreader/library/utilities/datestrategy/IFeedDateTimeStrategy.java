/*
 * Declares the contract each strategy class implements: it exposes one of the patterns below and
 * parses a feed date string with it into epoch milliseconds.
 */
package com.talvetra.rssreader.library.utilities.datestrategy;

public interface IFeedDateTimeStrategy {
	
	/**
	 * These are SimpleDateFormat patterns, not regular expressions; 'z' reads a zone name or GMT
	 * offset, while 'Z' reads a numeric offset such as +0100.
	 */
	public static final String DATE_REGULAR_EXPRESSION_1 = "yyyy-MM-dd'T'HH:mm:ssz";
	public static final String DATE_REGULAR_EXPRESSION_2 = "dd/MM/yyyy'T'HH:mm:ssz";
	public static final String DATE_REGULAR_EXPRESSION_3 = "dd/MM/yyyy";
	public static final String DATE_REGULAR_EXPRESSION_4 = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_REGULAR_EXPRESSION_5 = "yyyy-MM-dd HH:mm:ss zzz";
	public static final String DATE_REGULAR_EXPRESSION_6 = "EEE, dd MMM yyyy HH:mm:ss";
	public static final String DATE_REGULAR_EXPRESSION_7 = "dd MMM yy HH:mm zzz";
	public static final String DATE_REGULAR_EXPRESSION_8 = "EEE, dd MMM yyyy HH:mm:ss zzz";
	public static final String DATE_REGULAR_EXPRESSION_9 = "EEE, dd MMM yyyy HH:mm:ss Z";
	public static final String DATE_REGULAR_EXPRESSION_10 = "EEE, dd MMM yy HH:mm:ss Z";
	public static final String DATE_REGULAR_EXPRESSION_11 = "dd MMM yyyy HH:mm:ss zzz";
	
	/**
	 * The shown implementations return the current time when the text does not match their
	 * pattern.
	 */
	public long parse(String data);
	
	public String getRegularExpression();
	
}
