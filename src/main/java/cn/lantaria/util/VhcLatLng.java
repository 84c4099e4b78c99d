/*
 * Runs as a scheduled timer task that reports one vehicle's position to a server over UDP. Each
 * run() builds a comma-separated text record starting with "*EX". The record holds the vehicle id,
 * GSM cell data from apn(), a time and date taken 8 hours before now, and latitude and longitude
 * written as whole degrees followed by minutes cut by substr(). Coordinates come from the last
 * known fix of the static GpsMobile.provider when GPS is enabled, and are zero otherwise. The
 * record goes out as one datagram on the socket, address and port given to the constructor.
 */
package cn.lantaria.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import cn.lantaria.inside.GpsMobile;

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

import org.json.JSONException;
import org.json.JSONObject;

public class VhcLatLng extends TimerTask
{

	/**
	 * Supplied by the caller; this class only sends on it and never closes it.
	 */
	private DatagramSocket socket;
	private String provider;
	private LocationManager locationManager;
	private String address;
	private int port;
	private String vehicle;

	protected Activity context;
	protected TelephonyManager tm;

	public VhcLatLng()
	{

	}

	public VhcLatLng(DatagramSocket socket, String provider, LocationManager locationManager, String address, int port, String vehicle)
	{
		this.socket = socket;
		this.provider = provider;
		this.locationManager = locationManager;
		this.address = address;
		this.port = port;
		this.vehicle = vehicle;
	}

	public VhcLatLng(DatagramSocket socket, String provider, LocationManager locationManager, String address, int port, String vehicle, Activity context, TelephonyManager tm)
	{
		this.socket = socket;
		this.provider = provider;
		this.locationManager = locationManager;
		this.address = address;
		this.port = port;
		this.vehicle = vehicle;
		this.context = context;
		this.tm = tm;
	}

	public VhcLatLng(DatagramSocket socket, String provider, LocationManager locationManager, String address, int port, String vehicle, Activity context)
	{
		this.socket = socket;
		this.provider = provider;
		this.locationManager = locationManager;
		this.address = address;
		this.port = port;
		this.vehicle = vehicle;
		this.context = context;
	}

	/**
	 * 十进制度转换成度分
	 * 39.875333 转换成 3952.52 即: 39度52.52分
	 * */
	public static double jinzhi10To60(double d)
	{
		// The int cast truncates toward zero, so -39.875333 gives -39 degrees and -52.52 minutes,
		// returning -3952.52.
		int degrees = (int) d;
		double minutes = (d - degrees) * 60;
		return degrees * 100 + minutes;
	}

	public static String stringForDate(Date date, String dateFMT)
	{
		String result = null;
		// The formatter uses the default locale and time zone; a null date skips formatting and
		// returns null.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFMT);
		if (date != null)
			result = formatter.format(date);

		return result;
	}

