/*
 * Parses a weekday-prefixed date with English month names and no zone, interpreted in the default
 * time zone, into epoch milliseconds; a ParseException leaves the current time as the result.
 */
package com.talvetra.rssreader.library.utilities.datestrategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FeedDateTimeStrategy6 implements IFeedDateTimeStrategy {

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
		return DATE_REGULAR_EXPRESSION_6;
	}

}
