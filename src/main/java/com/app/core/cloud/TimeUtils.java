package com.app.core.cloud;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times of the cloud API, in ms since the epoch. The API writes them in ISO-8601 UTC
 * (yyyy-MM-dd'T'HH:mm:ss).
 */
public class TimeUtils {

	public static long parseTime(String time){
		// SimpleDateFormat is not thread-safe, so each call builds its own.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// parse reads only a leading match, so any text after the seconds is ignored.
			return format.parse(time).getTime();
		} catch (ParseException e) {
			// an unreadable time counts as long past
			return 0;
		}
	}

	public static long currentTime(){
		return System.currentTimeMillis();
	}
}
