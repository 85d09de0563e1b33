/*
 * Holds two process-wide static flags on datetime offsets, read and written through static
 * accessors. The first starts true and the second starts false. Every caller shares the same two
 * values.
 */
package com.obrovio.data;

public class Configuration {
	private static boolean mUseDatetimeOffset = true;
	private static boolean mUseDatetimeOffsetGet = false;

	public static void setUseDatetimeOffset(boolean value) {
		mUseDatetimeOffset = value;
	}

	public static boolean isUseDatetimeOffset() {
		return mUseDatetimeOffset;
	}

	public static void setUseDatetimeOffsetGet(boolean value) {
		mUseDatetimeOffsetGet = value;
	}

	public static boolean isUseDatetimeOffsetGet() {
		return mUseDatetimeOffsetGet;
	}

}
