/*
 * Shows a Google map with the device's location overlay and talks to a monitoring server over one
 * shared UDP socket, using text packets shaped like "*EX,<login>,<COMMAND>,...#". onCreate builds
 * the map, four reusable dialogs, a GPS listener, a partial wake lock and the socket. The login
 * dialog sends a LOGIN packet and starts this activity, as a Runnable, on a new thread that loops
 * receiving replies and dispatches them by keyword. A successful login starts periodic position
 * uploads through LatLng. Acknowledgements dismiss the ProgressDialog reached through the shared
 * message field, and incoming messages go into a static bounded list that the menu reads.
 */
package cn.lantaria.monitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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
import android.widget.EditText;
import android.widget.Toast;

import cd.cn.lantaria.R;

import cn.lantaria.send.UdpSendOrReceive;
import cn.lantaria.util.Base64;
import cn.lantaria.util.CustomMyLocationOverlay;
import cn.lantaria.util.LandmarkOverlay;
import cn.lantaria.util.LatLng;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.ShowDialogThread;
import cn.lantaria.util.Util;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Runnable so that this instance is also the body of the receive loop, which uses the
 * socket created in onCreate and the dialogs and preferences held here.
 */
public class GpsMapActivity extends MapActivity implements Runnable {

	private MapView mapView;
	private MapController mapController;
	/**
	 * Runs the periodic LatLng uploads scheduled after login; the two exit paths cancel it, which
	 * also stops those uploads.
	 */
	private Timer timer;
	private Timer timerUpdateApn;
	/**
	 * Set to the GPS provider in locate and handed to every LatLng upload.
	 */
	private String provider;

	private EditText loginName, passWord, ip, port, time;
	private SharedPreferences sharedPreferences;
	/**
	 * Name of the private preferences file that holds the loginName, passWord, ip, port and time
	 * keys, which are re-read before each send.
	 */
	private static final String TEMP_SMS = "temp_sms";
	private AlertDialog loginDialog;
	private AlertDialog settingDialog;
	private View sendMsgView;
	private View sendLogView;
	private AlertDialog sendLogsAlertDialog;
	private AlertDialog sendMsgAlertDialog;

	private EditText sendMsgContext, sendLogsContext;
	/**
	 * Set true only by the receive loop on a successful LOGIN reply and read by
	 * onPrepareOptionsMenu to swap menu groups; both exit paths clear it.
	 */
	private static boolean isLogin;

	/**
	 * Static so that menuItem can read the current fix to recentre the map before handling a
	 * choice.
	 */
	private static CustomMyLocationOverlay myLocationOverlay;
	/**
	 * Labels of the function menu, whose indexes match the switch in menuItem; the receive loop
	 * rewrites element 0 to swap between the sign-in and sign-out labels.
	 */
	private static final String[] items = { "员工签到", "发送消息", "接收消息", "发送日志",
			"拍照" };
	/**
	 * Chooses between SIGNIN (false) and SIGNOUT (true); only a server confirmation flips it, not
	 * sending the request.
	 */
	private static boolean isSign = false;
	/**
	 * Received message texts, newest first, shared by the receive thread and the UI thread, so
	 * every access synchronizes on it; static and created once, so it outlives a recreated
	 * activity.
	 */
	private static LinkedList<String> list = null;
	
