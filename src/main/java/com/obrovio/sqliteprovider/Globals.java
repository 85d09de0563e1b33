/*
 * Translates column type names in two directions: from an uppercase type vocabulary to SQLite, and
 * from SQLite to System-prefixed names. It also renders the current time, or a parsed local time,
 * as text. Each time method reads fields from a Calendar, pads them to two digits and joins them.
 * The getNETDateTime variants add an offset that getUtcOffset reads from that same Calendar, so
 * the offset matches the instant shown.
 */
package com.obrovio.sqliteprovider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Globals {
	public static final String SQLITE_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * getSQliteDateTime builds text in this same layout by hand, so month 3 and second 7 come out
	 * as 03 and 07.
	 */
	public static final String SQLITE_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";


	/**
	 * Convierte un tipo de datos de Xamarin/.NET a Android/SQLite.
	 * @param dataType 
	 * @return El tipo de dato en Android/SQLite
	 */
	public static String NetToSqlite(String dataType) {
		String sType;
		// The match uses case-sensitive equals, so lowercase names fall through to TEXT. A null
		// dataType throws NullPointerException here.
		if (dataType.equals("STRING")) {
			sType = "TEXT";
		}
		else if (dataType.equals("LONG")) {
			// SqliteToNet maps BIGINT back to System.Int64, which pairs the two conversions for
			// each listed type.
			sType = "BIGINT";
		}
		else if (dataType.equals("INTEGER")) {
			sType = "INTEGER";
		}
		else if (dataType.equals("BOOLEAN")) {
			sType = "BOOLEAN";
		}
		else if (dataType.equals("DATETIME")) {
			sType = "DATETIME";
		}
		else if (dataType.equals("DOUBLE")) {
			sType = "DOUBLE";
		}
		else {
			sType = "TEXT";
		}
		return sType;
	}

	/**
	 * Convierte un tipo de datos Android/SQLite en uno de Xamarin/.NET
	 * @param dataType 
	 * @return El tipo de dato en Xamarin/.NET
	 */
	public static String SqliteToNet(String dataType) {
		String sType;
		if (dataType.equals("TEXT")) {
			sType = "System.String";
		}
		else if (dataType.equals("BIGINT")) {
			sType = "System.Int64";
		}
		else if (dataType.equals("INTEGER")) {
			sType = "System.Int32";
		}
		else if (dataType.equals("BOOLEAN")) {
			sType = "System.Boolean";
		}
		else if (dataType.equals("DATETIME")) {
			sType = "System.DateTime";
		}
		else if (dataType.equals("DOUBLE")) {
			sType = "System.Double";
		}
		else {
			// Unknown or lowercase names default to System.String, which matches the TEXT default
			// in NetToSqlite.
			sType = "System.String";
		}
		return sType;
	}
	
	public static String getSQliteDateTime() {
		Calendar calendar = Calendar.getInstance();
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so January reads 0; adding 1 and padding gives 01.
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		if (month.length() == 1) {
			month = "0" + month;
		}
		String date = String.valueOf(calendar.get(Calendar.DATE));
		if (date.length() == 1) {
			date = "0" + date;
		}
		// HOUR_OF_DAY runs from 0 to 23, which gives a 24-hour clock; the year is never padded.
		String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(calendar.get(Calendar.MINUTE));
		String second = String.valueOf(calendar.get(Calendar.SECOND));
		
		if (hour.length() == 1) {
			hour = "0" + hour;
		}
		if (minute.length() == 1) {
			minute = "0" + minute;
		}
		if (second.length() == 1) {
			second = "0" + second;
		}
		
		String dateTime = String.format("%s-%s-%s %s:%s:%s", year, month, date, hour, minute, second);
		return dateTime;
	}
	
	public static String getNETDateTime() {
		Calendar calendar = Calendar.getInstance();
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		if (month.length() == 1) {
			month = "0" + month;
		}
		String date = String.valueOf(calendar.get(Calendar.DATE));
		if (date.length() == 1) {
			date = "0" + date;
		}
		String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(calendar.get(Calendar.MINUTE));
		String second = String.valueOf(calendar.get(Calendar.SECOND));

		if (hour.length() == 1) {
			hour = "0" + hour;
		}
		if (minute.length() == 1) {
			minute = "0" + minute;
		}
		if (second.length() == 1) {
			second = "0" + second;
		}
		
		// Same layout as getSQliteDateTime, but with a T separator and an offset suffix such as
		// +01:00.
		String dateTime = String.format("%s-%s-%sT%s:%s:%s%s", year, month, date, hour, minute, second, getUtcOffset(calendar));
		return dateTime;
	}
	
	public static String getNETDateTime(String strDateTime) {
		// The formatter uses the default time zone and is lenient by default, so a day of 32 rolls
		// into the next month rather than failing.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date dateTime;
		try {
			dateTime = formatter.parse(strDateTime);
		} catch (ParseException e) {
			e.printStackTrace();
			// Text that cannot be parsed yields a fixed midnight value whose offset is always
			// +01:00, whatever the device zone.
			return String.format("%s-%s-%sT%s:%s:%s+01:00", "1900", "01", "01", "00", "00", "00");
		}
		
		Calendar calendar = Calendar.getInstance();
		// Loading the parsed instant makes getUtcOffset report the daylight saving in force at
		// that moment, not now.
		calendar.setTime(dateTime);
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		if (month.length() == 1) {
			month = "0" + month;
		}
		String date = String.valueOf(calendar.get(Calendar.DATE));
		if (date.length() == 1) {
			date = "0" + date;
		}
		String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(calendar.get(Calendar.MINUTE));
		String second = String.valueOf(calendar.get(Calendar.SECOND));

		if (hour.length() == 1) {
			hour = "0" + hour;
		}
		if (minute.length() == 1) {
			minute = "0" + minute;
		}
		if (second.length() == 1) {
			second = "0" + second;
		}

		String netDateTime = String.format("%s-%s-%sT%s:%s:%s%s", year, month, date, hour, minute, second, getUtcOffset(calendar));
		return netDateTime;
	}
	
	private static String getUtcOffset(Calendar calendar) {
		// Both offsets are in milliseconds, so 3,600,000 + 3,600,000 = 7,200,000, and dividing by
		// 60000 gives 120 minutes.
		int offsetMinutes = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
		// The absolute value is split into hours and minutes, so -330 becomes -05:30 and 120
		// becomes +02:00. Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
	}
}
