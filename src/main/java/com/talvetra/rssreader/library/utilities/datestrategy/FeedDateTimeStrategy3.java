/*
 * Parses a slash-separated day/month/year date with no time into epoch milliseconds at midnight in
 * the default time zone; on a ParseException it prints the stack trace and returns the current
 * time.
 */
package com.talvetra.rssreader.library.utilities.datestrategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedDateTimeStrategy3 implements IFeedDateTimeStrategy {

	@Override
	public long parse(String data) {
		Date out = new Date();
		
		SimpleDateFormat adf = null;
		try {
			adf = new SimpleDateFormat(getRegularExpression());
		    out = adf.parse(data);
		} catch (ParseException e) {e.printStackTrace();}
		
		return out.getTime();
	}

	@Override
	public String getRegularExpression() {
		return DATE_REGULAR_EXPRESSION_3;
	}

}
