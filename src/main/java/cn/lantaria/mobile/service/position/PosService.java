/*
 * Started service that sends periodic position reports. onStart reads the interval, address, port
 * and vehicle from the intent and schedules a VhcLatLng task on a Timer, first at once and then
 * every interval. A static DatagramSocket is made on the first start and reused by later starts.
 * Each start replaces the previous timer, so only the newest schedule runs, and onDestroy stops
 * it.
 */
package cn.lantaria.mobile.service.position;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import cn.lantaria.inside.GpsMobile;
import cn.lantaria.util.VhcLatLng;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Timer;

/**
 * 定位数据上传服务：按间隔jiange（毫秒）向address:port发送车辆vehicle的MOVE2定位报文
 */
public class PosService extends Service {

	/**
	 * Shared by all starts of the service; it is created lazily in onStart and kept after
	 * onDestroy for the next start.
	 */
	public static DatagramSocket socket;
	private Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Interval in milliseconds, 60000 when the extra is absent; port falls back to 0 the same
		// way.
		long jiange = intent.getLongExtra("jiange", 60000);
		String address = intent.getStringExtra("address");
		int port = intent.getIntExtra("port", 0);
		String vehicle = intent.getStringExtra("vehicle");
		try {
			if (socket == null) {
				socket = new DatagramSocket();
			}
		} catch (SocketException e) {
			e.printStackTrace();
			// Without a socket nothing is scheduled.
			return;
		}
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A cancelled Timer can't take new tasks, so the old one is stopped and a new one made;
		// otherwise a second start would add a second reporting schedule.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// Delay 0 sends the first report at once, then one every jiange ms.
		timer.schedule(new VhcLatLng(socket, GpsMobile.provider, locationManager, address, port, vehicle, null, tm),
				0, jiange);
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
}
