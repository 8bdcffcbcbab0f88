package com.talvetra.rssreader.library.utilities.datestrategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedDateTimeStrategy1 implements IFeedDateTimeStrategy {

	@Override
	public long parse(String data) {
		// Starts as the current time, and a ParseException leaves it unchanged, so unparseable
		// input yields now.
		Date out = new Date();
		
		SimpleDateFormat adf = null;
		String rep;
		try {
	        adf = new SimpleDateFormat(getRegularExpression());
	        // a trailing 'Z' (UTC, as Atom feeds write it) is the offset +00:00
	        if(data.endsWith("Z"))
	        	data = data.substring(0, data.length() - 1) + "+00:00";
	        // '+' is tried first because '-' also separates the date fields.
	        int pos = data.lastIndexOf('+');
	        if(pos == -1)
	        	pos = data.lastIndexOf("-");
	        
	        // prefix the zone offset with "GMT" so the 'z' pattern accepts it
	        rep = data.substring(pos);
	        data = data.replace(rep, "GMT"+rep);
		
	        out = adf.parse(data);
		} catch (ParseException ex) {/*Nothing to do*/}
		
		return out.getTime();
	}

	@Override
	public String getRegularExpression() {
		return DATE_REGULAR_EXPRESSION_1;
	}

}
