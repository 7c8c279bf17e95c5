/*
 * Tests TimeUtil's three relative-time formats against a fixed wall clock. Instead of mocking the
 * time, the default time zone is shifted so the current instant reads as 12:00 on the 15th. Each
 * assertion subtracts a span from that instant and checks which branch it falls into: just now,
 * minutes, hours, yesterday, the day before, earlier in the year, or a full date. The original
 * zone is restored after each test.
 */
package com.quavivio.app.familysms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Plain JUnit: the clock is fixed by a default time zone in which it is now 12:00 on the 15th. */
public class TimeUtilTest {
	private static final long MIN = 60 * 1000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
	private TimeZone saved;
	private long noon;
	private String month;

	@Before
	public void noonOnThe15th() {
		saved = TimeZone.getDefault();
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(now);
		c.set(Calendar.DAY_OF_MONTH, 15);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The offset is the gap between the real instant and 12:00 UTC on the 15th of the same
		// month, so local time becomes exactly that. The gap is at most about half a month, around
		// 1.3 billion ms, which still fits in an int.
		TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "Noon15"));
		// noon is the real current instant, which now reads as noon in local time.
		noon = now;
		// month is read in the shifted zone, so it is the month that holds the 15th; ten days
		// back, the 5th, stays in the same month.
		month = new SimpleDateFormat("MM").format(new Date(noon));
	}

	@After
	public void restore() {
		TimeZone.setDefault(saved);
	}

	@Test
	public void converTimeBranches() {
		assertEquals("未知", TimeUtil.converTime(null));
		assertEquals("刚刚", TimeUtil.converTime(new Date(noon - 30 * 1000)));
		assertEquals("5分钟前", TimeUtil.converTime(new Date(noon - 5 * MIN)));
		assertEquals("5小时前", TimeUtil.converTime(new Date(noon - 5 * HOUR)));
		// 30 hours before noon on the 15th is 06:00 on the 14th (yesterday); 60 hours before is
		// 00:00 on the 13th (the day before).
		assertEquals("昨天 06:00", TimeUtil.converTime(new Date(noon - 30 * HOUR)));
		assertEquals("前天 00:00", TimeUtil.converTime(new Date(noon - 60 * HOUR)));
		assertEquals(month + "月05日 12:00", TimeUtil.converTime(new Date(noon - 10 * DAY)));
		assertTrue(TimeUtil.converTime(new Date(noon - 400 * DAY)).matches("\\d{4}-\\d\\d-\\d\\d 12:00"));
	}

	@Test
	public void relativeTime2Branches() {
		// A time one minute in the future comes out as zero seconds ago, never negative.
		assertEquals("0秒前", TimeUtil.getRelativeTime2(noon + MIN));
		assertEquals("30秒前", TimeUtil.getRelativeTime2(noon - 30 * 1000));
		assertEquals("5分钟前", TimeUtil.getRelativeTime2(noon - 5 * MIN));
		assertEquals("3小时前", TimeUtil.getRelativeTime2(noon - 3 * HOUR));
		// 20 hours ago is under a day but on the day before
		assertEquals("昨天 16:00", TimeUtil.getRelativeTime2(noon - 20 * HOUR));
		assertEquals("前天 20:00", TimeUtil.getRelativeTime2(noon - 40 * HOUR));
		// Unlike converTime, this format puts two spaces between the date and the time.
		assertEquals(month + "月05日  12:00", TimeUtil.getRelativeTime2(noon - 10 * DAY));
		assertTrue(TimeUtil.getRelativeTime2(noon - 400 * DAY).matches("\\d{4}-\\d\\d-\\d\\d 12:00"));
	}

	@Test
	public void relativeTimeBranches() {
		assertEquals("今天 12:01:00", TimeUtil.getRelativeTime(noon + MIN));
		assertEquals("今天 11:59:30", TimeUtil.getRelativeTime(noon - 30 * 1000));
		assertEquals("昨天 16:00:00", TimeUtil.getRelativeTime(noon - 20 * HOUR));
		assertEquals("前天 20:00:00", TimeUtil.getRelativeTime(noon - 40 * HOUR));
		assertEquals(month + "月05日  12:00:00", TimeUtil.getRelativeTime(noon - 10 * DAY));
		assertTrue(TimeUtil.getRelativeTime(noon - 400 * DAY).matches("\\d{4}-\\d\\d-\\d\\d 12:00:00"));
		// A null date gives an empty string here, where converTime gives "未知" (unknown).
		assertEquals("", TimeUtil.getStandardTime(null, "yyyy"));
	}
}
