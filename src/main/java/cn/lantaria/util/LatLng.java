/*
 * A timer task that, on each run, builds one comma-separated "*EX" MOVE report for a vehicle and
 * sends it as a single UDP datagram to a configured host and port. It uses the provider's last
 * known location when both fractional parts exceed 0.1 degree; otherwise, if an Activity was
 * given, it asks AddressTask for a network position, else it sends the values already computed.
 * Coordinates are written as whole degrees followed by minutes, and the time and date fields come
 * from the device clock minus eight hours.
 */
package cn.lantaria.util;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

import com.maxtech.common.AddressTask;
import com.maxtech.common.gps.IAddressTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

public class LatLng extends TimerTask {

	protected Activity context;
	private String address;
	private String vehicle;
	private int port;
	private String provider;
	private DatagramSocket socket;
	private LocationManager locationManager;

	/**
	 * Six fixed decimals for network positions, for example 3030.5 becomes "3030.500000".
	 */
	DecimalFormat df = new DecimalFormat("######0.000000");

	private String substr(String str) {

		// Turns a minutes string from String.valueOf into two integer digits, the point and four
		// decimals: "7.123456789" becomes "07.1234". Strings of seven characters or fewer pass
		// unchanged, so "15.0" stays "15.0".
		if (str.length() > 7) {
			int dex = str.indexOf(".");
			String i = str.substring(0, dex);
			if (i.length() < 2) {
				i = "0" + i;
			}

			String j = str.substring(dex, dex + 5);
			str = i + j;
		}

		return str;
	}

	/**
	 * Leaves every field unset; run needs socket, and locationManager whenever provider is set.
	 */
	public LatLng() {

	}

	/**
	 * With this constructor context stays null, so run skips the AddressTask lookup and keeps
	 * whatever coordinates it computed.
	 */
	public LatLng(DatagramSocket socket, String provider, LocationManager locationManager, String address, int port,
			String vehicle) {

		this.socket = socket;
		this.provider = provider;
		this.locationManager = locationManager;
		this.address = address;
		this.port = port;
		this.vehicle = vehicle;
	}

	public LatLng(DatagramSocket socket, String provider, LocationManager locationManager, String address, int port,
			String vehicle, Activity context) {

		this.socket = socket;
		this.provider = provider;
		this.locationManager = locationManager;
		this.address = address;
		this.port = port;
		this.vehicle = vehicle;

		this.context = context;
	}

	// 更改10进制坐标为60进制
	public static double jinzhi10To60(double d) {
		// Yields degrees times 100 plus minutes: 30.5 gives 30*100 + 0.5*60 = 3030.0. The cast
		// truncates toward zero, so -30.5 gives -3030.0.
		int degrees = (int) d;
		double minutes = (d - degrees) * 60;

		return degrees * 100 + minutes;

	}

	public static String stringForDate(Date date, String dateFMT) {
		// Returns null for a null date; the formatter uses the default time zone and locale.
		String result = null;
		SimpleDateFormat formatter = new SimpleDateFormat(dateFMT);
		if (date != null) {
			result = formatter.format(date);
		}
		return result;
	}

