/*
 * Parses a dash-separated date with a time but no zone, read in the default time zone, into epoch
 * milliseconds; a ParseException leaves the current time as the result.
 */
package com.talvetra.rssreader.library.utilities.datestrategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedDateTimeStrategy4 implements IFeedDateTimeStrategy {

	@Override
	public long parse(String data) {
		Date out = new Date();
		
		SimpleDateFormat adf = null;
		try {
			adf = new SimpleDateFormat(getRegularExpression());
		    out = adf.parse(data);
		} catch (ParseException e) {/*Nothing to do*/}
		
		return out.getTime();
	}

	@Override
	public String getRegularExpression() {
		return DATE_REGULAR_EXPRESSION_4;
	}

}
