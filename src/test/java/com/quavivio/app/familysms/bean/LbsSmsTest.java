/*
 * Checks how LbsSms splits a newline-separated SMS into gps, lbs, battery, imei and type rows, and
 * how LbsCell parses one cell. The gps row is "lng,lat". The lbs row is "mcc,mnc" followed by
 * ";"-separated "lac,ci,rssi" cells; the first cell becomes the main cell and the rest become
 * neighbours. An empty gps or lbs row leaves zeros, null and empty lists, while short input throws
 * instead of producing a partly filled object.
 */
package com.quavivio.app.familysms.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LbsSmsTest {
	/**
	 * The gps order is longitude then latitude, so lng is 116.39 and lat is 39.91. Of the five
	 * neighbours, only 4302,20987 has both lac and ci above zero.
	 */
	private static final String GPS_LBS = "gps:116.39,39.91\nlbs:460,0;4301,20986,-70;4302,20987,-80;0,5,-90;7,0,-90;-1,8,-90";

	@Test
	public void fiveRowSms() {
		LbsSms sms = new LbsSms(GPS_LBS + "\nbattery:80%\nimei:359000000000001\ntype:watch");
		assertEquals(39.91, sms.lat, 0);
		assertEquals(116.39, sms.lng, 0);
		assertEquals("116.39,39.91", sms.getGps());
		assertEquals("460,0;4301,20986,-70;4302,20987,-80;0,5,-90;7,0,-90;-1,8,-90", sms.getLbs());
		assertEquals(460, sms.mcc);
		assertEquals(0, sms.mnc);
		assertEquals(4301, sms.mainLbsCel.lac);
		assertEquals(20986, sms.mainLbsCel.ci);
		assertEquals(-70, sms.mainLbsCel.rssi);
		// neighbours with lac or ci <= 0 are dropped
		assertEquals(1, sms.arrayListNearCell.size());
		assertEquals(20987, sms.arrayListNearCell.get(0).ci);
		assertEquals("80%", sms.battery);
		assertEquals("359000000000001", sms.imei);
		assertEquals("watch", sms.type);
	}

	@Test
	public void emptyLbs() {
		LbsSms empty = new LbsSms("gps:1.5,2.5\nlbs:\nbattery:5\nimei:1\ntype:t");
		assertEquals(0, empty.mcc);
		assertNull(empty.mainLbsCel);
		assertTrue(empty.arrayListNearCell.isEmpty());
		assertEquals("", empty.getLbs());
	}

	@Test
	public void emptyGps() {
		LbsSms noFix = new LbsSms("gps:\nlbs:460,0;4301,20986,-70\nbattery:5\nimei:1\ntype:t");
		assertEquals(0, noFix.lat, 0);
		assertEquals("", noFix.getGps());
		assertEquals(4301, noFix.mainLbsCel.lac);
	}

	@Test
	public void shortInputThrows() {
		// The first string has only two rows; the second has a cell with two fields instead of
		// three.
		String[] bad = {"gps:1,2\nlbs:460,0", "gps:1,2\nlbs:460,0;12,34\nb:1\ni:2\nt:3"};
		for (String sms : bad) {
			try {
				new LbsSms(sms);
				fail(sms);
			} catch (ArrayIndexOutOfBoundsException expected) {
			}
		}
		try {
			new LbsCell("12,x,3");
			fail();
		} catch (NumberFormatException expected) {
		}
	}
}