	public String apn()
	{
		try
		{
			TelephonyManager tm = null;

			// The telephony service of the activity wins when one is set; otherwise the
			// TelephonyManager given to the constructor is used.
			if (null != context)
			{
				tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			}
			else
			{
				tm = this.tm;
			}
			// The cast throws on a non-GSM cell location. That and any other failure (null
			// manager, short or non-numeric operator string) reach the outer catch and yield
			// ",,,".
			GsmCellLocation gcl = (GsmCellLocation) tm.getCellLocation();

			int cid = gcl.getCid();
			int lac = gcl.getLac();
			// The operator string is read as three digits of country code then two of network
			// code, e.g. "12345" gives mcc 123 and mnc 45.
			int mcc = Integer.valueOf(tm.getNetworkOperator().substring(0, 3));
			int mnc = Integer.valueOf(tm.getNetworkOperator().substring(3, 5));

			JSONObject data = new JSONObject();
			try
			{
				data.put("cell_id", cid);
				data.put("location_area_code", lac);
				data.put("mobile_country_code", mcc);
				data.put("mobile_network_code", mnc);
				return mcc + "," + mnc + "," + lac + "," + cid;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
		}
		// Four empty fields keep the record's field count unchanged when cell data cannot be read.
		return ",,,";
	}

	@Override
	public void run()
	{

		// 28800000 ms is 8 hours; the HHmmss and ddMMyy fields are both formatted from now minus
		// that span.
		String message = "*EX," + vehicle + ",MOVE2," + apn() + "," + stringForDate(new Date(new Date().getTime() - 28800000), "HHmmss") + ",A,0.00,N,0.00,E,0.00,000,"
				+ stringForDate(new Date(new Date().getTime() - 28800000), "ddMMyy") + ",FBFFFFFF#";
		boolean gpsOff = !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		System.out.println("LocationManager.GPS_PROVIDER " + gpsOff);

		// With zero coordinates substr leaves "0.0" as is, being under eight characters, so
		// factLat and factLng both become "00.0".
		if (null == GpsMobile.provider || gpsOff)
		{
			double latitude = 0.000000;
			double longitude = 0.000000;
			int latDegrees = (int) latitude;
			double latFraction = latitude - latDegrees;
			String factLat = latDegrees + substr(String.valueOf(latFraction * 60));
			int lngDegrees = (int) longitude;
			double lngFraction = longitude - lngDegrees;
			String factLng = lngDegrees + substr(String.valueOf(lngFraction * 60));
			message = "*EX," + vehicle + ",MOVE2," + apn() + "," + stringForDate(new Date(new Date().getTime() - 28800000), "HHmmss") + ",A," + factLat + ",N," + factLng + ",E,0.00,000,"
					+ stringForDate(new Date(new Date().getTime() - 28800000), "ddMMyy") + ",FBFFFFFF#";
		}
		else
		{
			// The provider passed to the constructor is not consulted; the static
			// GpsMobile.provider decides which fix is read.
			Location loc = locationManager.getLastKnownLocation(GpsMobile.provider);
			if (null != loc)
			{
				int latDegrees = (int) loc.getLatitude();
				double latFraction = loc.getLatitude() - latDegrees;
				// Worked case: latitude 39.875333 gives latDegrees 39 and minutes near 52.51998;
				// substr cuts that to "52.5199", so factLat is "3952.5199".
				String factLat = latDegrees + substr(String.valueOf(latFraction * 60));
				int lngDegrees = (int) loc.getLongitude();
				double lngFraction = loc.getLongitude() - lngDegrees;
				String factLng = lngDegrees + substr(String.valueOf(lngFraction * 60));
				if (latFraction > 0.1 && lngFraction > 0.1)
					message = "*EX," + vehicle + ",MOVE2," + apn() + "," + stringForDate(new Date(new Date().getTime() - 28800000), "HHmmss") + ",A," + factLat + ",N," + factLng + ",E,0.00,000,"
							+ stringForDate(new Date(new Date().getTime() - 28800000), "ddMMyy") + ",FBFFFFFF#";
				else
					message = "*EX," + vehicle + ",MOVE2," + apn() + "," + stringForDate(new Date(new Date().getTime() - 28800000), "HHmmss") + ",A," + factLat + ",N," + factLng + ",E,0.00,000,"
							+ stringForDate(new Date(new Date().getTime() - 28800000), "ddMMyy") + ",FBFFFFFF#";
			}

			else
			{
				// No last known fix exists for that provider, so zero coordinates are sent as in
				// the GPS-off case.
				double latitude = 0.000000;
				double longitude = 0.000000;
				int latDegrees = (int) latitude;
				double latFraction = latitude - latDegrees;
				String factLat = latDegrees + substr(String.valueOf(latFraction * 60));
				int lngDegrees = (int) longitude;
				double lngFraction = longitude - lngDegrees;
				String factLng = lngDegrees + substr(String.valueOf(lngFraction * 60));
				message = "*EX," + vehicle + ",MOVE2," + apn() + "," + stringForDate(new Date(new Date().getTime() - 28800000), "HHmmss") + ",A," + factLat + ",N," + factLng + ",E,0.00,000,"
						+ stringForDate(new Date(new Date().getTime() - 28800000), "ddMMyy") + ",FBFFFFFF#";
			}
		}

		System.out.println(message);
		// 将字符串转换成字节数组，并封装成数据包
		byte[] data;

		try
		{
			data = message.getBytes();
			// The host name is resolved on every run, so a failed lookup only loses that one
			// report.
			DatagramPacket pack = new DatagramPacket(data, data.length, InetAddress.getByName(address), port);

			System.out.print("---------------------address address address  apn3 " + InetAddress.getByName(address) + "  port " + port);
			// 向服务端发送该数据包
			socket.send(pack);
			System.out.println("LatLng()__IP:" + socket.getLocalAddress());
			System.out.println("LatLng()__Port:" + socket.getLocalPort());

		}
		catch (SocketException e)
		{
			// Failures are printed and swallowed, so run() returns normally and the Timer keeps
			// scheduling later runs.
			e.printStackTrace();
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	DecimalFormat df = new DecimalFormat("######0.000000");

	/**
	 * 将分值字符串截成两位整数和四位小数
	 * */
	private String substr(String str)
	{
		// Minutes are below 60, so the part before the dot has one or two digits. It is padded to
		// two, and the dot plus four digits are kept, e.g. "5.1234567" becomes "05.1234". Strings
		// of seven characters or fewer, like "5.5", come back unpadded.
		if (str.length() > 7)
		{
			int dex = str.indexOf(".");
			String i = str.substring(0, dex);
			if (i.length() < 2)
			{
				i = "0" + i;
			}
			String j = str.substring(dex, dex + 5);
			str = i + j;
		}
		return str;
	}
}
