/*
 * Turns a feed date string into seconds since the epoch. Each SimpleDateFormat serves only as a
 * strict matcher: the first one that parses the string picks the FeedDateTimeStrategy with the
 * same number, and that strategy does the real parse in milliseconds. A string that no format
 * matches is read as a plain number, and if that fails the current time is used.
 */
package com.talvetra.rssreader.library.utilities;

import com.talvetra.rssreader.library.utilities.datestrategy.FeedDateTimeStrategy1;
import com.talvetra.rssreader.library.utilities.datestrategy.FeedDateTimeStrategy10;
import com.talvetra.rssreader.library.utilities.datestrategy.FeedDateTimeStrategy11;
import com.talvetra.rssreader.library.utilities.datestrategy.FeedDateTimeStrategy2;
import com.talvetra.rssreader.library.utilities.datestrategy.FeedDateTimeStrategy3;
import com.talvetra.rssreader.library.utilities.datestrategy.FeedDateTimeStrategy4;
import com.talvetra.rssreader.library.utilities.datestrategy.FeedDateTimeStrategy5;
import com.talvetra.rssreader.library.utilities.datestrategy.FeedDateTimeStrategy6;
import com.talvetra.rssreader.library.utilities.datestrategy.FeedDateTimeStrategy7;
import com.talvetra.rssreader.library.utilities.datestrategy.FeedDateTimeStrategy8;
import com.talvetra.rssreader.library.utilities.datestrategy.FeedDateTimeStrategy9;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FeedDateTime {
	static final SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static final SimpleDateFormat f2 = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss");

	static final SimpleDateFormat f3 = new SimpleDateFormat("dd/MM/yyyy");
	static final SimpleDateFormat f4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static final SimpleDateFormat f5 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
	static final SimpleDateFormat f6 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
	static final SimpleDateFormat f7 = new SimpleDateFormat("dd MMM yy HH:mm zzz", Locale.US);

	static final SimpleDateFormat f8 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	static final SimpleDateFormat f9 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	static final SimpleDateFormat f10 = new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss Z", Locale.US);
	static final SimpleDateFormat f11 = new SimpleDateFormat("dd MMM yyyy HH:mm:ss zzz", Locale.US);
	
	/**
	 * Returns true when the format parses the start of str without a ParseException.
	 * DateFormat.parse(String) may leave trailing text unread, so a match only means that the
	 * string begins in that layout.
	 */
	private static boolean checkFeedDateTimeRegularExpression(String str, SimpleDateFormat dateFormat) {
		boolean bRet = false;
		try {
	    	// Strict parsing rejects out-of-range fields, such as a month of 13, instead of
	    	// rolling them over into a false match.
	    	dateFormat.setLenient(false);
			dateFormat.parse(str);
			bRet = true; 
	    } 
	    catch (ParseException e) {bRet = false;}	
		return bRet;
	}
	
	public static long parseFeedDateTime(String strFeedDateTime) {
		long time;
		// The order matters because a prefix match is enough. f2 comes before f3 because every f2
		// string starts with an f3 date, and f5 comes before f4 because of the trailing zone. f8,
		// f9 and f10 come before f6, which would accept their leading part. A null string makes
		// the first parse throw NullPointerException, which is not caught here.
		if(checkFeedDateTimeRegularExpression(strFeedDateTime, f1)) {
			// The strategies return milliseconds, which are divided down to seconds; the Date
			// parsed during the check is thrown away.
			time = new FeedDateTimeStrategy1().parse(strFeedDateTime)/1000;
		}
		else if(checkFeedDateTimeRegularExpression(strFeedDateTime, f2)) {
			time = new FeedDateTimeStrategy2().parse(strFeedDateTime)/1000;
		}
		else if(checkFeedDateTimeRegularExpression(strFeedDateTime, f3)) {
			time = new FeedDateTimeStrategy3().parse(strFeedDateTime)/1000;
		}
		else if(checkFeedDateTimeRegularExpression(strFeedDateTime, f5)) {
			time = new FeedDateTimeStrategy5().parse(strFeedDateTime)/1000;
		}
		else if(checkFeedDateTimeRegularExpression(strFeedDateTime, f4)) {
			time = new FeedDateTimeStrategy4().parse(strFeedDateTime)/1000;
		}
		else if(checkFeedDateTimeRegularExpression(strFeedDateTime, f8)) {
			time = new FeedDateTimeStrategy8().parse(strFeedDateTime)/1000;
		}
		else if(checkFeedDateTimeRegularExpression(strFeedDateTime, f9)) {
			time = new FeedDateTimeStrategy9().parse(strFeedDateTime)/1000;
		}
		else if(checkFeedDateTimeRegularExpression(strFeedDateTime, f10)) {
			time = new FeedDateTimeStrategy10().parse(strFeedDateTime)/1000;
		}
		else if(checkFeedDateTimeRegularExpression(strFeedDateTime, f6)) {
			time = new FeedDateTimeStrategy6().parse(strFeedDateTime)/1000;
		}
		else if(checkFeedDateTimeRegularExpression(strFeedDateTime, f7)) {
			time = new FeedDateTimeStrategy7().parse(strFeedDateTime)/1000;
		}
		else if(checkFeedDateTimeRegularExpression(strFeedDateTime, f11)) {
			time = new FeedDateTimeStrategy11().parse(strFeedDateTime)/1000;
		}
		else {
			try {
				// A numeric string is returned unchanged, without the division by 1000, so 12345
				// gives 12345.
				time = Long.valueOf(strFeedDateTime);
			}
			catch(NumberFormatException e) {
				// Anything else falls back to the current time in seconds, so an unreadable
				// non-null string never throws here.
				time = Calendar.getInstance().getTimeInMillis()/1000;
			}
		}
		
		return time;
	}
	
	public static long getCurrentTime() {
		// Delegates to RssUtils, so both classes report the current time from the same source.
		return RssUtils.getCurrentTime();
	}
}
