/*
 * Shows a local map page in a WebView and drives it from a GPS-tracking server through two login
 * flows (enterprise and personal) and a position-upload flow. Each login posts a Base64-encoded
 * query over HTTP, reads a JSON reply whose "data" is Base64-encoded XML, and pushes vehicle
 * markers into the page through javascript: URLs. Requests are started through ProgressThread with
 * a code of 0 or 1, and two Handlers branch on msg.arg1 to finish them, while daemon Timers repeat
 * the refreshes every minute. The field url is set by whichever login query ran last and is reused
 * by every position query, so a login must come before any refresh. Server lists, credentials and
 * upload settings persist in the "server_data" preferences.
 */
package cn.lantaria.network;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import cd.cn.lantaria.R;

import cn.lantaria.inside.service.GpsMobileService;
import cn.lantaria.pojo.Group;
import cn.lantaria.pojo.Server;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.tree.TreeViewAdapter;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.LatLng;
import cn.lantaria.util.MapUtil;
import cn.lantaria.util.Md5;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.ToolUtil;
import cn.lantaria.xml.XMLContentHandler;
import cn.lantaria.xml.XMLServerHandler;
import cn.lantaria.xml.XMLVHCHandler;

import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsWebMap extends Activity {

	/**
	 * Set by the enterprise login result; onPrepareOptionsMenu and the login progress dialog's
	 * dismiss listener both read it.
	 */
	private boolean isLogin;
	private boolean isUpload;
	/**
	 * Set by the personal login result; once true, onPrepareOptionsMenu shows the exit and
	 * current-location entries.
	 */
	private boolean isalogin;
	/**
	 * Upload timer that runs LatLng; it is replaced each time the upload settings are confirmed
	 * and cancelled on exit.
	 */
	private Timer timer;
	/**
	 * Repeats the personal-vehicle refresh; it is cancelled and replaced on each request so that
	 * refreshes do not stack.
	 */
	private Timer currentTimer;
	/**
	 * Repeats the selected-vehicles refresh, with the same replace-before-schedule rule as
	 * currentTimer.
	 */
	private Timer selectTimer;
	private LocationListener listener;
	private WebView webView;
	private LocationManager locationManager;
	/**
	 * Vehicles whose markers should be on the map; the list is shared with the vehicle tree
	 * adapter and is rewritten on the UI thread after each refresh.
	 */
	private List<Vehicle> selectVehicles;
	/**
	 * Vehicles drawn by the previous refresh, kept so that the next refresh can delete exactly
	 * those markers before drawing new ones.
	 */
	private List<Vehicle> preSelectVehicles;
	/**
	 * UDP socket handed to LatLng for uploads; it stays null if creation fails in onCreate.
	 */
	private DatagramSocket socket;

	private AlertDialog selectedAlertDialog;
	private AlertDialog settingAlertDialog;
	private AlertDialog loginAlertDialog;
	private AlertDialog groupAlertDialog;
	private AlertDialog aLoginAlertDialog;

	/**
	 * Parallel to adapterXml: entry i of the adapter names entry i of this list, and the query
	 * methods use the spinner position to index it.
	 */
	private ArrayList<Server> serverlistXml;
	/**
	 * Parallel to adapterJson in the same index-for-index way.
	 */
	private ArrayList<Server> serverlistJson;
	private EditText loginNameEditText;
	private EditText passwordEditText;
	private EditText userNameEditText;
	private EditText userPwdEditText;
	private EditText serverAddress;
	private EditText serverPort;
	private EditText serverTime;
	private EditText serverVehicle;
	private Spinner serverSpinner;
	private Spinner serverVesion;

	private Spinner aserverSpinner;
	private Spinner aserverVesion;

	private ArrayAdapter<String> adapterJson;
	private ArrayAdapter<String> adapterXml;
	/**
	 * Decoded XML from a successful enterprise login; allVehiclesMenu parses it into groups.
	 */
	private String groups_vehicles_xml;
	private String provider;
	/**
	 * Base URL of the last selected server, ending in gpsonline/ for the new version or reports/
	 * for the old one.
	 */
	private String url;

	/**
	 * Decoded XML from a successful personal login; only its first vehicle is used.
	 */
	private String vhc_xml;

	private SharedPreferences pre;
	private static final String SERVER_DATA = "server_data";
	/**
	 * Id of the personal vehicle whose marker is on the map; 0 means none is drawn yet, so
	 * getCurrentData skips delMarker.
	 */
	private int currentId = 0;

	private Handler mHandler;
	private Handler aHandler;

	/**
	 * Labels for chooseView; index 0 opens the enterprise login, 1 the personal login, 2 the
	 * upload settings, so the order must match the switch there.
	 */
	private String[] chooseItem = { "企业登录", "个人登录", "上传定位数据" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.netmain);
		try {
			// Created before loadSettingView runs, so every later LatLng upload shares this one
			// socket.
			socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		webView = (WebView) findViewById(R.id.mywebview);
		// The page's scripts (add, addMarker, delMarker, panToPoint, initMarker) are the targets
		// of every javascript: URL this activity loads.
		webView.loadUrl("file:///android_asset/map.htm");
		webView.setVerticalScrollBarEnabled(false);// 取消纵向滚动条
		final WebSettings wSet = webView.getSettings();
		wSet.setJavaScriptEnabled(true);

		timer = new Timer();

		serverlistXml = new ArrayList<Server>();
		serverlistJson = new ArrayList<Server>();

		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		// Finishes enterprise flows; arg1 0 is a completed login and arg1 1 a refresh of the
		// selected vehicles.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Credentials and spinner positions are saved only on success, so a failed attempt
				// keeps the last good values; isLogin is set before pd.dismiss because the dismiss
				// listener reads it.
				if (msg.arg1 == 0) {
					isLogin = isLoginFn();
					if (isLogin) {
						SharedPreferences.Editor editor = getSharedPreferences(
								SERVER_DATA, MODE_PRIVATE).edit();
						editor.putString("vesion",
								"" + serverVesion.getSelectedItemPosition());
						editor.putString("server",
								"" + serverSpinner.getSelectedItemPosition());
						editor.putString("userName", userNameEditText.getText()
								.toString());
						editor.putString("userPwd", userPwdEditText.getText()
								.toString());
						editor.commit();
					} else {
						toast("用户名称或者密码错误，请重新输入！");
					}
					ProgressDialog pd = (ProgressDialog) msg.obj;
					pd.dismiss();
				} else if (msg.arg1 == 1) {
					updateSelectedVehicle();
					// A message built by selectTimer carries no dialog, so obj is null on timed
					// refreshes.
					if (msg.obj != null) {
						ProgressDialog pd = (ProgressDialog) msg.obj;
						pd.dismiss();
					}
				}
			}
		};

		// Finishes personal flows: arg1 0 is a completed login, and any other value refreshes the
		// current vehicle through getCurrentData.
		aHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 == 0) {
					isalogin = validateaLogin();
					if (isalogin) {
						SharedPreferences.Editor editor = getSharedPreferences(
								SERVER_DATA, MODE_PRIVATE).edit();
						editor.putString("averion", ""
								+ aserverVesion.getSelectedItemPosition());
						editor.putString("aserver", ""
								+ aserverSpinner.getSelectedItemPosition());
						editor.putString("loginName", loginNameEditText
								.getText() + "");
						editor.putString("password", passwordEditText.getText()
								+ "");
						editor.commit();
						// On success the first vehicle in the login data is looked up with
						// queryPositionLast, its id becomes currentId, and its marker is drawn.
						if (vhc_xml != null && !"".equals(vhc_xml)) {
							XMLVHCHandler vhcHandler = new XMLVHCHandler();
							GpsMobileService.parseXML(vhc_xml, vhcHandler);
							List<Vehicle> vhc = vhcHandler.getVehicles();
							if (vhc != null && vhc.size() > 0) {
								Vehicle vehicle = vhc.get(0);
								String xml = queryPositionLast(vehicle.getId()
										+ "");
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(xml);
									// success == 1 marks a good reply; its "data" string is Base64
									// that decodes to UTF-8 XML.
									int isSuc = jsonObject.getInt("success");
									if (isSuc == 1) {
										String tempxml = jsonObject
												.getString("data");
										String dataxml = new String(
												Base64.decode(tempxml), "UTF-8");
										if (dataxml != null
												&& !"".equals(dataxml)) {
											XMLVHCHandler vhcHandler2 = new XMLVHCHandler();
											GpsMobileService.parseXML(dataxml,
													vhcHandler2);
											List<Vehicle> vhc2 = vhcHandler2
													.getVehicles();
											if (vhc2 != null && vhc2.size() > 0) {
												Vehicle vhcle = vhc2.get(0);
												currentId = vhcle.getId();
												// Fallback icon used when MapUtil throws on the
												// state or direction values.
												String icon = "red_0";
												try {
													icon = MapUtil
															.getVhcIcon(
																	MapUtil.getIconState(
																			vhcle.getCstate(),
																			vhcle.getVeo()),
																	MapUtil.getDiscriptionInt(vhcle
																			.getDirect()));
												} catch (Exception e) {
												}
												System.out.println("时间:"
														+ vhcle.getRecvtime()
														+ "\n速度："
														+ vhcle.getVeo()
														+ "\n方向："
														+ vhcle.getAv()
														+ "\n状态："
														+ vhcle.getCstate());
												// add() receives the icon path, latitude, longitude,
												// id, name, and one comma-joined string of posinfo,
												// recvtime, veo, av and cstate; text goes through
												// escapeJs so a quote in the data cannot end the JS
												// string.
												loadUrl("javascript:add(\"file:///android_asset/pic/"
														+ icon
														+ ".gif\", "
														+ vhcle.getLat()
														+ ", "
														+ vhcle.getLng()
														+ ","
														+ vhcle.getId()
														+ ",\""
														+ escapeJs(vhcle.getName())
														+ "\",\""
														+ escapeJs(vhcle.getPosinfo())
														+ ","
														+ escapeJs(vhcle.getRecvtime())
														+ ","
														+ escapeJs(vhcle.getVeo())
														+ ","
														+ escapeJs(vhcle.getAv())
														+ ","
														+ escapeJs(vhcle.getCstate())
														+ "\")");
											}
										}
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						toast("您输入的用户名或密码错误！");
					}
					// The dialog is dismissed on both outcomes, including after a JSON or encoding
					// failure, since those are caught above.
					ProgressDialog pd = (ProgressDialog) msg.obj;
					pd.dismiss();
				} else {
					getCurrentData();
					if (msg.obj != null) {
						ProgressDialog pd = (ProgressDialog) msg.obj;
						pd.dismiss();
					}
				}
			}
		};

		selectVehicles = new ArrayList<Vehicle>();
		preSelectVehicles = new ArrayList<Vehicle>();

		// Each dialog view is inflated once and its dialog is built now and re-shown later, so
		// typed values survive between openings.
		LayoutInflater factory = LayoutInflater.from(this);
		View loginView = factory.inflate(R.layout.login, null);
		View aloginView = factory.inflate(R.layout.alogin, null);
		View settingView = factory.inflate(R.layout.setting, null);

		pre = getSharedPreferences(SERVER_DATA, MODE_PRIVATE);
		// The server lists must load before the login views, because those views attach
		// adapterJson and adapterXml to their spinners.
		loadNewServerListJsonData();
		loadOldServerListXmlData();

		loadLoginView(loginView);
		loadaLoginView(aloginView);
		loadSettingView(settingView);

		locate();
	}

	/**
	 * Runs the personal login query and returns true only for a JSON reply with success 1, keeping
	 * the decoded data in vhc_xml; an empty reply returns false, and the "网络异常！" sentinel fails
	 * JSON parsing, is caught, and also yields false.
	 */
	private boolean validateaLogin() {
		boolean b = false;
		String loginName = loginNameEditText.getText() + "";
		String passWord = passwordEditText.getText() + "";
		String result;
		try {
			result = queryVhcLogin(loginName, passWord);
			if (result == null || "".equals(result)) {
				return false;
			}
			JSONObject jsonObject = new JSONObject(result);
			int isSuc = jsonObject.getInt("success");
			if (isSuc == 1) {
				String tempxml = jsonObject.getString("data");
				vhc_xml = new String(Base64.decode(tempxml), "UTF-8");
				b = true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Back opens a confirmation; OK cancels the upload timer and finishes. Returning true consumes
	 * the key, so the activity is not closed by default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.tips)
					.setMessage(R.string.is_exit)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (timer != null) {
										timer.cancel();
										timer = null;
									}
									finish();
								}
							}).show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops GPS updates, cancels the three timer fields and closes the socket before the
		// package restart below.
		locationManager.removeUpdates(listener);
		for (Timer t : new Timer[] { timer, currentTimer, selectTimer }) {
			if (t != null) {
				t.cancel();
			}
		}
		if (socket != null) {
			socket.close();
		}
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(getPackageName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The third argument orders the entries as selected vehicles, all vehicles, current
		// location, login, exit; groups 2 (vehicle lists) and 3 (current location) stay hidden
		// until onPrepareOptionsMenu reveals them after a login.
		menu.add(0, 1, 4, R.string.login);
		menu.add(1, 2, 5, R.string.exit);
		menu.add(2, 3, 2, R.string.all_vehicles);
		menu.add(2, 4, 1, R.string.selected_vehicles);
		menu.add(3, 5, 3, R.string.current_location);
		menu.setGroupVisible(2, false);
		menu.setGroupVisible(3, false);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Offers the three chooseItem entries and shows the dialog that was prebuilt in onCreate for
	 * the chosen one.
	 */
	private void chooseView() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu);
		builder.setItems(chooseItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					loginAlertDialog.show();
					break;
				case 1:
					aLoginAlertDialog.show();
					break;
				case 2:
					settingAlertDialog.show();
					break;
				default:
					break;
				}
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids match onCreateOptionsMenu: 1 login, 2 exit, 3 all vehicles, 4 selected vehicles, 5
		// current location.
		if (item.getItemId() == 1) {
			chooseView();
		}
		if (item.getItemId() == 2) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			finish();
		}
		if (item.getItemId() == 3) {
			allVehiclesMenu();
		}
		if (item.getItemId() == 4) {
			selectedVehiclesMenu();
		}
		if (item.getItemId() == 5) {
			current();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs one refresh at once with code 1, which reaches aHandler's else branch, then repeats it
	 * every 60,000 ms; the previous currentTimer is cancelled so repeated taps leave one timer.
	 */
	private void current() {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("正在读取车辆信息...");
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		ProgressThread lpt = new ProgressThread(aHandler, pd, 1);
		lpt.start();
		// 设定定时器，每隔1分钟刷新一次当前车辆位置
		TimerTask task = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.arg1 = 1;
				// The timer message has no obj, so aHandler dismisses nothing on timed refreshes.
				aHandler.handleMessage(message);
			}
		};
		if (currentTimer != null) {
			currentTimer.cancel();
		}
		currentTimer = new Timer(true);
		currentTimer.schedule(task, 60 * 1000, 60 * 1000);
	}

	/**
	 * Deletes the old marker first, so the refreshed one replaces it rather than piling up, then
	 * queries currentId's last position and redraws and pans to it. An empty reply leaves the
	 * marker removed.
	 */
	private void getCurrentData() {
		if (currentId != 0) {
			loadUrl("javascript:delMarker(" + currentId + ")");
		}
		Vehicle vhc = null;
		String result = queryPositionLast(String.valueOf(currentId));
		if (result == null || "".equals(result)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getInt("success") == 1) {
				String tempxml = jsonObject.getString("data");
				String xml = new String(Base64.decode(tempxml), "UTF-8");
				XMLVHCHandler xmlvhcHandler = new XMLVHCHandler();
				GpsMobileService.parseXML(xml, xmlvhcHandler);
				List<Vehicle> vhcList = xmlvhcHandler.getVehicles();
				// Only the first vehicle of the reply is drawn.
				if (vhcList != null && vhcList.size() > 0) {// 返回数据正常，更新数据
					vhc = xmlvhcHandler.getVehicles().get(0);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (vhc != null) {
			String icon = "red_0";
			try {
				icon = MapUtil.getVhcIcon(
						MapUtil.getIconState(vhc.getCstate(), vhc.getVeo()),
						MapUtil.getDiscriptionInt(vhc.getDirect()));
			} catch (Exception e) {
			}
			System.out.println("时间:" + vhc.getRecvtime() + "\n速度："
					+ vhc.getVeo() + "\n方向：" + vhc.getAv() + "\n状态："
					+ vhc.getCstate());
			loadUrl("javascript:add(\"file:///android_asset/pic/" + icon
					+ ".gif\", " + vhc.getLat() + ", " + vhc.getLng() + ","
					+ vhc.getId() + ",\"" + escapeJs(vhc.getName()) + "\",\""
					+ escapeJs(vhc.getPosinfo()) + "," + escapeJs(vhc.getRecvtime()) + ","
					+ escapeJs(vhc.getVeo()) + "," + escapeJs(vhc.getAv()) + "," + escapeJs(vhc.getCstate())
					+ "\")");
			// Centres the map on the refreshed position after the marker is added.
			loadUrl("javascript:panToPoint(" + vhc.getLat() + ","
					+ vhc.getLng() + ")");
		}
	}

	/** 页面的JavaScript调用交给界面线程执行：处理器和定时器在各自的线程上调用 */
	private void loadUrl(final String js) {
		// The script is queued, so several calls from one background thread run later in the order
		// they were posted.
		runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl(js);
			}
		});
	}

	/**
	 * Restores the saved upload settings into the fields, then builds the dialog whose button
	 * starts uploading.
	 */
	private void loadSettingView(View view) {
		serverAddress = (EditText) view.findViewById(R.id.serverAddress);
		serverPort = (EditText) view.findViewById(R.id.serverPort);
		serverTime = (EditText) view.findViewById(R.id.serverTime);
		serverVehicle = (EditText) view.findViewById(R.id.serverVehicle);

		String address = pre.getString("serverAddress", "");
		String port = pre.getString("serverPort", "");
		String time = pre.getString("serverTime", "");
		String vehicle = pre.getString("serverVehicle", "");
		if (!"".equals(address)) {
			serverAddress.setText(address);
		}
		if (!"".equals(port)) {
			serverPort.setText(port);
		}
		if (!"".equals(time)) {
			serverTime.setText(time);
		}
		if (!"".equals(vehicle)) {
			serverVehicle.setText(vehicle);
		}

		settingAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.setting)
				.setView(view)
				.setPositiveButton(R.string.upload_data,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String address = serverAddress.getText() + "";
								String port = serverPort.getText() + "";
								String time = serverTime.getText() + "";
								String vehicle = serverVehicle.getText() + "";
								// All four values are saved before checking them, so incomplete
								// input is still remembered; any empty field then stops here
								// without uploading.
								SharedPreferences.Editor editor = getSharedPreferences(
										SERVER_DATA, MODE_PRIVATE)
										.edit();
								editor.putString("serverAddress", address);
								editor.putString("serverPort", port);
								editor.putString("serverTime", time);
								editor.putString("serverVehicle", vehicle);
								editor.commit();
								if ("".equals(address) || "".equals(port)
										|| "".equals(time)
										|| "".equals(vehicle)) {
									return;
								}
								// Interval in ms: "5" gives 5 × 60 × 1000 = 300,000, while "0",
								// "11" or a non-number keeps the 60,000 default.
								long l = 1000 * 60;// 默认上传间隔1分钟
								try {
									int j = Integer.parseInt(time);
									if (j > 0 && j <= 10) {// 只允许一到十分钟
										l = Integer.parseInt(time) * 60 * 1000;
									}
								} catch (NumberFormatException e) {// 不是有效的数字时按默认间隔
								}
								// isUpload makes onPrepareOptionsMenu hide the login entry.
								isUpload = true;
								if (timer != null) {// 再次上传时先停掉上一次的定时上传
									timer.cancel();
								}
								timer = new Timer();
								try {
									// Schedules LatLng to run now and then every l ms; a
									// non-numeric port throws here, so nothing is scheduled on the
									// new timer.
									timer.schedule(
											new LatLng(socket, provider,
													locationManager, address,
													Integer.parseInt(port),
													vehicle + "",
													GpsWebMap.this), new Date(),
											l);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}

								Toast t = Toast.makeText(getApplicationContext(),
										"正在上传定位数据...", Toast.LENGTH_LONG);
								t.show();
							}
						}).create();
	}

	/**
	 * Builds the personal login dialog. Its version spinner picks the server list (position 0
	 * JSON, 1 XML) and saved positions are restored from the "averion" and "aserver" keys.
	 */
	private void loadaLoginView(View view) {
		aserverVesion = (Spinner) view.findViewById(R.id.aserverVesion);
		aserverSpinner = (Spinner) view.findViewById(R.id.aserverSpinner);
		loginNameEditText = (EditText) view.findViewById(R.id.loginNameEditText);
		passwordEditText = (EditText) view.findViewById(R.id.paswordEditText);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(getString(R.string.new_vesion));
		adapter.add(getString(R.string.old_vesion));

		aserverVesion.setAdapter(adapter);
		aserverVesion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Swapping the adapter resets the server selection, so the saved server index is
				// re-applied after each swap.
				if (position == 0) {
					aserverSpinner.setAdapter(adapterJson);
				} else {
					aserverSpinner.setAdapter(adapterXml);
				}
				String server = pre.getString("aserver", "");
				if (!"".equals(server)) {
					aserverSpinner.setSelection(Integer.parseInt(server));
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// The JSON list is shown until the version listener first fires.
		aserverSpinner.setAdapter(adapterJson);

		String vesion = pre.getString("averion", "");
		if (!"".equals(vesion)) {
			// Setting the saved version fires the listener above, which restores the saved server
			// position as well.
			aserverVesion.setSelection(Integer.parseInt(vesion));
		}
		String loginName = pre.getString("loginName", "");
		if (!"".equals(loginName)) {
			loginNameEditText.setText(loginName);
		}
		String passWord = pre.getString("password", "");
		if (!"".equals(passWord)) {
			passwordEditText.setText(passWord);
		}

		aLoginAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.user_login)
				.setView(view)
				.setPositiveButton(R.string.login,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Empty fields only toast; otherwise a ProgressThread with code 0
								// reaches aHandler's login branch, which dismisses this dialog.
								if (aValidate()) {
									ProgressDialog pd = new ProgressDialog(
											GpsWebMap.this);
									pd.setMessage("正在登录...");
									pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									pd.show();
									pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
										public void onDismiss(
												DialogInterface dialog) {
										}
									});
									ProgressThread lpt = new ProgressThread(
											aHandler, pd, 0);
									lpt.start();
								} else {
									toast("该项不能为空");
								}
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
	}

	/**
	 * True only when both the login name and the password are non-empty.
	 */
	private boolean aValidate() {
		String loginName = loginNameEditText.getText() + "";
		String password = passwordEditText.getText() + "";
		if ("".equals(loginName) || "".equals(password)) {
			return false;
		}
		return true;
	}

	/**
	 * Builds the enterprise login dialog the same way as loadaLoginView, using the keys "vesion",
	 * "server", "userName" and "userPwd".
	 */
	public void loadLoginView(View loginView) {
		serverVesion = (Spinner) loginView.findViewById(R.id.serverVesion);
		serverSpinner = (Spinner) loginView.findViewById(R.id.serverSpinner);
		userNameEditText = (EditText) loginView.findViewById(R.id.userNameEditText);
		userPwdEditText = (EditText) loginView.findViewById(R.id.userPwdEditText);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(getString(R.string.new_vesion));
		adapter.add(getString(R.string.old_vesion));

		serverVesion.setAdapter(adapter);
		serverVesion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					serverSpinner.setAdapter(adapterJson);
				} else {
					serverSpinner.setAdapter(adapterXml);
				}
				String server = pre.getString("server", "");
				if (!server.equals("")) {
					serverSpinner.setSelection(Integer.parseInt(server));
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		serverSpinner.setAdapter(adapterJson);

		String vesion = pre.getString("vesion", "");
		if (!vesion.equals("")) {
			serverVesion.setSelection(Integer.parseInt(vesion));
		}
		String userName = pre.getString("userName", "");
		if (!userName.equals("")) {
			userNameEditText.setText(userName);
		}
		String userPwd = pre.getString("userPwd", "");
		if (!userPwd.equals("")) {
			userPwdEditText.setText(userPwd);
		}
		loginAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.user_login)
				.setView(loginView)
				.setPositiveButton(R.string.login,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								if (validate()) {
									ProgressDialog pd = new ProgressDialog(
											GpsWebMap.this);
									pd.setMessage("正在登录...");
									pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									pd.show();
									// After a successful login the dismissal opens the vehicle
									// tree straight away.
									pd.setOnDismissListener(new DialogInterface.OnDismissListener() {

										public void onDismiss(
												DialogInterface dialog) {
											if (isLogin) {
												allVehiclesMenu();
											}
										}
									});
									// Code 0 reaches mHandler's login branch, which sets isLogin
									// before dismissing pd.
									ProgressThread lpt = new ProgressThread(
											mHandler, pd, 0);
									lpt.start();
								}
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
	}

	/**
	 * Uses the cached raw reply if present; otherwise it fetches the list and caches it only when
	 * it is non-null and not the "网络异常！" sentinel. Each "topics" entry's name and ip go into
	 * serverlistJson and adapterJson at the same index, and a parse failure stops the loop and
	 * keeps the entries already added.
	 */
	public void loadNewServerListJsonData() {
		String jsonStr = pre.getString("jsonStr", "");
		adapterJson = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapterJson.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (jsonStr.equals("")) {
			jsonStr = HttpUtil.queryStringForPost(getString(R.string.new_server_list));

			if (jsonStr != null && !jsonStr.equals("网络异常！")) {
				SharedPreferences.Editor editor = getSharedPreferences(
						SERVER_DATA, MODE_PRIVATE).edit();
				editor.putString("jsonStr", jsonStr);
				editor.commit();
			}
		}
		JSONArray jsonArray;
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			jsonArray = (JSONArray) jsonObject.get("topics");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = (JSONObject) jsonArray.get(i);
				Server s = new Server();
				s.setName(json.getString("name"));
				s.setIp(json.getString("ip"));
				serverlistJson.add(s);
				adapterJson.add(json.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same cache-or-fetch rule for the XML list; any failure, including a null reply, is caught
	 * and leaves the lists with what was added before it.
	 */
	public void loadOldServerListXmlData() {
		String xmlStr = pre.getString("xmlStr", "");
		adapterXml = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapterXml.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (xmlStr.equals("")) {
			xmlStr = HttpUtil.queryStringForPost(getString(R.string.old_server_list));
			if (xmlStr != null && !xmlStr.equals("网络异常！")) {
				SharedPreferences.Editor editor = getSharedPreferences(
						SERVER_DATA, MODE_PRIVATE).edit();
				editor.putString("xmlStr", xmlStr);
				editor.commit();
			}
		}
		try {
			// Re-reads the string's ISO-8859-1 bytes as UTF-8, so text that was decoded as single
			// bytes becomes proper multi-byte characters, and drops newlines before parsing.
			xmlStr = EncodingUtils.getString(xmlStr.getBytes("ISO-8859-1"), "UTF-8")
					.replaceAll("\n", "");
			XMLServerHandler xmlserverHandler = new XMLServerHandler();
			GpsMobileService.parseXML(xmlStr, xmlserverHandler);
			List<Server> list = xmlserverHandler.getServers();
			for (int i = 0; i < list.size(); i++) {
				Server s = new Server();
				s.setName(list.get(i).getName());
				s.setIp(list.get(i).getIp());
				serverlistXml.add(s);
				adapterXml.add(list.get(i).getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toasts for the first missing field, checking the name before the password, and returns true
	 * only when both are filled.
	 */
	private boolean validate() {
		boolean b = false;
		if (userNameEditText.getText().toString().equals("")) {
			toast("用户名称是必填项！");
		} else if (userPwdEditText.getText().toString().equals("")) {
			toast("用户密码是必填项！");
		} else {
			b = true;
		}
		return b;
	}

	private void toast(String msg) {
		Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		t.show();
	}

	private static String escapeJs(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '%' || c == '<'
					|| c == '>' || c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns true only for a JSON reply with success 1, storing the decoded data in
	 * groups_vehicles_xml; the "网络异常！" sentinel fails JSON parsing, is caught, and gives false.
	 */
	private boolean isLoginFn() {
		String username = userNameEditText.getText().toString();
		String pwd = userPwdEditText.getText().toString();
		String result = queryLogin(username, pwd);
		JSONObject jsonObject;
		boolean b = false;
		try {
			jsonObject = new JSONObject(result);
			int isSuc = jsonObject.getInt("success");
			if (isSuc == 1) {
				b = true;
				String tempxml = jsonObject.getString("data");
				groups_vehicles_xml = new String(Base64.decode(tempxml), "UTF-8");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Builds "login&user&password", encodes its UTF-8 bytes in Base64, and sends it as the sid
	 * parameter; the new version sends the password through md5String, the old one sends it as
	 * typed. It also sets url as a side effect.
	 */
	private String queryLogin(String username, String password) {
		Md5 md5 = new Md5();
		String queryString = "";
		// A negative position means the spinner has no entries, so no request is made.
		if (serverSpinner.getSelectedItemPosition() < 0) {// 没有取到服务器列表
			return "网络异常！";
		}
		if (serverVesion.getSelectedItemPosition() == 0) {
			queryString = GpsEvent.login + "&" + username + "&"
					+ md5.md5String(password);
			String ip = serverlistJson.get(serverSpinner.getSelectedItemPosition()).getIp();
			url = "http://" + ip + ":89/gpsonline/";
		} else {
			queryString = GpsEvent.login + "&" + username + "&" + password;
			String ip = serverlistXml.get(serverSpinner.getSelectedItemPosition()).getIp();
			url = "http://" + ip + ":89/reports/";
		}
		try {
			queryString = Base64.encode(queryString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String result = HttpUtil.queryStringForPost(url
				+ "GpsMobileInterface?sid=" + queryString);
		return result;
	}

	/**
	 * Same shape as queryLogin with the vhcLogin event; the password is sent as typed for both
	 * versions, and url is set for later position queries.
	 */
	private String queryVhcLogin(String username, String password) {
		String queryString = "";
		if (aserverSpinner.getSelectedItemPosition() < 0) {// 没有取到服务器列表
			return "网络异常！";
		}
		if (aserverVesion.getSelectedItemPosition() == 0) {
			queryString = GpsEvent.vhcLogin + "&" + username + "&" + password;
			String ip = serverlistJson.get(aserverSpinner.getSelectedItemPosition()).getIp();
			url = "http://" + ip + ":89/gpsonline/";
		} else {
			queryString = GpsEvent.vhcLogin + "&" + username + "&" + password;
			String ip = serverlistXml.get(aserverSpinner.getSelectedItemPosition()).getIp();
			url = "http://" + ip + ":89/reports/";
		}
		try {
			queryString = Base64.encode(queryString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String result = HttpUtil.queryStringForPost(url
				+ "GpsMobileInterface?sid=" + queryString);
		return result;
	}

	/**
	 * vhcIds is one id or a comma-joined list; the query goes to whichever server the last login
	 * query chose.
	 */
	public String queryPositionLast(String vhcIds) {
		String queryString = GpsEvent.positionlast + "&" + vhcIds;
		try {
			queryString = Base64.encode(queryString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String result = HttpUtil.queryStringForPost(url
				+ "GpsMobileInterface?sid=" + queryString);
		return result;
	}

	/**
	 * Builds the group tree once from groups_vehicles_xml and reuses the dialog afterwards; each
	 * group becomes a node named after the group with its vehicles as children. selectVehicles is
	 * given to the adapter, and the select button reads it through updateSelectedVehicle.
	 */
	private void allVehiclesMenu() {
		if (groupAlertDialog == null) {
			XMLContentHandler xmlContentHandler = new XMLContentHandler();
			GpsMobileService.parseXML(groups_vehicles_xml, xmlContentHandler);
			List<Group> groups = xmlContentHandler.getGroups();
			ExpandableListView evl = new ExpandableListView(this);
			TreeViewAdapter adapter = new TreeViewAdapter(this, 36,
					selectVehicles);
			List<TreeViewAdapter.TreeNode> treeNode = adapter.GetTreeNode();
			for (int i = 0; i < groups.size(); i++) {
				TreeViewAdapter.TreeNode node = new TreeViewAdapter.TreeNode();
				Group g = groups.get(i);
				node.parent = g.getName();// 父节点显示分组名称
				List<Vehicle> vehicles = g.getVehicles();// 获取组内车辆信息
				for (int ii = 0; ii < vehicles.size(); ii++) {
					node.childs.add(vehicles.get(ii));
				}
				treeNode.add(node);
			}
			adapter.UpdateTreeNode(treeNode);
			evl.setAdapter(adapter);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.all_vehicles);
			builder.setView(evl);
			builder.setPositiveButton(R.string.select,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							selectedAlertDialog = null;
							ProgressDialog pd = new ProgressDialog(
									GpsWebMap.this);
							pd.setMessage("正在读取车辆信息...");
							pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pd.show();
							// Code 1 reaches mHandler's refresh branch now; the timer below
							// repeats it every 60,000 ms, replacing any earlier selectTimer.
							ProgressThread lpt = new ProgressThread(mHandler,
									pd, 1);
							lpt.start();
							// 设定定时器，每隔1分钟刷新一次所选车辆位置
							TimerTask task = new TimerTask() {
								public void run() {
									Message message = new Message();
									message.arg1 = 1;
									mHandler.handleMessage(message);
								}
							};
							if (selectTimer != null) {
								selectTimer.cancel();
							}
							selectTimer = new Timer(true);
							selectTimer.schedule(task, 60 * 1000, 60 * 1000);
						}
					});
			groupAlertDialog = builder.create();
		}
		groupAlertDialog.show();
	}

	/**
	 * Visibility only ever widens, since the flags are never reset. After a personal login, group
	 * 0 hides and groups 1 and 3 show; after an enterprise login, group 2 shows; an upload hides
	 * group 0.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (isLogin) {
			menu.setGroupVisible(0, false);
			menu.setGroupVisible(2, true);
		}
		if (isalogin) {
			menu.setGroupVisible(0, false);
			menu.setGroupVisible(1, true);
			menu.setGroupVisible(3, true);
		}
		if (isUpload) {
			menu.setGroupVisible(0, false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Rebuilds the list from selectVehicles each time it opens; tapping an entry closes the dialog
	 * and pans the map to that vehicle.
	 */
	private void selectedVehiclesMenu() {
		ListView lv = new ListView(GpsWebMap.this);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedAlertDialog.dismiss();
				Vehicle vhc = selectVehicles.get(position);
				webView.loadUrl("javascript:panToPoint(" + vhc.getLat() + "," + vhc.getLng() + ")");
			}
		});
		ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < selectVehicles.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String icon = "red_0";
			try {
				icon = ToolUtil.getVhcIcon(ToolUtil.getIconState(selectVehicles.get(i).getCstate(), selectVehicles.get(i).getVeo()),
						ToolUtil.getDiscriptionInt(selectVehicles.get(i).getDirect()));
			} catch (Exception e) {
				// 无法确定状态时使用默认图标
			}
			// getIdentifier returns 0 when no drawable has that name, so unknown icons show no
			// image.
			map.put("ItemImage", getResources().getIdentifier(icon, "drawable", "cd.cn.lantaria"));
			map.put("ItemVhcCode", selectVehicles.get(i).getName().trim());
			mylist.add(map);
		}
		SimpleAdapter mSchedule = new SimpleAdapter(this, mylist,
				R.layout.selecete_vhc_item,
				new String[] { "ItemImage", "ItemVhcCode" }, new int[] {
						R.id.ItemImage, R.id.ItemVhcCode });
		lv.setAdapter(mSchedule);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.selected_vehicles);
		builder.setView(lv);
		selectedAlertDialog = builder.create();
		selectedAlertDialog.show();
	}

	/**
	 * Deletes the markers drawn last time, queries the selected ids joined by commas (ids 3, 7 and
	 * 12 give "3,7,12"), replaces selectVehicles with the reply, draws the markers, and copies the
	 * list into preSelectVehicles for the next round.
	 */
	private void updateSelectedVehicle() {
		if (preSelectVehicles.size() > 0) {
			for (int i = 0; i < preSelectVehicles.size(); i++) {
				int vhcId = preSelectVehicles.get(i).getId();
				loadUrl("javascript:delMarker(" + vhcId + ")");
			}
		}

		if (selectVehicles.size() > 0) {
			String vhcsStr = "";
			for (int i = 0; i < selectVehicles.size(); i++) {
				vhcsStr += selectVehicles.get(i).getId().intValue();
				if (i < selectVehicles.size() - 1) {
					vhcsStr += ",";
				}
			}
			String result = queryPositionLast(vhcsStr);
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				if (jsonObject.getInt("success") == 1) {
					String tempxml = jsonObject.getString("data");
					String xml = new String(Base64.decode(tempxml), "UTF-8");
					XMLVHCHandler xmlvhcHandler = new XMLVHCHandler();
					GpsMobileService.parseXML(xml, xmlvhcHandler);
					final List<Vehicle> vehicles = xmlvhcHandler.getVehicles();
					// 所选车辆列表也由界面读写，在界面线程上更新，标记也在界面线程上添加
					runOnUiThread(new Runnable() {
						public void run() {
							// removeAll with the list itself empties it.
							selectVehicles.removeAll(selectVehicles);
							selectVehicles.addAll(vehicles);
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			runOnUiThread(new Runnable() {
				public void run() {
					for (int i = 0; i < selectVehicles.size(); i++) {
						Vehicle vehicle = selectVehicles.get(i);
						String icon = "red_0";
						try {
							icon = MapUtil.getVhcIcon(
									MapUtil.getIconState(vehicle.getCstate(), vehicle.getVeo()),
									MapUtil.getDiscriptionInt(vehicle.getDirect()));
						} catch (Exception e) {
						}
						webView.loadUrl("javascript:addMarker(\"file:///android_asset/pic/" + icon
								+ ".gif\", " + vehicle.getLat() + ", " + vehicle.getLng() + ","
								+ vehicle.getId() + ",\"" + escapeJs(vehicle.getName()) + "\",\""
								+ escapeJs(vehicle.getPosinfo()) + "\")");
					}
				}
			});
		}
		// Also runs when nothing is selected, so preSelectVehicles is emptied after its markers
		// are deleted.
		runOnUiThread(new Runnable() {
			public void run() {
				preSelectVehicles.removeAll(preSelectVehicles);
				preSelectVehicles.addAll(selectVehicles);
			}
		});
	}

	/**
	 * The listener does nothing; positions are read later through getLastKnownLocation. Updates
	 * are requested with a 0 ms minimum time and a 1000 m minimum distance, and provider is also
	 * handed to LatLng for uploads.
	 */
	private void locate() {
		listener = new LocationListener() {
			public void onLocationChanged(Location location) {
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		provider = LocationManager.GPS_PROVIDER;
		locationManager.requestLocationUpdates(provider, 0, 1000, listener);// 监听GPS位置信息改变

		TimerTask task = new TimerTask() {
			public void run() {
				marker();
			}
		};
		// A local daemon timer separate from the upload field; its first run is after 60,000 ms,
		// then it runs every 60,000 ms.
		Timer timer = new Timer(true);
		// 设定定时器，每隔1分钟刷新一次用户位置标记
		timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);
	}

	/**
	 * Draws the user's marker from the last GPS fix; with no fix yet, nothing is drawn.
	 */
	private void marker() {
		Location location = locationManager.getLastKnownLocation(provider);
		if (location != null) {
			loadUrl("javascript:initMarker(\"file:///android_asset/pic/user.gif\","
					+ location.getLatitude() + "," + location.getLongitude() + ")");
		}
	}
}
