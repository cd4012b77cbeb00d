/*
 * Checks that StringUtils.timeFormat cuts milliseconds to whole seconds as mm:ss, so 999 ms is
 * 00:00 and 3599999 ms, just under an hour, is 59:59.
 */
package com.android.changting.music.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void timeFormatIsMinutesAndSeconds() {
		assertEquals("00:00", StringUtils.timeFormat(999));
		assertEquals("01:05", StringUtils.timeFormat(65000));
		assertEquals("59:59", StringUtils.timeFormat(3599999));
	}
}
