/*
 * Checks the rules the monitors depend on. Three copies of the icon-state, icon-name and direction
 * rules run side by side through small dispatch helpers indexed 0 to 2. Position reports are
 * captured from a real loopback UDP socket. The platform's group and vehicle XML is parsed through
 * its two handlers. Each report test first seeds the location manager with Driver.lastFix, then
 * runs a LatLng or VhcLatLng task inside report. That helper owns both sockets for one task and
 * closes them whatever happens.
 */
package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.lantaria.Driver.lastFix;
import static cn.lantaria.Driver.locationManager;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import cn.lantaria.inside.GpsMobile;
import cn.lantaria.inside.service.GpsMobileService;
import cn.lantaria.pojo.Group;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.util.LatLng;
import cn.lantaria.util.MapUtil;
import cn.lantaria.util.ToolUtil;
import cn.lantaria.util.VhcLatLng;
import cn.lantaria.xml.XMLContentHandler;
import cn.lantaria.xml.XMLVHCHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: vehicle icons and directions, position reports, the platform's XML. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/** GpsMobileService, MapUtil and ToolUtil each hold the icon rules; all three must agree. */
	private static int state(int impl, String state, float veo) {
		// Index 0 picks GpsMobileService, 1 picks MapUtil and any other value picks ToolUtil, so a
		// loop from 0 to 2 covers each copy once.
		return impl == 0 ? GpsMobileService.getIconState(state, veo)
				: impl == 1 ? MapUtil.getIconState(state, veo) : ToolUtil.getIconState(state, veo);
	}

	/**
	 * Same index dispatch, for the icon name built from a state number and a heading in degrees.
	 */
	private static String icon(int impl, int state, int dir) {
		return impl == 0 ? GpsMobileService.getVhcIcon(state, dir)
				: impl == 1 ? MapUtil.getVhcIcon(state, dir) : ToolUtil.getVhcIcon(state, dir);
	}

	/**
	 * Same dispatch, for the direction word given a heading and a speed.
	 */
	private static String direction(int impl, int dir, float veo) {
		return impl == 0 ? GpsMobileService.getDiscriptionString(dir, veo)
				: impl == 1 ? MapUtil.getDiscriptionString(dir, veo) : ToolUtil.getDiscriptionString(dir, veo);
	}

	/**
	 * Same dispatch, for the heading snapped to a step of 45 degrees.
	 */
	private static int directionStep(int impl, int dir) {
		return impl == 0 ? GpsMobileService.getDiscriptionInt(dir)
				: impl == 1 ? MapUtil.getDiscriptionInt(dir) : ToolUtil.getDiscriptionInt(dir);
	}

	@Test
	public void iconStateReadsStateWordsAfterTheStartThenSpeed() {
		for (int impl = 0; impl < 3; impl++) {
			// A state word decides whatever the speed. 掉线 at speed 60 still gives 2, and 行驶 at
			// 45.5 gives 0.
			assertEquals(0, state(impl, "ACC开,行驶", 45.5f));
			assertEquals(1, state(impl, "ACC关,停车", 0f));
			assertEquals(2, state(impl, "ACC关,掉线", 60f));
			assertEquals(2, state(impl, "ACC关,不在线", 0f));
			assertEquals(3, state(impl, "ACC开,超速报警", 98f));
			assertEquals(4, state(impl, "ACC关,停车超时", 0f));
			// With both 掉线 and 停车超时 present the result is 5, not 2 or 4, so the pair is a state of
			// its own.
			assertEquals(5, state(impl, "ACC关,掉线,停车超时", 0f));
			assertEquals(2, state(impl, "掉线", 0f)); // a word at the very start counts too
			// With no state text the speed alone decides, and the cut lies between 0.5 and 0.6:
			// 0.6 counts as 0 and 0.5 as 1.
			assertEquals(0, state(impl, null, 0.6f));
			assertEquals(1, state(impl, null, 0.5f));
		}
	}

	@Test
	public void iconNameIsTheStateColourAndTheDirection() {
		for (int impl = 0; impl < 3; impl++) {
			// States 0 to 5 map to a colour with the heading appended, while state 6 is stopalarm
			// with no heading at all.
			String[] colours = { "green_90", "red_90", "yellow_90", "pink_90", "blue_90", "gray_90", "stopalarm" };
			for (int s = 0; s < colours.length; s++) {
				assertEquals(colours[s], icon(impl, s, 90));
			}
			// A state past the table, such as 7, is drawn red and keeps its heading.
			assertEquals("red_45", icon(impl, 7, 45));
			assertEquals("red_45", icon(impl, 202, 45)); // above 200 loses 100: 102 has no colour
		}
	}

	@Test
	public void everyIconTheRulesNameHasADrawableAndAPicture() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// This covers nine headings per state, 0 to 360 in steps of 45 with 360 included, all
		// taken from the first rule copy.
		for (int s = 0; s <= 6; s++) {
			for (int dir = 0; dir <= 360; dir += 45) {
				String name = icon(0, s, dir);
				// getIdentifier returns 0 when no drawable of that name exists in the app package,
				// and the name serves as the failure message.
				assertNotEquals(name, 0, app.getResources().getIdentifier(name, "drawable", "cd.cn.lantaria"));
				// open throws when the GIF is absent, which fails the test, and the stream is
				// closed at once because only its existence matters.
				app.getAssets().open("pic/" + name + ".gif").close();
			}
		}
		// user.gif is checked on its own because no state and heading pair yields that name.
		app.getAssets().open("pic/user.gif").close();
	}

	@Test
	public void directionIsNamedOnlyAtMultiplesOf45WhileMoving() {
		for (int impl = 0; impl < 3; impl++) {
			// A name comes back only for an exact multiple of 45 with a speed above zero. A
			// heading of 100 gives an empty string, and speed 0 gives 停止 whatever the heading.
			assertEquals("正东", direction(impl, 90, 10f));
			assertEquals("西北", direction(impl, 315, 1f));
			assertEquals("", direction(impl, 100, 10f));
			assertEquals("停止", direction(impl, 90, 0f));
			// Snapping goes down to the multiple of 45 below, so 100 becomes 90 and 359 becomes
			// 315, while -10 comes out as 0, not -45.
			assertEquals(90, directionStep(impl, 100));
			assertEquals(315, directionStep(impl, 359));
			assertEquals(0, directionStep(impl, -10));
		}
	}

	/** Runs the report task against a socket of the test's own and returns the datagram it sent. */
	private static String report(ReportTask task) throws Exception {
		// Neither socket is given a port, so the system picks free ones, and the task is handed
		// the receiver's port.
		DatagramSocket receiver = new DatagramSocket();
		DatagramSocket sender = new DatagramSocket();
		try {
			// Five seconds bounds the wait: receive throws SocketTimeoutException if the task
			// never sends, instead of hanging the test.
			receiver.setSoTimeout(5000);
			task.run(sender, receiver.getLocalPort());
			// A report longer than 1024 bytes would be cut here, so it must fit this buffer for
			// the patterns below to match.
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			receiver.receive(packet);
			// Only the received length is decoded, using the platform default charset.
			return new String(packet.getData(), 0, packet.getLength());
		} finally {
			receiver.close();
			sender.close();
		}
	}

	/**
	 * Lets each test build its LatLng or VhcLatLng around the socket and port the helper supplies.
	 */
	interface ReportTask {
		void run(DatagramSocket socket, int port) throws Exception;
	}

	@Test
	public void moveReportCarriesTheGpsFixInDegreesAndMinutes() throws Exception {
		// 39.875333 is 39 degrees and 0.875333 × 60 = 52.51998 minutes, sent as 3952.5199.
		// 116.397496 gives 23.84976 minutes, sent as 11623.8497, so minutes keep four decimals by
		// cutting, not rounding.
		lastFix("gps", 39.875333, 116.397496);
		String sent = report((socket, port) -> new LatLng(socket, "gps", locationManager(), "127.0.0.1", port, "zhang").run());
		// The two time fields are six digits each and the tail is fixed, while speed and heading
		// read 0.00 and 000 here.
		assertTrue(sent, sent.matches("\\*EX,zhang,MOVE,\\d{6},A,3952\\.5199,N,11623\\.8497,E,0\\.00,000,\\d{6},FBFFFFFF#"));
	}

	@Test
	public void moveReportTakesTheCellPositionWhenTheFixIsNearAWholeDegree() throws Exception {
		// When an activity is passed, the network fix replaces this GPS fix. 39.908 gives 0.908 ×
		// 60 = 54.48 minutes, printed with six decimals as 3954.480000, and 116.397 gives
		// 11623.820000.
		lastFix("gps", 30.05, 120.05);
		lastFix("network", 39.908, 116.397);
		final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		String sent = report((socket, port) -> new LatLng(socket, "gps", locationManager(), "127.0.0.1", port, "A10001", activity).run());
		assertTrue(sent, sent.contains(",A,3954.480000,N,11623.820000,E,"));
		// without an activity there is no cell lookup: the fix itself is sent
		sent = report((socket, port) -> new LatLng(socket, "gps", locationManager(), "127.0.0.1", port, "A10001").run());
		// The GPS fix itself keeps four decimals. 0.05 × 60 = 3 gives 3003.0000, while 120.05 in
		// floating point yields just under 3 minutes, so 12002.9999.
		assertTrue(sent, sent.contains(",A,3003.0000,N,12002.9999,E,"));
	}

	@Test
	public void move2ReportCarriesTheCellAndZerosWhenGpsIsOff() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		// LAC 4101, CID 20567 and operator 46000 reappear in the report as 460,0,4101,20567, with
		// the operator split after its third digit.
		cell.setLacAndCid(4101, 20567);
		shadowOf(tm).setCellLocation(cell);
		shadowOf(tm).setNetworkOperator("46000");
		GpsMobile.provider = "gps";
		// 0.5 degrees is 30.0 minutes, printed with one decimal as 3130.0 and 12130.0.
		lastFix("gps", 31.5, 121.5);
		String sent = report((socket, port) -> new VhcLatLng(socket, "gps", locationManager(), "127.0.0.1", port, "A10001", null, tm).run());
		assertTrue(sent, sent.matches("\\*EX,A10001,MOVE2,460,0,4101,20567,\\d{6},A,3130\\.0,N,12130\\.0,E,0\\.00,000,\\d{6},FBFFFFFF#"));
		// With GPS disabled and no telephony manager, the four cell fields are empty and both
		// coordinates read 00.0.
		shadowOf(locationManager()).setProviderEnabled("gps", false);
		sent = report((socket, port) -> new VhcLatLng(socket, "gps", locationManager(), "127.0.0.1", port, "A10001", null, null).run());
		assertTrue(sent, sent.matches("\\*EX,A10001,MOVE2,,,,,\\d{6},A,00\\.0,N,00\\.0,E,0\\.00,000,\\d{6},FBFFFFFF#"));
	}

	@Test
	public void groupsHoldTheVehiclesBetweenTheirTags() {
		// Groups come back in document order with their vehicles in order, and an empty vhcGroup
		// still yields a Group whose list is empty, not null.
		XMLContentHandler handler = new XMLContentHandler();
		GpsMobileService.parseXML("<groups><vhcGroup id=\"1\" name=\"一车队\"><vhc id=\"101\" name=\"京A10001\"/>"
				+ "<vhc id=\"102\" name=\"京A10002\"/></vhcGroup><vhcGroup id=\"2\" name=\"二车队\"/></groups>", handler);
		List<Group> groups = handler.getGroups();
		assertEquals(2, groups.size());
		assertEquals("一车队", groups.get(0).getName());
		assertEquals(2, groups.get(0).getVehicles().size());
		assertEquals(Integer.valueOf(102), groups.get(0).getVehicles().get(1).getId());
		assertEquals(0, groups.get(1).getVehicles().size());
	}

	@Test
	public void vehiclePositionsReadEveryAttributeAndLeaveAbsentOnesEmpty() {
		// Each attribute lands in its own typed field: lat, lng and veo as floats, and id, direct
		// and av as Integers.
		XMLVHCHandler handler = new XMLVHCHandler();
		GpsMobileService.parseXML("<vhcs><vhc id=\"101\" name=\"京A10001\" recvtime=\"2026-12-16 08:00:00\" lat=\"39.9\""
				+ " lng=\"116.4\" cstate=\"ACC开\" veo=\"45.5\" direct=\"90\" av=\"1\" posinfo=\"长安街\"/><vhc id=\"102\"/></vhcs>", handler);
		Vehicle v = handler.getVehicles().get(0);
		assertEquals("京A10001", v.getName());
		assertEquals("2026-12-16 08:00:00", v.getRecvtime());
		assertEquals(39.9f, v.getLat(), 0f);
		assertEquals(116.4f, v.getLng(), 0f);
		assertEquals("ACC开", v.getCstate());
		assertEquals(45.5f, v.getVeo(), 0f);
		assertEquals(Integer.valueOf(90), v.getDirect());
		assertEquals(Integer.valueOf(1), v.getAv());
		assertEquals("长安街", v.getPosinfo());
		// The second vhc has only an id, so its latitude stays null rather than 0.
		assertNull(handler.getVehicles().get(1).getLat());
	}
}
