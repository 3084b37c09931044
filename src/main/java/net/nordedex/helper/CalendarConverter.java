/*
 * Turns stored date strings into UTC calendars and into text in the device's format. Both paths go
 * through parseDate, a strict Locale.US parser in UTC that gives null for null or unreadable
 * input. parse turns that null into a cleared calendar, while getLocaleFormattedDate hands the
 * original string back.
 */
package net.nordedex.helper;

import android.content.Context;
import android.text.format.DateFormat;

import net.nordedex.schema.ElementType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates are stored as "yyyy-MM-dd" and month-years as "yyyy-MM", in UTC.
 */
public class CalendarConverter {

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String MONTH_YEAR_FORMAT = "yyyy-MM";

	public static Calendar from(String value) {
		return parse(value, DATE_FORMAT);
	}

	public static Calendar fromMonthYear(String value) {
		return parse(value, MONTH_YEAR_FORMAT);
	}

	/** The stored value; a missing or unreadable value gives the start of 1970. */
	private static Calendar parse(String value, String format) {
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// clear() drops the current time that a new calendar starts with; without it, a failed
		// parse would return now.
		calendar.clear();
		Date date = parseDate(value, format);
		if (date != null) {
			calendar.setTime(date);
		}
		return calendar;
	}

	private static Date parseDate(String value, String format) {
		if (value == null) {
			return null;
		}
		SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
		parser.setTimeZone(TimeZone.getTimeZone("UTC"));
		// With strict parsing, month 13 or day 32 throws ParseException and yields null instead of
		// rolling over into the next year or month.
		parser.setLenient(false);
		try {
			return parser.parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	/** A stored date or month-year in the device's format; other values come back unchanged. */
	public static String getLocaleFormattedDate(String value, ElementType type, Context context) {
		if (type == null || (type.type != ElementType.Type.DATE && type.type != ElementType.Type.MONTHYEAR)) {
			return value;
		}
		boolean date = type.type == ElementType.Type.DATE;
		Date parsed = parseDate(value, date ? DATE_FORMAT : MONTH_YEAR_FORMAT);
		if (parsed == null) {
			return value;
		}
		// Full dates use the device's short date format. Month-years take the locale's best
		// pattern for month and year, so the order of month and year follows the locale.
		java.text.DateFormat formatter = date ? DateFormat.getDateFormat(context)
				: new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMyyyy"), Locale.getDefault());
		// The formatter uses the same zone as the parser, so the shown day is the stored one
		// whatever the device's time zone.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(parsed);
	}
}
