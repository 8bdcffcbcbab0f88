/*
 * Parses a day, English month abbreviation, four-digit year, time and zone name into epoch
 * milliseconds, falling back to the current time when parsing fails.
 */
package com.talvetra.rssreader.library.utilities.datestrategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FeedDateTimeStrategy11 implements IFeedDateTimeStrategy {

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
		return DATE_REGULAR_EXPRESSION_11;
	}

}
