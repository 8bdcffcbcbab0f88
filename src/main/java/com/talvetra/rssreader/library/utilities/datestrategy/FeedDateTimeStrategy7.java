/*
 * Parses a day, English month abbreviation, two-digit year, hours and minutes without seconds, and
 * a zone name into epoch milliseconds; if parsing fails the current time is returned.
 */
package com.talvetra.rssreader.library.utilities.datestrategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// "dd MMM yy HH:mm zzz"
public class FeedDateTimeStrategy7 implements IFeedDateTimeStrategy {

	@Override
	public long parse(String data) {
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
		return DATE_REGULAR_EXPRESSION_7;
	}

}
