/*
 * Drives the field-monitor screen: a web-view map, a login and settings menu, and after login a
 * menu to sign in or out, send messages and logs, open the camera and read received messages.
 * Login, sign, message and log requests share one UDP socket through UdpSendOrReceive, with host,
 * port, name and interval read from the preferences the login and settings dialogs write. A
 * successful sign-in starts a Timer of LatLng reports that sign-out or exit cancels. A thread
 * started in onCreate collects datagrams from local port 10082, and onDestroy releases what
 * onCreate and sign-in acquired.
 */
package cn.lantaria.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import cd.cn.lantaria.R;

import cn.lantaria.monitor.program.CameraActivity;
import cn.lantaria.send.UdpSendOrReceive;
import cn.lantaria.util.Base64;
import cn.lantaria.util.LatLng;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;

public class Entrance extends Activity implements Runnable {
	private WebView webView;
	/**
	 * Local asset page; JavaScript is enabled on the view in onCreate so its scripts run.
	 */
	private final String url = "file:///android_asset/map.htm";
	/**
	 * Name of the private preferences file holding ip, port, time, loginName and passWord; every
	 * dialog and sender reads this same file.
	 */
	private static final String TEMP_SMS = "temp_sms";
	private EditText loginName;
	private EditText passWord;
	private EditText port;
	private EditText ip;
	private EditText time;
	private EditText sendMsgContext;
	private EditText sendLogsContext;
	private View sendLogView;
	private View sendMsgView;
	private Handler handler;
	/**
	 * Static, so login and sign-in state outlive a recreated activity in the same process;
	 * onCreate uses isSign to restore the first menu label and isLogin to skip the login dialog.
	 */
	private static boolean isLogin = false;
	private static boolean isSign = false;
	private AlertDialog loginAlertDialog;
	private AlertDialog settingAlertDialog;
	private AlertDialog sendMsgAlertDialog;
	private AlertDialog sendLogsAlertDialog;
	private SharedPreferences sharedPreferences;
	/**
	 * Order must match the index cases in menuShow; entry 0 is swapped between the sign-in and
	 * sign-out labels by sign and onCreate.
	 */
	private final String[] items = new String[] { "员工签到", "发送消息", "接收消息",
			"发送日志", "拍照", "轨迹回放" };
	/**
	 * Filled by the listener thread in run and read on the UI thread in menuShow.
	 */
	private static LinkedList<String> list = new LinkedList<String>();// 收到的消息，最新的在前
	private PowerManager.WakeLock wakeLock;
	private LocationManager locationManager;
	/**
	 * Shared by login, sign, message and log requests; stays null if creation fails in onCreate.
	 */
	private DatagramSocket socket;
	private Timer timer;
	private String provider;
	private LocationListener locationListener;
	private DatagramSocket datagramSocket;// 监听10082端口的socket
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_monitor);
		webView = (WebView) this.findViewById(R.id.myView);
		webView.loadUrl(url);
		webView.setVerticalScrollBarEnabled(false);
		WebSettings webSet = webView.getSettings();
		webSet.setJavaScriptEnabled(true);
		sharedPreferences = getSharedPreferences(TEMP_SMS,
				Context.MODE_PRIVATE);
		LayoutInflater factory = LayoutInflater.from(Entrance.this);
		// 登陆View
		final View loginView = factory.inflate(R.layout.login_monitor, null);
		// 设置View
		final View settingView = factory.inflate(R.layout.setting_monitor, null);
		sendMsgView = factory.inflate(R.layout.sendmsg_monitor, null);
		sendLogView = factory.inflate(R.layout.sendlog_monitor, null);
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			Entrance.this.toast(e.getMessage());
		}
		// Registers GPS updates early; they stay registered until onDestroy removes them.
		locate();
		// 处理登陆结果的Handler
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the UI thread, since the handler was created in onCreate; validateLogin
				// does a UDP round trip and its result replaces isLogin whatever arg1 says.
				isLogin = Entrance.this.validateLogin();
				int result = msg.arg1;
				// A non-zero arg1 with a failed validation shows the wrong name or password toast;
				// arg1 of 0 only prints a line.
				if (result != 0) {
					if (!isLogin) {
						Entrance.this.toast("您的用户名或密码错误");
					}
				} else {
					System.out.println("已经登录过了");
				}
				// msg.obj is expected to be the spinner handed to ProgressThread, so it is closed
				// after either outcome.
				ProgressDialog dialog = (ProgressDialog) msg.obj;
				dialog.dismiss();
			}
		};
		// Each dialog reads sharedPreferences while being built, so that field must be assigned
		// above first.
		loadLoginView(loginView);
		loadSettingView(settingView);
		loadSendMsgView(sendMsgView);
		loadSendLogsView(sendLogView);
		// Restores the sign-out label when a previous instance left isSign true.
		if (isSign) {
			items[0]="员工签退";
		} else {
			Log.v("lantaria","isSign "+isSign);
		}
		if (!isLogin) {
			Log.v("lantaria 没有登录","isSign "+isLogin);
			loginAlertDialog.show();
		}
		// Starts run(), the listener on local port 10082, which lasts until onDestroy closes its
		// socket.
		new Thread(this).start();
		// A partial wake lock keeps the CPU running with the screen off so the report timer and
		// listener keep working.
		acquireWakeLock();
	}
	/**
	 * The listener ignores every callback; the registration asks for GPS updates with no minimum
	 * time and a 1000 m minimum distance, and onDestroy removes it.
	 */
	private void locate() {
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
			}
			public void onProviderDisabled(String s) {
			}
			public void onProviderEnabled(String s) {
			}
			public void onStatusChanged(String s, int i, Bundle bundle) {
			}
		};
		provider = LocationManager.GPS_PROVIDER;
		locationManager.requestLocationUpdates(provider, 0, 1000,
				locationListener);
	}
	/**
	 * The interval is the time preference in minutes when it is 1 to 10, else 60000 ms: "5" gives
	 * 5*60*1000 = 300000 ms, while "", "0" or "15" keep 60000. A non-numeric time or port throws
	 * NumberFormatException to the caller.
	 */
	private void sendLatLng() throws SocketException {
		String timeText = sharedPreferences.getString("time", "").trim();
		long timeLong = 60000;
		if (timeText == null || timeText.equals("")) {
		} else {
			int minutes = Integer.parseInt(timeText);
			if (minutes <= 10 && minutes > 0) {
				timeLong = Integer.parseInt(timeText) * 60 * 1000;
			}
		}
		String loginName = sharedPreferences.getString("loginName", "");
		String address = sharedPreferences.getString("ip", "");
		// Publishes the preferences through a static field for other code that reads them.
		Util.sharedPreferences = sharedPreferences;
		int portValue = Integer.parseInt(sharedPreferences.getString("port", "").trim());
		// A new Timer on each call; the first report runs at once, then every timeLong ms, and
		// sign-out or exit cancels it.
		timer = new Timer();
		// 定位报文用单独的socket，其回执不会被登录、签到、消息的应答读到
		timer.schedule(new LatLng(new DatagramSocket(), provider, locationManager, address, portValue, loginName + ""),
				new Date(), timeLong);
	}
	/**
	 * The null check keeps a second lock from being created while one is held.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this
					.getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}
	/**
	 * Clears the field so acquireWakeLock could take a new lock.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	@Override
	protected void onDestroy() {
		// Releases the wake lock, GPS updates, report timer and request socket in turn.
		releaseWakeLock();
		locationManager.removeUpdates(locationListener);
		if (timer != null) {
			timer.cancel();
		}
		if (socket != null) {
			socket.close();
		}
		if (datagramSocket != null) {// 监听线程随之结束，端口释放
			datagramSocket.close();
		}
		super.onDestroy();
	}
	private void toast(String msg) {
		Toast t = Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_LONG);
		t.show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/*
		 * add()方法的四个参数， 依次是 1、组别。如果不分组的话就写Menu.NONE, 2.Id,这个很重要，Android根据这个Id来确定不同的菜单
		 * 3.顺序，那个菜单现在在前面由这个参数的大小决定 4.文本，菜单的显示文本
		 */
		menu.add(1, Menu.FIRST, 4, R.string.loginText);
		// Group 1 holds login and settings, shown before login; group 2 holds the feature menu and
		// exit, hidden until onPrepareOptionsMenu sees isLogin.
		menu.add(1, Menu.FIRST + 1, 5, R.string.settingText);
		menu.add(2, Menu.FIRST + 2, 1, R.string.menuText);
		menu.add(2, Menu.FIRST + 3, 2, R.string.exitText);
		menu.setGroupVisible(2, false); // 设置组2菜单为不可见
		return super.onCreateOptionsMenu(menu);
	}
	// 此事件每次点击Menu按钮会出发当前事件
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Swaps the groups once logged in; nothing swaps them back while isLogin stays true.
		if (isLogin) {
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(2, true);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// IDs are the ones assigned in onCreateOptionsMenu.
		int id = item.getItemId();
		switch (id) {
		case Menu.FIRST: // 登陆
			loginAlertDialog.show();
			break;
		case Menu.FIRST + 1:// 设置
			settingAlertDialog.show();
			break;
		case Menu.FIRST + 2:// 菜单
			menuShow();
			break;
		case Menu.FIRST + 3: // 退出
			exit();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	// 接收消息
	private void receiveViewShow(String[] args) {
		// args comes from the static list, newest first; the items have no click handler.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("接收消息").setItems(args, null);
		builder.create().show();
	}
	// 菜单的列表显示
	private void menuShow() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menuText).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// isSign chooses the request: 0 sends SIGNIN, 1 sends SIGNOUT.
							final int type = isSign ? 1 : 0;
							// 签到签退要等服务器应答，不在界面线程上等
							new ProgressThread(new Handler() {
								@Override
								public void handleMessage(Message msg) {
									// The sign handler never reads msg.obj, which is why null is
									// passed as the dialog.
									Entrance.this.sign(type);
								}
							}, null, 0).start();
							break;
						// Clears the previous text before reopening the reused dialog.
						case 1:
							((EditText)sendMsgView.findViewById(R.id.sendMessage)).setText("");
							sendMsgAlertDialog.show();
							break;
						case 2:
							// Copies the list into an array when opened; messages arriving later
							// appear on the next open.
							receiveViewShow(list.toArray(new String[list.size()]));
							break;
						case 3:
							((EditText)sendLogView.findViewById(R.id.sendLogs)).setText("");
							sendLogsAlertDialog.show();
							break;
						case 4:
							Intent intent = new Intent(Entrance.this,CameraActivity.class);
							startActivity(intent);
							break;
						case 5:
							// Track playback only shows a notice.
							Entrance.this.toast(" 该功能块还未开放  ");
							break;
						default:
							break;
						}
					}
				});
		builder.create().show();
	}
	// 员工日志
	private void loadSendLogsView(View view) {
		// The dialog is built once; its OK handler needs ip and port saved, and with either empty
		// it does nothing and shows no toast.
		sendLogsContext = (EditText) view.findViewById(R.id.sendLogs);
		sendLogsAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.textlog).setView(view).setPositiveButton(
						R.string.okText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 获取ip 和端口
								final String address = sharedPreferences
										.getString("ip", "");
								final String port = sharedPreferences.getString(
										"port", "");
								final String name = sharedPreferences.getString(
										"loginName", "");
								if (!address.equals("") && !port.equals("")) {
									// Frame is *EX,<name>,BIGMSG,9,<Base64 of the text in the
									// default charset>#.
									final String message = "*EX," + name
											+ ",BIGMSG,9,"
											+ Base64.encode(sendLogsContext
													.getText().toString()
													.getBytes()) + "#";
									System.out.println(message);
									// Runs the request when ProgressThread messages it, then
									// closes the dialog from msg.obj whatever the outcome.
									Handler logHandler = new Handler() {
										@Override
										public void handleMessage(Message msg) {
											UdpSendOrReceive udp;
											try {
												udp = new UdpSendOrReceive(
														socket, address,
														Integer
																.parseInt(port),
														message.getBytes());
												String receive = udp
														.sendForReceive();
												// Success needs a reply containing BIGMSG#; any
												// other reply gives no toast, and exceptions such as
												// a bad port or network error give the failure
												// toast.
												if (receive != null
														&& !receive.equals("")
														&& receive
																.indexOf("BIGMSG#") > -1) {
													Entrance.this
															.toast("发送成功");
												}
											} catch (Exception e) {
												Entrance.this.toast("发送失败 , "
														+ e.getMessage());
											}
											ProgressDialog dialog = (ProgressDialog) msg.obj;
											dialog.dismiss();
										}
									};
									// progressDialog shows the spinner and hands it to
									// ProgressThread, and this handler later dismisses it.
									Entrance.this.progressDialog(logHandler,
											"正在发送...", 0);
								}
							}
						}).setNegativeButton(R.string.cancelText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
	}
	// 签到签退
	private void sign(int type) {
		// Sends a SIGNIN or SIGNOUT frame and changes state only when the reply names that request
		// and the menu label still matches it.
		String loginNameText = sharedPreferences.getString("loginName", "");
		String address = sharedPreferences.getString("ip", "");
		String portText = sharedPreferences.getString("port", "");
		int portValue = Integer.parseInt(portText.trim());
		if (!"".equals(address) && !("").equals(portText)) {
			// Apart from the name and the keyword, the frame is a fixed string.
			String signIn = "*EX," + loginNameText + ","
					+ (type == 0 ? "SIGNIN" : "SIGNOUT")
					+ ",053651,A,0.00,N,0.00,E,0.00,000,180510,FBFFFFFF#";
			try {
				UdpSendOrReceive udp = new UdpSendOrReceive(socket, address,
						portValue, signIn.getBytes());
				// Uses the same shared socket as login and messages.
				String message = udp.sendForReceive();
				if (message != null) {
					if (message.indexOf("SIGNIN#") > -1) {
						// The label guard stops a second SIGNIN reply from scheduling another
						// report timer.
						if(items[0]=="员工签到"){
							items[0] = "员工签退";
							isSign = true;
							Log.v("lantaria 员工签到","isSign "+isSign);
							// Starts the periodic position reports; an error here reaches the
							// catch below before the success toast.
							sendLatLng();
							toast("签到成功");
						}
					}
					if (message.indexOf("SIGNOUT#") > -1) {
						if(items[0]=="员工签退"){
							Log.v("lantaria 员工签退","isSign "+isSign);
							// Stops the reports started at sign-in.
							if(timer!=null){
								timer.cancel();
							}
							items[0] = "员工签到";
							isSign = false;
							toast("签退成功");
						}
					}
				}
			} catch (Exception e) {
				// Covers parse and network errors and any throw from sendLatLng.
				toast("异常 , " + e.getMessage());
			}
		}
	}
	// 退出
	private void exit() {
		// Confirming clears isLogin and stops reports before finishing, and onDestroy releases the
		// rest. isSign keeps its value, so a later onCreate in the same process shows the sign-out
		// label.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您真的要退出吗？").setPositiveButton(R.string.okText,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isLogin = false;
						if(timer!=null){
							timer.cancel();
						}
						Entrance.this.finish();
					}
				}).setNegativeButton(R.string.cancelText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}
	/**
	 * The handler given here is expected to dismiss the dialog it receives in msg.obj, as
	 * logHandler does.
	 */
	public void progressDialog(Handler handler, String message, int arg1) {
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(message);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();
		new ProgressThread(handler, progress, 0).start();
	}
	// 发送MSG的View
	private void loadSendMsgView(View view) {

		// Same pattern as the log dialog, except that an unset ip or port gives a toast.
		sendMsgContext = (EditText) view.findViewById(R.id.sendMessage);
		sendMsgAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.sendMsgText).setView(view).setPositiveButton(
						R.string.okText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 获取ip 和端口
								final String address = sharedPreferences
										.getString("ip", "");
								final String port = sharedPreferences.getString(
										"port", "");
								final String name = sharedPreferences.getString(
										"loginName", "");
								// 发送消息
								if (address == null || port == null || address.equals("")
										|| port.equals("")) {
									Entrance.this.toast("请先设置ip端口信息");
								} else {
									// Frame is *EX,<name>,MSG,<fixed fields>,9,<Base64 of the
									// text>#.
									final String message = "*EX,"
											+ name
											+ ",MSG,053651,A,00.0,N,00.0,E,0.00,000,180510,FBFFFFFF,9,"
											+ Base64.encode(sendMsgContext
													.getText().toString()
													.getBytes()) + "#";
									try {
										Handler sendHandler = new Handler() {
											@Override
											public void handleMessage(
													Message msg) {
												UdpSendOrReceive udp;
												try {
													udp = new UdpSendOrReceive(
															socket, address,
															Integer
																	.parseInt(port),
															message.getBytes());
													String receive = udp
															.sendForReceive();
													// A reply containing MSG# counts as success; other
													// replies give no toast.
													if (receive != null
															&& receive
																	.indexOf("MSG#") > -1) {
														Entrance.this
																.toast("发送成功");
													}
												} catch (Exception e) {
													e.printStackTrace();
													Entrance.this
															.toast("发送失败,"
																	+ e.getMessage());
												}
												ProgressDialog dialog = (ProgressDialog) msg.obj;
												dialog.dismiss();
											}
										};
										// 显示发送中的进度框
										final ProgressDialog progress = new ProgressDialog(
												Entrance.this);
										progress
												.setMessage("正在发送...");
										progress
												.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										progress.show();
										// As in progressDialog, the thread hands the spinner back
										// to sendHandler through msg.obj.
										new ProgressThread(sendHandler,
												progress, 0).start();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}).setNegativeButton(R.string.cancelText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
	}

	/**
	 * Prefills the three fields from preferences once, when onCreate runs; OK stores the raw text
	 * without checks, so a non-numeric port or time surfaces later as a NumberFormatException in
	 * the senders.
	 */
	private void loadSettingView(View view) {
		ip = (EditText) view.findViewById(R.id.ip);
		port = (EditText) view.findViewById(R.id.port);
		time = (EditText) view.findViewById(R.id.time);
		String ipText = sharedPreferences.getString("ip", "");
		String portText = sharedPreferences.getString("port", "");
		String timeText = sharedPreferences.getString("time", "");
		if (!ipText.equals("")) {
			ip.setText(ipText);
		}
		if (!portText.equals("")) {
			port.setText(portText);
		}
		if(!timeText.equals("")){
			time.setText(timeText);
		}
		settingAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.settingText).setView(view).setPositiveButton(
						R.string.okText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Same file as sharedPreferences, so later reads see the new
								// values after commit.
								SharedPreferences sp = getSharedPreferences(
										TEMP_SMS, MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("ip", ip.getText().toString());
								editor.putString("port", port.getText()
										.toString());
								editor.putString("time", time.getText()
										.toString());
								editor.commit();
							}
						}).setNegativeButton(R.string.cancelText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirm dialog; OK finishes and ends the process with System.exit, which
		// also resets the static flags and message list.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			new AlertDialog.Builder(Entrance.this).setTitle(R.string.exitText)
					.setMessage(R.string.exitMessage).setPositiveButton(
							R.string.okText,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isLogin = false;
									Entrance.this.finish();
									System.exit(0);
								}
							}).setNegativeButton(R.string.cancelText,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			return true;// 由确认框决定是否退出
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadLoginView(View view) {
		loginName = (EditText) view.findViewById(R.id.loginName);
		passWord = (EditText) view.findViewById(R.id.passWord);
		// Prefills name and password from the values saved by the last login attempt.
		String loginNameText = sharedPreferences.getString("loginName", "");
		String passWordText = sharedPreferences.getString("passWord", "");
		if (!loginNameText.equals("")) {
			loginName.setText(loginNameText);
		}
		if (!passWordText.equals("")) {
			passWord.setText(passWordText);
		}
		loginAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.userLoginText).setView(view).setPositiveButton(
						R.string.loginText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								SharedPreferences shareEditor = getSharedPreferences(
										TEMP_SMS, MODE_PRIVATE);
								// Saves both fields before the empty check, so blank values are
								// stored too.
								SharedPreferences.Editor editor = shareEditor
										.edit();
								editor.putString("loginName", loginName
										.getText().toString());
								editor.putString("passWord", passWord.getText()
										.toString());
								editor.commit();
								if (validateEmpty()) {
									final ProgressDialog progress = new ProgressDialog(
											Entrance.this);
									progress
											.setMessage("正在登录...");
									progress
											.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									progress.show();
									// Uses the shared handler from onCreate, which validates and
									// dismisses this spinner.
									new ProgressThread(handler, progress, 1)
											.start();
								}
							}
						}).setNegativeButton(R.string.cancelText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
	}

	// 验证是否登陆成功
	private boolean validateLogin() {
		// Returns true only if ip and port are set and the reply contains TRUE#; name and password
		// come from the fields, not preferences. A null reply or bad port throws, is caught with a
		// network toast, and yields false.
		boolean result = false;
		String name = loginName.getText().toString();
		String pwd = passWord.getText().toString();
		String address = sharedPreferences.getString("ip", "");
		String port = sharedPreferences.getString("port", "");
		if (!"".equals(address) && !"".equals(port)) {
			// Frame is *EX,<name>,LOGIN,<name>,<pwd># with a trailing space.
			String msg = "*EX," + name + ",LOGIN," + name + "," + pwd + "# ";
			try {
				// 发送消息
				System.out.println("IP:" + address + "\nPort:" + port);
				UdpSendOrReceive udp = new UdpSendOrReceive(socket, address,
						Integer.parseInt(port), msg.getBytes());
				String receive = udp.sendForReceive();
				if (receive.indexOf("TRUE#") > -1) {
					result = true;
				}
			} catch (Exception e) {
				Entrance.this.toast("网络异常");
			}
		}
		return result;
	}
	private boolean validateEmpty() {
		// Checks the name first, so an empty name hides an empty password.
		boolean result = false;
		String username = loginName.getText().toString();
		String pwd = passWord.getText().toString();
		if (username.equals("")) {
			Entrance.this.toast("用户名必须填写");
		} else if (pwd.equals("")) {
			Entrance.this.toast("密码名必须填写");
		} else {
			result = true;
		}
		return result;
	}
	@Override
	public void run() {
		// Binds local port 10082 and loops on receive until an exception ends the thread.
		DatagramPacket packet = null;
		try {
			// 监听本地10082端口
			datagramSocket = new DatagramSocket(10082);
		} catch (Exception e) {
			// If binding fails, datagramSocket stays null and the receive call below fails, ending
			// the thread.
			e.printStackTrace();
			System.out.println("抛出异常信息：" + e.getMessage());
		}
		if ("".equals(ip) || "".equals(port)) {

		} else {
			try {
				// Datagrams longer than 1024 bytes are cut to the buffer size.
				byte bufArray[] = new byte[1024];
				String message = null;
				while (true) {
					// A new packet each time resets its length to the full buffer, since receive
					// shrinks it to the last datagram.
					packet = new DatagramPacket(bufArray, bufArray.length);
					datagramSocket.receive(packet);
					// Decodes only the received bytes as GB2312 into a new String, so reusing the
					// buffer does not alter stored messages.
					message = new String(packet.getData(), 0, packet
							.getLength(), "GB2312");
					System.out.println(" print message:" + message);
					list.addFirst(message);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
