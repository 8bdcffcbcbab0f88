/*
 * Parses a feed date with a weekday, a two-digit year and a numeric zone offset into epoch
 * milliseconds, reading day and month names in US English.
 */
package com.talvetra.rssreader.library.utilities.datestrategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// "EEE, dd MMM yy HH:mm:ss Z"
public class FeedDateTimeStrategy10 implements IFeedDateTimeStrategy {

	@Override
	public long parse(String data) {
		// Starts as the current time, so this is what is returned when a ParseException is
		// swallowed.
		Date out = new Date();
		
		SimpleDateFormat adf = null;
		try {
			adf = new SimpleDateFormat(getRegularExpression(), Locale.US);
		    out = adf.parse(data);
		} catch (ParseException e) {/*Nothing to do*/}
		
		return out.getTime();
	}

	@Override
	public String getRegularExpression() {
		return DATE_REGULAR_EXPRESSION_10;
	}

}
