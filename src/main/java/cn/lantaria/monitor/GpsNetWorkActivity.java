/*
 * Runs a map page in a WebView, registers for GPS updates and exchanges text commands with a
 * server over one UDP DatagramSocket. Dialogs built once in onCreate collect login, server
 * settings, messages and logs, and store values in the "temp_sms" preferences that every send path
 * reads back. Logging in starts a thread running this activity's run() loop, which reads replies:
 * a login confirmation starts periodic position reports, sign replies flip items[0] and isSign,
 * incoming messages join the shared list, and SINGLE or CONTINUE commands send one or repeated
 * reports. The static isLogin and isSign flags outlive a recreated activity and decide which menu
 * group and label show.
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
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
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

import cn.lantaria.send.UdpSendOrReceive;
import cn.lantaria.util.Base64;
import cn.lantaria.util.LatLng;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.ShowDialogThread;
import cn.lantaria.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * gps更新程序
 */
public class GpsNetWorkActivity extends Activity implements Runnable {

	private WebView webView;
	// 保持唤醒的锁
	private PowerManager.WakeLock wakeLock;
	/**
	 * Set only when run() sees a LOGIN reply containing TRUE#, cleared on exit; onCreate shows the
	 * login dialog only while it is false, and onPrepareOptionsMenu swaps menu groups once it is
	 * true.
	 */
	private static boolean isLogin = false;
	/**
	 * Tracks whether the last confirmed server reply was a sign-in; menuShow reads it to choose
	 * SIGNIN or SIGNOUT.
	 */
	private static boolean isSign = false;
	private final String url = "file:///android_asset/map.htm";
	// 验证消息
	private AlertDialog loginAlertDialog;
	// 设置消息
	private AlertDialog settingAlertDialog;
	// 发送消息
	private AlertDialog sendMsgAlertDialog;
	// 发送日志
	private AlertDialog sendLogsAlertDialog;
	// 发送日志的View
	private View sendLogView;
	// 发送消息的View
	private View sendMsgView;
	// 文件存储
	private static final String TEMP_SMS = "temp_sms";
	private SharedPreferences sharedPreferences;
	// gps网络版本的参数
	private EditText loginName;
	private EditText passWord;
	private EditText ip;
	private EditText port;
	private EditText time;
	private EditText sendMsgContext;
	private EditText sendLogsContext;
	/**
	 * Static and shared with the receive thread; items[0] is swapped between the sign-in and
	 * sign-out labels, and run() compares it with == against the same literals, which works
	 * because string literals are interned, so any new assignment must use those exact literals.
	 */
	private static final String[] items = { "员工签到", "发送消息", "接收消息", "发送日志", "拍照", };
	// gps的参数
	private LocationManager locationManager;
	private Timer timer;
	/**
	 * Holds the last Message handled by a login or send handler; run() casts its obj to
	 * ProgressDialog to dismiss the spinner when the matching reply arrives, so it must be set
	 * before the reply comes in.
	 */
	private Message message; // 进度条的消息控制
	/**
	 * One socket both sends and receives: replies come back to its local port, which is where
	 * run() blocks in receive.
	 */
	private DatagramSocket socket;// 进行udp监听的进程
	/**
	 * Newest message first; guarded by synchronizing on the list itself because the receive thread
	 * adds and the UI thread copies.
	 */
	private LinkedList<String> list = null;// 消息队列
	private String provider;// gps数据提供者
	/**
	 * Snapshot of the list taken in menuShow; the receive dialog's click handler indexes it by
	 * row.
	 */
	private String[] args;
	private LocationListener locationListener;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_monitor);
		// 初始化视图
		webView = (WebView) findViewById(R.id.myView);
		// Loads the bundled map page; JavaScript is enabled just after so the page's scripts run.
		webView.loadUrl(url);
		webView.setVerticalScrollBarEnabled(false);
		WebSettings webSet = webView.getSettings();
		webSet.setJavaScriptEnabled(true);
		// 加载存在文件中的数据
		// 参数
		sharedPreferences = getSharedPreferences(TEMP_SMS, MODE_PRIVATE);
		// inflate xml
		LayoutInflater factory = LayoutInflater.from(this);
		View loginview = factory.inflate(R.layout.login_monitor, null);
		View settingView = factory.inflate(R.layout.setting_monitor, null);
		sendMsgView = factory.inflate(R.layout.sendmsg_monitor, null);
		sendLogView = factory.inflate(R.layout.sendlog_monitor, null);
		// 获得系统的gps管理器
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// If creation fails the socket stays null and every later send or receive on it fails
			// at that point.
			socket = new DatagramSocket();
		} catch (SocketException e) {
			toast(e.getMessage());
		}
		// 注册gps位置监听
		locate();
		loadLoginView(loginview);
		loadSettingView(settingView);
		loadSendMsgView(sendMsgView);
		loadSendLogsView(sendLogView);
		// Restores the sign-out label when isSign survived from an earlier instance of the
		// activity.
		if (isSign) {
			items[0] = "员工签退";
		}
		if (!isLogin) {
			loginAlertDialog.show();
		}
		acquireWakeLock();
		// The list field starts null for each instance, so this always creates a fresh queue here.
		if (list == null) {
			list = new LinkedList<String>();
		}
	}

	/**
	 * Registers a listener whose callbacks are empty; positions are read elsewhere through
	 * locationManager and provider, which are passed to LatLng, so the registration mainly keeps
	 * the GPS provider active.
	 */
	private void locate() {
		locationListener = new LocationListener() {
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}

			public void onLocationChanged(Location location) {
			}
		};
		provider = LocationManager.GPS_PROVIDER;
		System.out.println("不存在 【网络】GPS数据--------" + provider);
		if (provider == null || "".equals(provider)) {
			System.out.println("不存在 【网络】GPS数据--------");
		}
		// Arguments are minimum time 0 ms and minimum distance 1000 metres between updates.
		locationManager.requestLocationUpdates(provider, 0, 1000,
				locationListener);
	}

	/**
	 * 保持手机唤醒
	 */
	private void acquireWakeLock() {
		// The null check makes repeated calls hold only one lock; PARTIAL_WAKE_LOCK keeps the CPU
		// running with the screen off so timers and the receive loop continue.
		if (null == wakeLock) {
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this
					.getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	/**
	 * 允许手机休眠
	 */
	private void releaseWakeLock() {
		if (null != wakeLock && wakeLock.isHeld()) {
			wakeLock.release();
			// Clearing the field lets a later acquireWakeLock create and take a new lock.
			wakeLock = null;
		}
	}

	/**
	 * 当退出时需要释放手机WakeLock
	 */
	protected void onDestroy() {
		releaseWakeLock();
		// Stops the GPS listener registered in locate(); the position timer is cancelled only in
		// exit().
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	/**
	 * toast提示，没有Looper的线程中会先准备Looper
	 */
	private void toast(String msg) {
		// On a thread without a Looper this prepares one and then enters Looper.loop(), which
		// blocks that thread until its looper quits; on the UI thread it just shows the toast.
		boolean ownLooper = Looper.myLooper() == null;
		if (ownLooper) {
			Looper.prepare();
		}
		Toast t = Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_LONG);
		t.show();
		if (ownLooper) {
			Looper.loop();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 1 (login, settings) shows before login; group 2 (function menu, exit) is hidden
		// here and shown by onPrepareOptionsMenu once isLogin is true.
		menu.add(1, 1, 4, R.string.loginText);
		menu.add(1, 2, 5, R.string.settingText);
		menu.add(2, 3, 1, R.string.menuText);
		menu.add(2, 4, 2, R.string.exitText);
		menu.setGroupVisible(2, false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		if (isLogin) {
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(2, true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids 1 to 4 match the ids given in onCreateOptionsMenu.
		switch (item.getItemId()) {
		case 1:
			loginAlertDialog.show();
			break;
		case 2:
			settingAlertDialog.show();
			break;
		case 3:
			menuShow();
			break;
		case 4:
			exit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 接受消息(显示)
	 */
	private void receiveViewShow(final String[] msg) {
		// Each row shows one message text; tapping row which opens ViewMessage with args[which],
		// so args must be the same array that menuShow passed in.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("接收消息").setItems(msg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(GpsNetWorkActivity.this,
								ViewMessage.class);
						intent.putExtra("message", args[which]);
						startActivity(intent);
					}
				});
		builder.create().show();
	}

	/**
	 * menu形式的显示
	 */
	private void menuShow() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menuText).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Positions follow the items array, whose first label changes with isSign.
						switch (which) {
						case 0:
							int s = 0;
							if (isSign) {
								s = 1;
							}
							// Sends SIGNOUT (1) when already signed in, otherwise SIGNIN (0); the
							// label and isSign change only when run() receives the matching
							// confirmation.
							sign(s);
							break;
						case 1:
							// 发送消息
							((EditText) sendMsgView.findViewById(R.id.sendMessage)).setText("");
							sendMsgAlertDialog.show();
							break;
						case 2:
							//显示消息
							synchronized (list) {// 消息列表由接收线程和界面共用
								// Copies under the lock so the receive thread cannot add or trim
								// while the array is filled.
								args=new String[list.size()];
								if(list!=null){
									for(int i=0;i<list.size();i++){
										args[i]=list.get(i);
									}
								}
							}
							receiveViewShow(args);
							break;
						case 3:
							// 发送日志
							((EditText) sendLogView.findViewById(R.id.sendLogs)).setText("");
							sendLogsAlertDialog.show();
							break;
						case 4:
							// 拍照
							toast("该功能块还未开放");
							break;
						case 5:
							toast("该功能块还未开放");
							break;
						}
					}
				});
		builder.create().show();
	}

	/**
	 * 发送日志
	 */
	private void loadSendLogsView(View view) {
		sendLogsContext = (EditText) view.findViewById(R.id.sendLogs);
		sendLogsAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.textlog)
				.setView(view)
				.setPositiveButton(R.string.okText,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Reads the server address from preferences at click time, so the
								// latest saved settings are used; with no ip or port it returns
								// without a message.
								final String address=sharedPreferences.getString("ip", "");
								final String port=sharedPreferences.getString("port", "");
								String name=sharedPreferences.getString("loginName", "");
								if(address.equals("")||port.equals("")){
									return;
								}
								// Frame is *EX,name,BIGMSG,9, then the Base64 of the log text,
								// then #.
								final String sendMsg="*EX,"+name+",BIGMSG,9,"+Base64.encode(sendLogsContext.getText().toString().getBytes())+"#";
								// Created on the clicking (UI) thread's looper; on failure it
								// dismisses the spinner carried in msg.obj, while on success the
								// spinner is dismissed by run() when a RECVED ... BIGMSG# reply
								// arrives.
								Handler logHandler = new Handler() {
									public void handleMessage(final Message msg) {
										try {
											message = msg;
											UdpSendOrReceive udp = new UdpSendOrReceive(
													socket, address,
													Integer.parseInt(port),sendMsg.getBytes());
											udp.send();
										} catch (Exception e) {
											((ProgressDialog) msg.obj).dismiss();
											toast("发送失败");
										}
									};
								};
								progressDialog(logHandler,"正在发送...",0);
							}
						})
				.setNegativeButton(R.string.cancelText,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
	}

	/**
	 * 员工签到0，签退1
	 */
	private void sign(int type) {
		// Port must already be set to a number: an empty or non-numeric value makes parseInt throw
		// NumberFormatException here, before the empty-address check.
		String loginNameText = sharedPreferences.getString("loginName", "");
		String address = sharedPreferences.getString("ip", "");
		int port = Integer.parseInt(sharedPreferences.getString("port", "")
				.trim());
		if ("".equals(address) || "".equals(port)) {
			return;
		}
		// For login name u1 and type 0 this yields *EX,u1,SIGNIN, followed by fixed constant
		// fields and #.
		String signInStr = "*EX," + loginNameText + ","
				+ (type == 0 ? "SIGNIN" : "SIGNOUT")
				+ ",053651,A,0.00,N,0.00,E,0.00,000,180510,FBFFFFFF#";
		System.out.println("signout : " + signInStr);
		UdpSendOrReceive udp = new UdpSendOrReceive(socket, address, port,
				signInStr.getBytes());
		try {
			udp.send();
		} catch (IOException e) {
			e.printStackTrace();
			toast("网络异常");
		}
	}

	/**
	 * 退出功能的加载
	 */
	private void exit() {
		new AlertDialog.Builder(GpsNetWorkActivity.this)
				.setMessage("您真的要退出吗？")
				.setPositiveButton(R.string.okText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Clearing isLogin and cancelling the position timer before
								// finish() lets the next instance show the login dialog and stops
								// reports.
								isLogin = false;
								if (timer != null) {
									timer.cancel();
								}
								finish();
							}
						})
				.setNegativeButton(R.string.cancelText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create().show();
	}

	/**
	 * 显示进度条，并启动线程交给handler处理
	 */
	public void progressDialog(Handler handler, String msg, int type) {
		// Shows a spinner and hands it with the handler to ProgressThread; the handler code casts
		// msg.obj back to ProgressDialog to dismiss it.
		ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(msg);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();
		ProgressThread thread = new ProgressThread(handler, progress, 0);
		thread.start();
	}

	/**
	 * 构建发送消息
	 * 
	 * @param view
	 */
	private void loadSendMsgView(View view) {
		sendMsgContext = (EditText) view.findViewById(R.id.sendMessage);
		// 【这里是发送消息的逻辑】
		sendMsgAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.sendMsgText)
				.setView(view)
				.setPositiveButton(R.string.okText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								final String address=sharedPreferences.getString("ip", "");
								final String port=sharedPreferences.getString("port", "");
								String name=sharedPreferences.getString("loginName", "");
								
								// Preferences return "" when a key is missing, so the empty-string
								// check below does the real filtering.
								if(address==null||port==null){
									toast("请先设置ip端口信息");
									return;
								}
								if(address.equals("")||port.equals("")){
									toast("请先设置ip端口信息");
									return;
								}
								// Frame is *EX,name,MSG, a block of fixed fields, 9, the Base64 of
								// the text, then #.
								final String send="*EX,"+name+",MSG,053651,A,00.0,N,00.0,E,0.00,000,180510,FBFFFFFF,9,"+Base64.encode(sendMsgContext.getText().toString().getBytes())+"#";
								try{
								// Bound to the main looper and acts only when msg.arg1 is 0;
								// success is confirmed by run() on a RECVED ... MSG# reply, which
								// dismisses the spinner.
								Handler sendHandler = new Handler(Looper.getMainLooper()) {
									public void handleMessage(final Message msg){
										message = msg;
										if(msg.arg1==0){
											try {
												UdpSendOrReceive udp = new UdpSendOrReceive(
														socket, address,
														Integer.parseInt(port),send.getBytes());
												udp.send();
											} catch (Exception e) {
												e.printStackTrace();
												((ProgressDialog) msg.obj).dismiss();
												toast("发送失败");
											}
										}
									};
								};
								ProgressDialog progress = new ProgressDialog(GpsNetWorkActivity.this);
								progress.setMessage("正在发送...");
								progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progress.show();
								ProgressThread thread = new ProgressThread(sendHandler,progress, 0);
								thread.start();
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(R.string.cancelText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();

	}

	/**
	 * 设置 ip、端口和时间
	 */
	private void loadSettingView(View view) {
		ip = (EditText) view.findViewById(R.id.ip);
		port = (EditText) view.findViewById(R.id.port);
		time = (EditText) view.findViewById(R.id.time);
		String ipText = sharedPreferences.getString("ip", "");
		String portText = sharedPreferences.getString("port", "");
		String timeText = sharedPreferences.getString("time", "");
		// Prefills fields only with saved non-empty values, so the layout defaults stay otherwise.
		if (!ipText.equals("")) {
			ip.setText(ipText);
		}
		if (!portText.equals("")) {
			port.setText(portText);
		}
		if (!timeText.equals("")) {
			time.setText(timeText);
		}
		settingAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.settingText)
				.setView(view)
				.setPositiveButton(R.string.okText,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Writes to the same temp_sms file that sharedPreferences reads,
								// so the new ip, port and time apply to the next send.
								SharedPreferences.Editor editor = GpsNetWorkActivity.this
										.getSharedPreferences(TEMP_SMS,
												MODE_PRIVATE).edit();
								editor.putString("ip", ip.getText().toString());
								editor.putString("port", port.getText()
										.toString());
								editor.putString("time", time.getText()
										.toString());
								editor.commit();// 提交数据
							}
						})
				.setNegativeButton(R.string.cancelText,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
	}

	/**
	 * 后退键退出系统的监听
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key; the process ends only if the user confirms, where
		// System.exit(0) also resets the static flags.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.exitText)
					.setMessage(R.string.exitMessage)
					.setPositiveButton(R.string.okText,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										final int whichButton) {
									isLogin = false;
									finish();
									System.exit(0);
								}
							})
					.setNegativeButton(R.string.cancelText,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										final int whichButton) {
								}
							}).show();
			return true;// 由确认框决定是否退出
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 构建登录器
	 * 
	 * @param view
	 */
	private void loadLoginView(View view) {
		loginName = (EditText) view.findViewById(R.id.loginName);
		passWord = (EditText) view.findViewById(R.id.passWord);
		String loginNameText = sharedPreferences.getString("loginName", "");
		String passWordText = sharedPreferences.getString("passWord", "");
		if (!loginNameText.equals("")) {
			loginName.setText(loginNameText);
		}
		if (!passWordText.equals("")) {
			passWord.setText(passWordText);
		}
		loginAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.userLoginText)
				.setView(view)
				.setPositiveButton(R.string.loginText,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Credentials are saved before validation, so empty values are
								// stored too.
								SharedPreferences.Editor shareEditor = GpsNetWorkActivity.this
										.getSharedPreferences(TEMP_SMS,
												MODE_PRIVATE).edit();
								shareEditor.putString("loginName", loginName
										.getText().toString());
								shareEditor.putString("passWord", passWord
										.getText().toString());
								shareEditor.commit();// 提交数据
								// 这里是登录的逻辑
								if (validateEmpty()) {
									ProgressDialog progress = new ProgressDialog(
											GpsNetWorkActivity.this);
									progress.setMessage("正在登录...");
									progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									progress.show();
									// 在主线程中处理登录消息
									Handler handler = new Handler(Looper.getMainLooper()) {
										public void handleMessage(Message msg) {
											message = msg;
											String name = loginName
													.getText()
													.toString();
											String pwd = passWord
													.getText()
													.toString();
											String address = sharedPreferences
													.getString("ip", "");
											String port = sharedPreferences
													.getString("port", "");
											// For name u1 and password p this builds
											// *EX,u1,LOGIN,u1,p# with a trailing space.
											String message = "*EX,"
													+ name
													+ ",LOGIN,"
													+ name
													+ ","
													+ pwd + "# ";
											UdpSendOrReceive udp;
											try {
												udp = new UdpSendOrReceive(
														socket, address,
														Integer.parseInt(port),
														message.getBytes());
											} catch (NumberFormatException e) {// 还没有设置端口
												((ProgressDialog) msg.obj).dismiss();
												toast("请先进行设置IP、端口");
												return;
											}
											// Starts the receive loop (this activity's run())
											// before sending, so a thread is reading the socket
											// when the login reply comes back.
											new Thread(GpsNetWorkActivity.this).start();
											try {
												udp.send();
											} catch (IOException e) {
												toast("网络异常");
											}
											super.handleMessage(msg);
										};
									};
									ProgressThread thread = new ProgressThread(
											handler, progress, 1);
									thread.start();
								}
							}
						})
				.setNegativeButton(R.string.cancelText,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
	}

	/**
	 * 验证数据的合法性
	 */
	private boolean validateEmpty() {
		boolean temp = false;
		String username = loginName.getText().toString();
		String pwd = passWord.getText().toString();
		// Checks the name first, so only one toast appears per attempt.
		if (username.equals("")) {
			toast("用户名必须填写");
		} else if (pwd.equals("")) {
			toast("密码名必须填写");
		} else {
			temp = true;
		}
		return temp;
	}

	/**
	 * 定期计时器，按设置的时间间隔发送位置
	 */
	private void sendLatLng() {
		// Default interval is 60000 ms; a saved time j in 1..10 is taken as minutes, e.g. "5"
		// gives 5*60*1000 = 300000 ms, while "0" or "15" keep 60000 and a non-numeric value throws
		// NumberFormatException.
		long f = 60000;
		String t=sharedPreferences.getString("time", "").trim();
		if(t==null || t.equals("")){
			f=60000;
		}
		else{
			int j=Integer.parseInt(t);
			if(j>0&&j<=10){
				f=Integer.parseInt(t)*60*1000;
			}
		}
		String loginName = sharedPreferences.getString("loginName", "");
		String address = sharedPreferences.getString("ip", "");
		// Publishes the preferences through a static field on Util before the task is scheduled.
		Util.sharedPreferences=sharedPreferences;
		int port = Integer.parseInt(sharedPreferences.getString("port", "")
				.trim());
		// Called from the receive thread after a login reply; the Timer runs LatLng from now,
		// repeating every f milliseconds until exit() cancels it.
		timer = new Timer();
		timer.schedule(new LatLng(socket, provider, locationManager, address,
				port, loginName + ""), new Date(), f);
	}

	/**
	 * 接收并处理服务器返回的消息
	 */
	public void run() {
		try {
			byte[] msgByte = new byte[1024];
			DatagramPacket packet = null;
			String msg = null;
			while (true) {
				// A new packet each round over the same 1024-byte buffer; decoding uses only
				// getLength() bytes as GB2312, so leftover bytes from a longer earlier packet are
				// ignored.
				packet = new DatagramPacket(msgByte, msgByte.length);
				socket.receive(packet);
				msg = new String(packet.getData(), 0, packet.getLength(),"GB2312");
				System.out.println("接收到的消息--："+msg);
				// Check order matters: RECVED acknowledgements must be caught before the general
				// MSG branch; BIGMSG# also contains MSG#, so a log acknowledgement is taken by the
				// MSG# branch, which does the same thing.
				try {// 一条报文出错只丢弃这一条，继续接收
					//登录返回
					if (msg.indexOf("LOGIN") > -1 && msg.indexOf("TRUE#") > -1) {
						ProgressDialog dialog = (ProgressDialog) message.obj;
						dialog.dismiss();
						isLogin = true;
						sendLatLng();
						continue;
					}
					//员工上班
					if (msg.indexOf("SIGNIN#")>-1&&items[0]=="员工签到") {
						items[0]="员工签退";
						isSign=true;
						new ToastThread("签到成功").start();
						continue;
					}
					//员工签退
					if (msg.indexOf("SIGNOUT#")>-1&&items[0]=="员工签退") {
						items[0]="员工签到";
						isSign=false;
						new ToastThread("签退成功").start();
						continue;
					}
					// 收到消息发送成功
					if (msg.indexOf("RECVED")>-1&&msg.indexOf("MSG#")>-1) {
						ProgressDialog dialog = (ProgressDialog) message.obj;
						dialog.dismiss();
						new ToastThread("发送成功").start();
						continue;
					}
					//收到发送日志成功
					if (msg.indexOf("RECVED")>-1&&msg.indexOf("BIGMSG#")>-1) {
						ProgressDialog dialog = (ProgressDialog) message.obj;
						dialog.dismiss();
						new ToastThread("发送成功").start();
						continue;
					}
					//不进行返回操作
					if(msg.indexOf("RECVED")>-1&&msg.indexOf("MOVE#")>-1){
						continue;
					}
					//收到新消息
					if (msg.indexOf("MSG")>-1) {
						// Takes the fifth comma field and drops its last character, e.g.
						// *EX,a,MSG,x,hello# gives hello#, then hello; fewer than five fields
						// throw and only this packet is dropped.
						String message = msg.split(",")[4];
						//去掉#
						message=message.substring(0, message.length()-1);
						synchronized (list) {
							// At 101 entries the 50 oldest are removed from the tail, so 101
							// becomes 51 and then 52 after adding the newest at the head.
							if(list.size()>100){
								for(int i=0;i<50;i++){
									list.removeLast();
								}
							}
							list.addFirst(message);
						}
						ShowDialogThread showDialog = new ShowDialogThread("您有一条新消息...",this);
						showDialog.start();
						continue;
					}
					//单次定位
					if (msg.indexOf("SINGLE#")>-1) {
						sendLocationInfo();
						continue;
					}
					//连续定位
					if (msg.indexOf("CONTINUE")>-1&&msg.indexOf("#")>-1) {
						// Field 3 is the interval in seconds and field 4 the count up to #, e.g.
						// *EX,id,CONTINUE,30,5# gives 30 and 5.
						String[] args=msg.split(",");
						String count=args[4].substring(0,args[4].indexOf("#"));
						continueGpsInfo(Integer.parseInt(args[3]),Integer.parseInt(count));
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Dismisses whichever spinner message last held, then reports the network error from a
			// thread with its own looper.
			ProgressDialog dialog = (ProgressDialog) message.obj;
			dialog.dismiss();
			System.out.println(" 登录失败后...网络异常...");
			new ToastThread("网络异常").start();
		}
	}
	
	private void continueGpsInfo(int time,final int once){
		final String loginName  =sharedPreferences.getString("loginName", "");
		final String address = sharedPreferences.getString("ip", "");
		final int port = Integer.parseInt(sharedPreferences.getString("port", "").trim());
		// Each command gets its own Timer, so several continuous requests can run side by side.
		final Timer timerInfo = new Timer();
		// 每隔time秒发送一次位置，发送once次后停止
		TimerTask task = new TimerTask() {
			private int count = 1;// 每条连续定位命令各自计数

			@Override
			public void run() {
				new LatLng(socket, provider, locationManager,address, port,loginName+"").run();
				// Cancels after the once-th report, e.g. once 3 sends at counts 1, 2 and 3; if
				// once is below 1 the count never matches and reports keep going.
				if(count==once){
					 timerInfo.cancel();
					 count=0;
				}
				count++;
			}};
		// time is in seconds; time 0 or less makes schedule throw IllegalArgumentException, which
		// run() catches per packet.
		timerInfo.schedule(task, new Date(), time*1000);
	}

	/**
	 * 单次定位显示消息
	 */
	private void sendLocationInfo() {
		String loginName  =sharedPreferences.getString("loginName", "");
		String address = sharedPreferences.getString("ip", "");
		int port = Integer.parseInt(sharedPreferences.getString("port", "").trim());
		// Runs the report synchronously on the calling thread, which is the receive thread when
		// triggered by SINGLE#.
		new LatLng(socket, provider, locationManager,address, port,loginName).run();
	}

	/**
	 * toast 信息提示类，比较好用
	 */
	class ToastThread extends Thread {

		private String msg;

		public ToastThread(String msg) {
			this.msg = msg;
		}

		@Override
		public void run() {
			// Gives this thread its own Looper so Toast can be shown from a non-UI thread.
			Looper.prepare();
			Toast t = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_LONG);
			t.show();
			// 提示显示完后退出Looper，线程随之结束
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Looper.myLooper().quit();
				}
			}, 4000);
			Looper.loop();
		}
	}

}