	@Override
	public void run() {
		// timestamps are sent shifted back by 8 hours
		String info = "*EX," + vehicle + ",MOVE," + stringForDate(new Date(new Date().getTime() - 8 * 60 * 60 * 1000),
				"HHmmss") + ",A,0.00,N,0.00,E,0.00,000,"
				+ stringForDate(new Date(new Date().getTime() - 8 * 60 * 60 * 1000), "ddMMyy") + ",FBFFFFFF#";

		// Each of the three paths below rebuilds info in the same layout, differing only in where
		// latStr and lngStr come from.
		if (provider != null) { // 判断GPS是否可用

			Location location = locationManager.getLastKnownLocation(provider);

			if (location != null) {

				int latDegrees = (int) location.getLatitude();
				double latFraction = location.getLatitude() - latDegrees;
				// For latitude 30.25: degrees 30, fraction 0.25, and 0.25*60 gives "15.0", which
				// substr leaves alone, so latStr is "3015.0".
				String latStr = String.valueOf(latDegrees) + substr(String.valueOf(latFraction * 60));

				int lngDegrees = (int) location.getLongitude();
				double lngFraction = location.getLongitude() - lngDegrees;
				String lngStr = String.valueOf(lngDegrees) + substr(String.valueOf(lngFraction * 60));

				// Both fractions must exceed 0.1 degree, so a fix at 30.05 takes the network
				// branch, as does any southern or western fix, whose fraction is negative.
				if (latFraction > 0.1 && lngFraction > 0.1) {

					info = "*EX," + vehicle + ",MOVE,"
							+ stringForDate(new Date(new Date().getTime() - 8 * 60 * 60 * 1000), "HHmmss")
							+ ",A," + latStr + ",N," + lngStr + ",E,0.00,000,"
							+ stringForDate(new Date(new Date().getTime() - 8 * 60 * 60 * 1000), "ddMMyy")
							+ ",FBFFFFFF#";
					System.out.print("---------------------&&&&&&&&&&&&&&&&&&&  gps ");
				} else {

					// Without a context, latStr and lngStr keep the GPS values formed above.
					if (context != null) {
						try {

							AddressTask addressTask = new AddressTask(context, 1);
							IAddressTask.MLocation cellLocation = addressTask.doApnPost();

							// The network position is in decimal degrees, so it goes through
							// jinzhi10To60 and df rather than substr.
							latStr = String.valueOf(df.format(jinzhi10To60(cellLocation.Latitude)));

							lngStr = String.valueOf(df.format(jinzhi10To60(cellLocation.Longitude)));

						} catch (Exception e) {
							// A failed lookup keeps the earlier strings, and the report is still
							// sent.
							e.printStackTrace();
						}
					}

					System.out.print("---------------------&&&&&&&&&&&&&&&&&&& apn1 ");
					info = "*EX," + vehicle + ",MOVE,"
							+ stringForDate(new Date(new Date().getTime() - 8 * 60 * 60 * 1000), "HHmmss")
							+ ",A," + latStr + ",N," + lngStr + ",E,0.00,000,"
							+ stringForDate(new Date(new Date().getTime() - 8 * 60 * 60 * 1000), "ddMMyy")
							+ ",FBFFFFFF#";
				}

			} else {
				// No fix: zero gives "0" + "0.0" = "00.0" for both coordinates unless the lookup
				// below succeeds.
				double latitude = 0;
				double longitude = 0;
				int latDegrees = (int) latitude;
				double latFraction = latitude - latDegrees;
				String latStr = String.valueOf(latDegrees) + substr(String.valueOf(latFraction * 60));

				int lngDegrees = (int) longitude;
				double lngFraction = longitude - lngDegrees;
				String lngStr = String.valueOf(lngDegrees) + substr(String.valueOf(lngFraction * 60));

				if (context != null) {
					try {

						AddressTask addressTask = new AddressTask(context, 1);
						IAddressTask.MLocation cellLocation = addressTask.doApnPost();

						latStr = String.valueOf(df.format(jinzhi10To60(cellLocation.Latitude)));

						lngStr = String.valueOf(df.format(jinzhi10To60(cellLocation.Longitude)));

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				System.out.print("---------------------&&&&&&&&&&&&&&&&&&&  apn2 ");
				info = "*EX," + vehicle + ",MOVE,"
						+ stringForDate(new Date(new Date().getTime() - 8 * 60 * 60 * 1000), "HHmmss") + ",A,"
						+ latStr + ",N," + lngStr + ",E,0.00,000,"
						+ stringForDate(new Date(new Date().getTime() - 8 * 60 * 60 * 1000), "ddMMyy")
						+ ",FBFFFFFF#";
			}

		} else {

			// No provider: same as the no-fix path, starting from "00.0".
			double latitude = 0;
			double longitude = 0;
			int latDegrees = (int) latitude;
			double latFraction = latitude - latDegrees;
			String latStr = String.valueOf(latDegrees) + substr(String.valueOf(latFraction * 60));

			int lngDegrees = (int) longitude;
			double lngFraction = longitude - lngDegrees;
			String lngStr = String.valueOf(lngDegrees) + substr(String.valueOf(lngFraction * 60));

			if (context != null) {
				try {

					AddressTask addressTask = new AddressTask(context, 1);
					IAddressTask.MLocation cellLocation = addressTask.doApnPost();

					latStr = String.valueOf(df.format(jinzhi10To60(cellLocation.Latitude)));

					lngStr = String.valueOf(df.format(jinzhi10To60(cellLocation.Longitude)));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			System.out.print("---------------------&&&&&&&&&&&&&&&&&&&  apn3 ");
			info = "*EX," + vehicle + ",MOVE,"
					+ stringForDate(new Date(new Date().getTime() - 8 * 60 * 60 * 1000), "HHmmss") + ",A,"
					+ latStr + ",N," + lngStr + ",E,0.00,000,"
					+ stringForDate(new Date(new Date().getTime() - 8 * 60 * 60 * 1000), "ddMMyy")
					+ ",FBFFFFFF#";

		}
		System.out.println(info);


		try {

			// The host name is resolved on every run and the text encoded with the platform
			// default charset; a socket, host or I/O exception is printed and the run returns
			// without retrying.
			DatagramPacket gpsPacket = new DatagramPacket(info.getBytes(), info.getBytes().length,
					InetAddress.getByName(address), port);
			System.out.print("---------------------address address address  apn3 " + InetAddress.getByName(address) + "  port " + port);
			socket.send(gpsPacket);
			System.out.println("LatLng()__IP:" + socket.getLocalAddress());
			System.out.println("LatLng()__Port:" + socket.getLocalPort());

		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