	public static double Latitude = 0.0;
	public static double Longitude = 0.0;


	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_map_monitor);
		mapView = (MapView) findViewById(R.id.map_view_monitor);
		mapController = mapView.getController();
		// Level 15 is the starting zoom; the built-in controls let the user change it.
		mapController.setZoom(15);
		mapView.setBuiltInZoomControls(true);
		timer = new Timer();
		sharedPreferences = getSharedPreferences(TEMP_SMS,
				Context.MODE_PRIVATE);

		LayoutInflater factory = LayoutInflater.from(this);
		final View loginView = factory.inflate(R.layout.login_monitor, null);
		final View settingView = factory
				.inflate(R.layout.setting_monitor, null);
		this.sendMsgView = factory
				.inflate(R.layout.sendmsg_monitor, null);
		sendLogView = factory
				.inflate(R.layout.sendlog_monitor, null);
		// The dialogs are built once and reused; their EditTexts are kept in fields so the button
		// handlers read whatever text is current when clicked.
		loadLoginDialog(loginView);
		loadSettingDialog(settingView);
		loadSendMsgView(this.sendMsgView);
		loadSendLogsView(sendLogView);

		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// Registers for GPS updates; LatLng gets the same manager and provider when it runs.
		locate();
		acquireWakeLock();
		try {
			// Unbound constructor, so the socket takes an ephemeral local port; every packet is
			// sent from it and run receives on it, so server replies come back to that port. If
			// creation fails, socket stays null.
			socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Created only on first use so that messages received earlier survive a new instance.
		if (list == null) {
			list = new LinkedList<String>();
		}

		Drawable drawable = this.getResources().getDrawable(R.drawable.icon);
		this.lo = new LandmarkOverlay(drawable, this);
		myLocationOverlay = new CustomMyLocationOverlay(this, mapView);
		myLocationOverlay.enableCompass();
		myLocationOverlay.enableMyLocation();

		// The location overlay is added first, so the landmark overlay is drawn above it.
		List<Overlay> overlays = mapView.getOverlays();
		overlays.add(myLocationOverlay);
		overlays.add(lo);
	}

	/**
	 * The listener callbacks are empty; registering keeps the GPS provider active so position
	 * reads used by LatLng have fresh fixes.
	 */
	private void locate() {
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {

			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {

			}

			public void onProviderDisabled(String provider) {

			}
		};
		provider = LocationManager.GPS_PROVIDER;
		System.out.println("不存在 【内置】GPS数据--------" + provider);
		if (provider == null || "".equals(provider)) {
			System.out.println("不存在 【内置】GPS数据--------");
		}
		// Minimum time 0 ms and minimum distance 1000 m between updates.
		locationManager.requestLocationUpdates(provider, 0, 1000,
				locationListener);
	}

	/**
	 * Called on the receive thread once the server accepts the login. The upload period comes from
	 * the "time" setting in minutes: "5" gives 5*60*1000 = 300000 ms, while an empty value or one
	 * outside 1 to 10 keeps the 60000 ms default.
	 */
	private void sendLatLng() {
		String time = sharedPreferences.getString("time", "").trim();
		long temp = 60 * 1000;
		if (time != null && !time.equals("")) {
			int minute = Integer.parseInt(time);
			if (minute > 0 && minute <= 10) {
				temp = Integer.parseInt(time) * 60 * 1000;
			}
		}
		String loginName = sharedPreferences.getString("loginName", "");
		String ip = sharedPreferences.getString("ip", "");
		// Gives Util the same preferences before the first LatLng run.
		Util.sharedPreferences = sharedPreferences;
		// A missing or non-numeric port throws NumberFormatException here; the receive loop's
		// RuntimeException catch absorbs it, and no uploads are scheduled.
		int port = Integer.parseInt(sharedPreferences.getString("port", "")
				.trim());
		// Starts at once (the current Date) and repeats with the computed delay on the shared
		// timer.
		timer.schedule(new LatLng(socket, provider, locationManager, ip, port,
				loginName + ""), new Date(), temp);
		timerUpdateApn = new Timer();
		
	}

	/**
	 * A partial wake lock keeps the CPU running with the screen off so uploads and the receive
	 * loop continue; the null check makes repeated calls acquire only once.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
					.getCanonicalName());
			wakeLock.acquire();
		}
	}

	/**
	 * Releases only a held lock and clears the field so a later acquireWakeLock can create a fresh
	 * one.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the wake lock and the GPS registration; the upload timer is cancelled by the
		// exit confirmations, not here.
		releaseWakeLock();
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	/**
	 * Pre-fills the saved credentials; the login button stores the typed values before validating
	 * them, so even empty fields are saved.
	 */
	private void loadLoginDialog(View view) {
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
		this.loginDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.userLoginText)
				.setView(view)
				.setPositiveButton(R.string.loginText,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences shareEditor = getSharedPreferences(
										TEMP_SMS, Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = shareEditor
										.edit();
								editor.putString("loginName",
										loginName.getText().toString());
								editor.putString("passWord",
										passWord.getText().toString());
								editor.commit();
								if (validateEmpty()) {
									// The spinner stays up until the receive loop sees a LOGIN
									// reply and dismisses it through message.obj, or a send error
									// below dismisses it.
									final ProgressDialog progress = new ProgressDialog(
											GpsMapActivity.this);
								    progress.setMessage("正在登录...");
								    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								    progress.show();
								    Handler handler = new Handler(Looper.getMainLooper()){
								    
								    	public void handleMessage(android.os.Message msg) {
											try {
												// Stores the message so the receive thread can later
												// reach the ProgressDialog in msg.obj and dismiss
												// it.
												message = msg;
												String loginNameText = loginName.getText().toString();
												String passWordText = passWord.getText().toString();
												
												String ip = sharedPreferences.getString("ip", "");
												String port = sharedPreferences.getString("port", "");
												
												// Login packet with the name twice and the password
												// in plain text, ending in "# " with a trailing
												// space.
												String loginInfo = "*EX,"+loginNameText+",LOGIN,"+loginNameText+","+passWordText+"# ";
												UdpSendOrReceive udpSendOrReceive = 
														new UdpSendOrReceive(socket,ip, Integer.parseInt(port), loginInfo.getBytes());
												// Start listening for the server's reply before sending
												new Thread(GpsMapActivity.this).start();
												udpSendOrReceive.send();
												super.handleMessage(msg);
											} catch (IOException e) {
												// A socket send failure dismisses the spinner and
												// reports the error text.
												ProgressDialog pro = (ProgressDialog) msg.obj;
												pro.dismiss();
												toast("网络异常：" + e.getMessage());
											}catch(NumberFormatException no){
												// Thrown by parseInt when the port setting is empty
												// or not a number, which here means the settings
												// were never entered.
												ProgressDialog pro = (ProgressDialog) msg.obj;
												pro.dismiss();
												toast("请先进行设置IP、端口");
											}
											
										};
									};
									// ProgressThread is given the handler and the dialog with tag
									// 1; the handler above treats the Message it gets as carrying
									// that dialog in obj.
									ProgressThread thread = 
										   new ProgressThread(handler,progress,1);
									   thread.start();
								}
							}
						})
				.setNegativeButton(R.string.cancelText,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();

	}
	/**
	 * Pre-fills the saved server settings; on OK all three fields must be non-empty, and the text
	 * is stored as typed without numeric checks, which are deferred to parseInt at send time.
	 */
	private void loadSettingDialog(View view) {
		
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
		if (!timeText.equals("")) {
			time.setText(timeText);
		}
		settingDialog = 
				new AlertDialog.Builder(this).setTitle(R.string.settingText)
						.setView(view)
						.setPositiveButton(R.string.okText,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String ipText = ip.getText().toString();
										String portText = port.getText().toString();
										String timeText = time.getText().toString();
										if("".equals(ipText) 
												|| "".equals(portText) 
												|| "".equals(timeText)){
											toast("以上内容必须填写");
										}else{
											SharedPreferences shareEditor = getSharedPreferences(
													TEMP_SMS, Context.MODE_PRIVATE);
											SharedPreferences.Editor editor = shareEditor
													.edit();
											editor.putString("ip", ip.getText().toString());
											editor.putString("port", port.getText().toString());
											editor.putString("time", time.getText().toString());
											editor.commit();
										}
										
									}
								})
						.setNegativeButton(R.string.cancelText,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.FIRST, 1, 4, R.string.loginText);
		menu.add(Menu.FIRST, 2, 5, R.string.settingText);
		menu.add(Menu.FIRST + 1, 3, Menu.FIRST, R.string.menuText);
		menu.add(Menu.FIRST + 1, 4, Menu.FIRST + 1, R.string.exitText);
		menu.setGroupVisible(Menu.FIRST + 1, false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// After login the pre-login group is hidden and the function group shown; the groups are
		// changed only when isLogin is true.
		if (isLogin) {
			menu.setGroupVisible(Menu.FIRST, false);
			menu.setGroupVisible(Menu.FIRST + 1, true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key is consumed and replaced by a confirmation that clears isLogin, cancels the
		// upload timer and finishes, the same steps as exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.exitText)
					.setMessage(R.string.exitMessage)
					.setPositiveButton(R.string.okText,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isLogin = false;
									if (timer != null) {
										timer.cancel();
									}
									finish();
								}
							})
					.setNegativeButton(R.string.cancelText,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
			return true;// 由确认框决定是否退出
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Builds the send-message dialog; OK sends a MSG packet whose body is the Base64 of the text's
	 * bytes, and the receive loop's RECVED acknowledgement closes the spinner.
	 */
	private void loadSendMsgView(View view) {
		this.sendMsgContext = (EditText) view.findViewById(R.id.sendMessage);
		this.sendMsgAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.sendMsgText)
				.setView(view)
				.setPositiveButton(R.string.okText,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String ip = sharedPreferences.getString("ip", "");
								String port = sharedPreferences.getString("port", "");
								String loginName = sharedPreferences.getString("loginName", "");
								// Both ip and port must be saved; otherwise only a prompt to set
								// them is shown.
								if(ip!= null && port !=null &&!ip.equals("") && !port.equals("")){
									// The fields between MSG and the Base64 body are constant
									// strings.
									final  String sendMsg = "*EX,"+loginName+",MSG,053651,A,00.0,N,00.0,E,0.00,000,180510,FBFFFFFF,9,"
											  + Base64.encode(sendMsgContext.getText().toString().getBytes()) + "#";
									  try {
										  // Created on the UI thread inside onClick, so messages
										  // from ProgressThread are handled there; the Message is
										  // kept so the receive loop can dismiss the spinner
										  // stored in its obj.
										  Handler sendHandler = new Handler(){
										      public void handleMessage(android.os.Message msg) {
										           GpsMapActivity.this.message = msg;
										           try{
												        UdpSendOrReceive udpSendOrReceive = 
										        		   new UdpSendOrReceive(socket, ip, Integer.parseInt(port), sendMsg.getBytes());
										        	     udpSendOrReceive.send();
										           }catch(Exception e1){
													   ((ProgressDialog) msg.obj).dismiss();
													   toast("发送失败");
												   }
										      }  
										    };
										   ProgressDialog progress = new ProgressDialog(GpsMapActivity.this);
										   progress.setMessage("正在发送...");
										   progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										   progress.show();
										   ProgressThread thread = 
										   new ProgressThread(sendHandler,progress,0);
										   thread.start();
									  }catch(Exception e ){
										  e.printStackTrace();
										  toast("异常信息:"+e.getMessage());
									  }
								}else{
									toast("请先设置ip端口信息");
								}
								
							}
						})
				.setNegativeButton(R.string.cancelText,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids follow onCreateOptionsMenu: 1 login, 2 settings, 3 function menu, 4 exit.
		switch (item.getItemId()) {
		case 1:
			this.loginDialog.show();
			break;
		case 2:
			this.settingDialog.show();
			break;
		case 3:
			menuItem();
			break;
		case 4:
			exit();
			break;
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Shows the function list; every choice first recentres the map on the current fix when one
	 * exists.
	 */
	private void menuItem() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menuText).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GeoPoint gp = myLocationOverlay.getMyLocation();
						System.out.println("88888888888888888-----------------------------------------------"+gp);
						if (gp != null) {
							mapController.animateTo(gp);
						}
						System.out.println("88888888888888888；；-----------------------------------------------"+gp);
						switch (which) {
						case 0:
							// 0 asks for SIGNIN, 1 for SIGNOUT, chosen from the state confirmed by
							// the server.
							int tag = 0;
							if (isSign) {
								tag = 1;
								
							}
							sign(tag);
							break;
						case 1:
							((EditText) sendMsgView
								.findViewById(R.id.sendMessage))
								.setText("");
							sendMsgAlertDialog.show();
							break;
						case 2:
							synchronized (list) {// 消息列表由接收线程和界面共用
								// Copies a snapshot into the args field so the list dialog and its
								// click handler index a fixed array while the receive thread keeps
								// prepending.
								args = new String[list.size()];
								if (list != null) {
									for (int i = 0; i < list.size(); i++) {
										args[i] = list.get(i);
									}
								}
							}
							receiveViewShow(args);
							break;
						case 3:
							((EditText) sendLogView
									.findViewById(R.id.sendLogs))
									.setText("");
							sendLogsAlertDialog.show();
							break;
						case 4:
							toast("该功能块还未开放");
							break;
						}
					}
				});
		builder.create().show();
	}

	/**
	 * Lists received texts; a click opens ViewMessage with the chosen text as the "message" extra,
	 * read from args, which holds the same array menuItem passes in.
	 */
	private void receiveViewShow(String[] msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("接收消息").setItems(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(GpsMapActivity.this, ViewMessage.class);
						intent.putExtra("message", args[which]);
						startActivity(intent);
						
					}
				});
		builder.create().show();
	}

	private LandmarkOverlay lo;
	private LocationManager locationManager;
	private String[] args;
	/**
	 * Last Message handled by a login or send handler. It is written on the UI thread and read by
	 * the receive thread, whose obj is the ProgressDialog to dismiss when a reply arrives.
	 */
	private Message message;
	private PowerManager.WakeLock wakeLock;
	private DatagramSocket socket;
	private LocationListener locationListener;
	/**
	 * Builds the send-log dialog; OK sends "*EX,<login>,BIGMSG,9,<Base64 text>#". With no saved ip
	 * or port it does nothing and shows no prompt.
	 */
	private void loadSendLogsView(View view) {
		sendLogsContext = (EditText) view.findViewById(R.id.sendLogs);
		sendLogsAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.textlog)
				.setView(view)
				.setPositiveButton(R.string.okText,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String ip = sharedPreferences.getString("ip", "");
								String port = sharedPreferences.getString("port", "");
								String loginName = sharedPreferences.getString("loginName", "");
								if(!ip.equals("") && !port.equals("")){
									final  String sendMsg = "*EX,"+loginName+",BIGMSG,9,"+ Base64.encode(sendLogsContext.getText().toString().getBytes()) + "#";
							           System.out.println(sendMsg);
									  Handler logHandler = new Handler(){
										  public void handleMessage(android.os.Message msg) {
											 GpsMapActivity.this.message = msg;
											try{
												UdpSendOrReceive udpSendOrReceive = 
										        		 new UdpSendOrReceive(socket, ip, Integer.parseInt(port), sendMsg.getBytes());
										        	    udpSendOrReceive.send();
												}catch(Exception e){
													((ProgressDialog) msg.obj).dismiss();
													toast("发送失败");
												}
										}; 
									   };
									  // Shows the spinner and starts ProgressThread, which leads
									  // to logHandler sending the packet.
									  progressDialog(logHandler,"正在发送...",0);
								}
							}

						})
				.setNegativeButton(R.string.cancelText,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
	}
	/**
	 * Shows a spinner with the given text and starts ProgressThread with the handler and dialog,
	 * which the handler later receives through a Message.
	 */
	public void progressDialog(Handler handler,String message,int tag){
		ProgressDialog progress = new ProgressDialog(this);
	    progress.setMessage(message);
	    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();
		ProgressThread thread = new ProgressThread(handler,progress,0);
		thread.start();
	}
	
	/**
	 * Sends SIGNIN or SIGNOUT straight from the UI thread with no spinner; the menu label and
	 * isSign change only when the server echoes the command back to run.
	 */
	private void sign(final int type){
	
		final String loginName = sharedPreferences.getString("loginName", "");
		String ip = sharedPreferences.getString("ip", "");
		int port = Integer.parseInt(sharedPreferences.getString("port", "").trim());
		if(!"".equals(ip) && !"".equals(port)){
			String msg = "*EX,"+loginName+","+(type==0?"SIGNIN":"SIGNOUT")+",053651,A,0.00,N,0.00,E,0.00,000,180510,FBFFFFFF#";
			try {
				UdpSendOrReceive udpSendOrReceive = new UdpSendOrReceive(socket, ip, port, msg.getBytes());
				udpSendOrReceive.send();
			} catch (Exception e) {
				e.printStackTrace();
				toast("服务器出现异常");
			} 
		}
		
	}
	/**
	 * Confirmation dialog that clears isLogin, cancels the upload timer and finishes the activity.
	 */
	private void exit() {
		new AlertDialog.Builder(this)
		.setMessage("您真的要退出吗？")
		.setPositiveButton(R.string.okText,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0,
							int arg1) {
						isLogin = false;
						if (timer != null) {
							timer.cancel();
						}
						finish();
					}
				})
		.setNegativeButton(R.string.cancelText,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {

					}
				}).create().show();
	}
	/**
	 * Checks the name first, then the password, toasting only the first missing one; true only
	 * when both are non-empty.
	 */
	private boolean validateEmpty(){
		boolean flag = false;
		String loginNameText = loginName.getText().toString();
		String passWordText = passWord.getText().toString();
		if (loginNameText.equals("")) {
			toast("用户名必须填写");
		} else if (passWordText.equals("")) {
			toast("密码名必须填写");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Required by MapActivity; this map never shows a route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Uses the application context so it does not hold the activity; it runs on the UI thread,
	 * while the receive thread uses ToastThread instead.
	 */
	private void toast(String msg) {
		Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		t.show();
	}

	// Receives server replies over UDP and dispatches them by command keyword
	@Override
	public void run() {
		try {
			// One 1024-byte buffer is reused for every packet, and a longer datagram is cut to
			// that size by receive; the text is decoded as GB2312.
			byte[] msgByte = new byte[1024];
			while (true) {
				DatagramPacket datagramPacket = new DatagramPacket(msgByte,msgByte.length);
				socket.receive(datagramPacket);
				String msg = new String(datagramPacket.getData(),0,datagramPacket.getLength(),"GB2312");
				System.out.println("接收到的消息--："+msg);
				try {// 一条报文出错只丢弃这一条，继续接收
					if(msg != null){
					     // Branch order matters: the RECVED acknowledgements must be tested before
					     // the plain "MSG" branch, or they would be stored as received messages. A
					     // "BIGMSG#" acknowledgement also contains "MSG#", so it is taken by the
					     // first RECVED branch, which does the same thing.
					     if(msg.indexOf("LOGIN") > -1){
							ProgressDialog pro = (ProgressDialog) message.obj;
							 pro.dismiss();
							// A reply containing "TRUE#" marks the login, and uploads are
							// scheduled from this receive thread.
							if(msg.indexOf("TRUE#") > -1){
							    isLogin = true;
							    sendLatLng();
							    new ToastThread("登录成功").start();
							}else{
								new ToastThread("登录失败").start();
							}
						 }else if(msg.indexOf("SIGNIN#") >  -1 && items[0] == "员工签到"){
							    // The server's confirmation flips the menu label and isSign, so
							    // the next pick from the menu sends SIGNOUT.
							    items[0] = "员工签退";
								isSign = true;
							   new ToastThread("签到成功").start();
						 }else if(msg.indexOf("SIGNOUT#") >  -1 && items[0] == "员工签退"){
							    items[0] = "员工签到";
							    isSign = false;
							   new ToastThread("签退成功").start();
						 }else if(msg.indexOf("RECVED")  > -1 &&  msg.indexOf("MSG#") > -1){
							 ProgressDialog pro = (ProgressDialog) message.obj;
								pro.dismiss();
							   new ToastThread("发送成功").start();
						 }else if(msg.indexOf("RECVED") > -1 && msg.indexOf("BIGMSG#") > -1){
							 ProgressDialog pro = (ProgressDialog) message.obj;
								pro.dismiss();
							   new ToastThread("发送成功").start();
						 }else if(msg.indexOf("RECVED") > -1 && msg.indexOf("MOVE#") > -1){
							// Acknowledgement of a position upload; nothing to do
						 }else if(msg.indexOf("MSG") > -1 ){
							 // Takes the fifth comma field and drops its last character, the
							 // closing '#': "*EX,a,MSG,b,hello#" gives "hello". Fewer than five
							 // fields throw ArrayIndexOutOfBoundsException, which the inner catch
							 // drops.
							 String message = msg.split(",")[4];
							 message = message.substring(0,message.length() -1);
							 synchronized (list) {
								 // Only when the size is over 100 are the 50 oldest entries
								 // removed before the new one is prepended, so 101 entries become
								 // 51 and then 52.
								 if(list.size() > 100){
									 for(int i = 0 ; i < 50 ; i++)
										 list.removeLast();
								 }
								 list.addFirst(message);
							 }
							 ShowDialogThread sdt =  new ShowDialogThread("您有一条新消息...",this);
							 sdt.start();
						 }else if(msg.indexOf("SINGLE#") > -1){
	                         // One immediate upload, run on this receive thread.
	                         sendLocationInfo();
						 }else if(msg.indexOf("CONTINUE") > -1 && msg.indexOf("#") > -1){
							 // The fourth field is the interval in seconds and the fifth, up to
							 // '#', is the number of uploads: "*EX,a,CONTINUE,10,6#" uploads every
							 // 10 s, 6 times.
							 String[] args = msg.split(",");
							 String time = args[4].substring(0, args[4].indexOf("#"));
							 continueGpsInfo(Integer.parseInt(args[3]),Integer.parseInt(time));
						 }
				    }  
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			
		} catch (Exception e) {
			// Reached when receive itself fails, which ends the loop; the pending spinner is
			// dismissed and the error is shown.
			e.printStackTrace();
			ProgressDialog pro = (ProgressDialog) message.obj;
			pro.dismiss();
			new ToastThread("异常:"+e.getMessage()).start();
			return ;
		}
		
	}
	/**
	 * Each command gets its own Timer, so several can run at once. With once = 3, the task runs
	 * with count 1, 2 and 3, and the timer is cancelled on the third run; the first upload runs
	 * immediately.
	 */
	private void continueGpsInfo(final int time , final int once){
		final String loginName = sharedPreferences.getString("loginName", "");
		final String ip = sharedPreferences.getString("ip", "");
		final int port = Integer.parseInt(sharedPreferences.getString("port", "").trim());
		 final Timer timerInfo = new Timer();
		 TimerTask task = new TimerTask(){
			private int count = 1;// 每条连续定位命令各自计数

			@Override
			public void run() {
				new LatLng(socket, provider, locationManager, ip, port, loginName + "").run();
				System.out.println("第"+count+"次上传数据.....");
				if(count == once){
					timerInfo.cancel();
					count = 0;
				}
				count++;
			}
		 };
		 // A time of 0 or less gives a non-positive period, which schedule rejects with
		 // IllegalArgumentException, absorbed by the receive loop's inner catch.
		 timerInfo.schedule(task, new Date(), time * 1000);
		
	}
	
	/**
	 * Runs one LatLng upload synchronously on the calling thread with the current saved settings.
	 */
	private void sendLocationInfo(){
		String loginName = sharedPreferences.getString("loginName", "");
		String ip = sharedPreferences.getString("ip", "");
		int port = Integer.parseInt(sharedPreferences.getString("port", "").trim());
		new LatLng(socket, provider, locationManager, ip, port, loginName).run();
	}
	
	/**
	 * Shows a toast from a background thread. Toast needs a Looper on the calling thread, so this
	 * thread creates one for the toast.
	 */
	class ToastThread extends Thread{
		
		private String msg ;
		
		public ToastThread(String msg){
			this.msg = msg;
		}
		 
		@Override
		public void run() {
			// Prepares a Looper so Toast can be shown here; after 4000 ms, longer than
			// LENGTH_LONG, the posted task quits it and loop returns.
			Looper.prepare();
			Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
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
