/*
 * Runs a map screen that can follow company vehicles, a single personal vehicle, or the device
 * itself, and can start background upload of position data. onCreate fetches an update notice,
 * builds three dialogs (enterprise login, personal login, upload settings) and loads two server
 * lists that the login spinners pick from. A successful login stores a base address in the shared
 * field url, which later position queries reuse. The two Handler objects carry the login and
 * refresh steps, and an arg1 value selects the step. Timer threads call those handlers directly,
 * so each map or marker change is posted back to the UI thread. Form values and spinner positions
 * persist in the SERVER_DATA preferences so the dialogs reopen prefilled.
 */
package cn.lantaria.inside;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cd.cn.lantaria.R;

import cn.lantaria.FloatView;
import cn.lantaria.MyApplication;
import cn.lantaria.inside.service.GpsMobileService;
import cn.lantaria.mobile.service.position.PosService;
import cn.lantaria.pojo.Group;
import cn.lantaria.pojo.Server;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.pojo.VhcMarker;
import cn.lantaria.tree.TreeViewAdapter;
import cn.lantaria.util.Base64;
import cn.lantaria.util.CustomMyLocationOverlay;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.LandmarkOverlay;
import cn.lantaria.util.Md5;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.ToastThread;
import cn.lantaria.xml.XMLContentHandler;
import cn.lantaria.xml.XMLServerHandler;
import cn.lantaria.xml.XMLVHCHandler;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MapActivity, so the map view in the layout can be used and isRouteDisplayed has to be
 * implemented.
 */
public class GpsMobile extends MapActivity {

    /**
     * Set by the personal-login handler from validateaLogin; when true, the current-location menu
     * item follows the logged-in vehicle, and the login group is hidden in the menu.
     */
    private boolean isalogin;
    /**
     * Result of the last enterprise login; the login progress dialog's dismiss listener reads it
     * to decide whether to open the vehicle tree.
     */
    private boolean logined = false;
    /**
     * Overlay that GpsMobileService.addMarker fills with vehicle markers; updateSelectedVehicle
     * removes each marker's item from it before new markers are added.
     */
    private LandmarkOverlay lo;
    private CustomMyLocationOverlay myLocationOverlay;
    /**
     * Directory that onWrite creates on external storage; with FILENAME it names the properties
     * file that caches the last good server-list response.
     */
    private static final String PATH = "/sdcard/gpsmobile/data";
    private MapView mapView;
    private MapController mapController;
    private TextView updateMsg;// 更新信息

    /**
     * Properties read from PATH + FILENAME in userInit; its "jsonStr" key holds the last
     * server-list JSON and is the fallback when the network call fails.
     */
    private Properties userProp;
    /**
     * The login, personal-login and settings dialogs are built once during onCreate; the group and
     * selected-vehicle dialogs are built on first use and cached, and the selected one is reset to
     * null after each new selection so it is rebuilt.
     */
    private AlertDialog loginAlertDialog, aLoginAlertDialog, selectedAlertDialog, groupAlertDialog, settingAlertDialog;
    /**
     * Base address of the chosen server, written by query or queryVhcLogin; queryPositionLast
     * appends to it, so it is only meaningful after one of those has run.
     */
    private String url;
    /**
     * Each list runs parallel to its adapter: the position selected in a server spinner is used
     * directly as an index into the matching list.
     */
    private ArrayList<Server> serverlistXml, serverlistJson;
    private ArrayAdapter<String> adapterXml, adapterJson;
    /**
     * In both login forms, position 0 of the version spinner selects the JSON server list and the
     * "gpsonline" path, and position 1 selects the XML list and the "reports" path.
     */
    private Spinner serverVesion, serverSpinner;
    private EditText loginNameEditText, passwordEditText, userNameEditText,
            userPwdEditText;
    /**
     * Decoded "data" payload of a successful personal login; the personal-login handler parses it
     * and uses only its first vehicle.
     */
    private String vhc_xml;
    /**
     * Static timer that drives the enterprise refresh; it is cancelled and replaced on every new
     * vehicle selection and cancelled when the user confirms exit.
     */
    private static Timer timer;
    /**
     * Daemon timer for the personal-vehicle refresh, created on the first call to current and
     * reused afterwards.
     */
    private Timer currentTimer;
    private static TimerTask tt;
    private static LocationManager locationManager;
    /**
     * Starts as the GPS provider in locate and is overwritten with whatever provider name
     * onStatusChanged reports.
     */
    public static String provider;
    /**
     * Preferences file SERVER_DATA; it stores spinner positions as numeric strings, login names
     * and passwords, and the four upload settings.
     */
    private SharedPreferences spf;
    private Spinner aserverVesion, aserverSpinner;
    private static final String SERVER_DATA = "server_data";
    /**
     * Enterprise-login handler: arg1 0 checks the login and stores the form, arg1 1 refreshes the
     * selected vehicles.
     */
    private Handler mHandler;
    private List<Vehicle> selectVehicles;
    /**
     * Personal-login handler: arg1 0 checks the login and places its vehicle, and any other arg1
     * refreshes that vehicle's position.
     */
    private Handler aHandler;
    // 车辆标记
    private List<VhcMarker> vhcMarkers;

    /**
     * Stays null until allVehiclesMenu first parses the enterprise data; once non-null it makes
     * onPrepareOptionsMenu show the vehicle menu group.
     */
    private List<Group> groups;
    /**
     * Decoded "data" payload of the enterprise login, parsed by allVehiclesMenu into groups of
     * vehicles.
     */
    private String groups_vehicles_xml;
    /**
     * Id of the vehicle found at personal login; it stays 0 until then, and getCurrentData queries
     * its position by this id.
     */
    private int currentId = 0;

    private final static String FILENAME = "/user.properties";

    /**
     * Item order must match the switch in chooseView: 0 opens enterprise login, 1 personal login
     * and 2 the upload settings.
     */
    private String[] chooseItem = {"企业登录", "个人登录", "上传定位数据"};

    /**
     * Most recent enterprise refresh task; it is replaced each time the user confirms a selection.
     */
    private TimerTask task;

    /**
     * Registered in locate and removed in onDestroy; its callbacks only record the provider name.
     */
    private LocationListener listener;

    /**
     * Fields of the upload settings dialog, read when its upload button is pressed.
     */
    private EditText serverAddress, serverPort, serverTime, serverVehicle;

    /**
     * Socket opened in onCreate and closed in onDestroy; the upload acknowledgement is read from
     * PosService.socket instead.
     */
    private DatagramSocket socket;

    /**
     * Floating view added by showView; onDestroy removes it only when mWindowManager was set, that
     * is, only after showView ran.
     */
    private FloatView mLayout;

    private WindowManager mWindowManager;

    /**
     * Window parameters taken from the application object in showView and adjusted there before
     * the view is added.
     */
    private WindowManager.LayoutParams param;

    /**
     * Order matters: onWrite runs first so the properties file exists before userInit reads and
     * writes it, spf is loaded before the view loaders read saved values from it, and both
     * handlers exist before any dialog can start a login thread.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, so this call must stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mapview);

        onWrite();

        // 设置控件
        mapView = (MapView) findViewById(R.id.map_view);
        mapController = mapView.getController();
        // Zoom level 15 is the starting scale; the built-in controls let the user change it.
        mapController.setZoom(15);
        mapView.setBuiltInZoomControls(true);

        spf = this
                .getSharedPreferences(SERVER_DATA, Context.MODE_PRIVATE);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Plain, non-daemon timer; the first vehicle selection cancels it and replaces it with a
        // daemon timer.
        timer = new Timer();
        // 获取信息
        updateMsg = (TextView) findViewById(R.id.updateMsg);
        updateMsg.setVisibility(View.GONE);

        try {

            // Installed app version, compared with the version field of the server notice.
            String vesion = getString(R.string.app_vesion);

            // The reply is expected as "version&message". For example, "2.1&Please update" with an
            // installed version of "2.0" splits into ["2.1", "Please update"]; the versions
            // differ, so the text is shown. Newlines are stripped before splitting.
            String msgStr = HttpUtil
                    .queryStringForPost("http://map.example/vhcmap/mapclient/conf/android_msg.jsp");

            // The code treats this exact string as the network-failure marker, so a failed request
            // leaves the notice hidden.
            if (msgStr != null && !msgStr.equals("网络异常！")) {
                String[] msgStrArr = msgStr.replaceAll("\n", "").trim()
                        .split("&");

                // A length above 1 is needed before index 1 is read; a reply without '&' shows
                // nothing, and a matching version also hides the notice.
                if (msgStrArr != null && msgStrArr.length > 1
                        && !msgStrArr[0].equals(vesion)) {
                    updateMsg.setText(msgStrArr[1]);
                    updateMsg.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            new ToastThread("获取消息异常", this).start();
            e.printStackTrace();
        }

        // These lists are created before the handlers and dialogs that fill and read them can run.
        serverlistXml = new ArrayList<Server>();

        serverlistJson = new ArrayList<Server>();

        vhcMarkers = new ArrayList<VhcMarker>();

        selectVehicles = new ArrayList<Vehicle>();

        mHandler = new Handler() {

            public void handleMessage(Message msg) {

                // arg1 0 is the enterprise login step sent together with the login progress
                // dialog.
                if (msg.arg1 == 0) {
                    // islogin makes the network request, sets url and groups_vehicles_xml, and
                    // returns whether the server reported success.
                    logined = islogin();
                    if (logined) {
                        // Spinner positions are stored as strings, and userInit restores them with
                        // Integer.parseInt; credentials are saved only after a successful login.
                        SharedPreferences.Editor editor = getSharedPreferences(SERVER_DATA,
                                MODE_PRIVATE).edit();
                        editor.putString("vesion", serverVesion
                                .getSelectedItemPosition()
                                + "");
                        editor.putString("server", serverSpinner
                                .getSelectedItemPosition()
                                + "");
                        editor.putString("userName", userNameEditText.getText()
                                .toString());
                        editor.putString("userPwd", userPwdEditText.getText()
                                .toString());
                        editor.commit();
                    } else {
                        // A failed login only shows a toast; the dialog is still dismissed below,
                        // and the dismiss listener then skips the vehicle tree because logined is
                        // false.
                        new ToastThread("用户名称或者密码错误，请重新输入！",
                                GpsMobile.this).start();

                    }
                    // For arg1 0, msg.obj must be the ProgressDialog. Dismissing it fires the
                    // listener set in userInit, which opens the vehicle tree when logined is true.
                    ProgressDialog pd = (ProgressDialog) msg.obj;
                    pd.dismiss();
                } else if (msg.arg1 == 1) {
                    // Runs on whatever thread delivered the message; for the timer path that is
                    // the timer thread, which is why updateSelectedVehicle posts its marker
                    // changes to the UI thread.
                    updateSelectedVehicle();
                    if (msg.obj != null) {
                        ProgressDialog pd = (ProgressDialog) msg.obj;
                        pd.dismiss();
                    }
                }

            }
        };

        aHandler = new Handler() {

            public void handleMessage(Message msg) {

                if (msg.arg1 == 0) {
                    // validateaLogin sets url and vhc_xml on success, so the position query below
                    // reaches the same server.
                    isalogin = validateaLogin();
                    if (isalogin) {
                        SharedPreferences.Editor editor = getSharedPreferences(SERVER_DATA,
                                MODE_PRIVATE).edit();
                        // The key is spelled "averion", and loadaLoginView reads the same
                        // spelling, so the two must change together.
                        editor.putString("averion", aserverVesion
                                .getSelectedItemPosition()
                                + "");
                        editor.putString("aserver", aserverSpinner
                                .getSelectedItemPosition()
                                + "");
                        editor.putString("loginName", "" + loginNameEditText.getText());
                        editor.putString("password", "" + passwordEditText.getText());
                        editor.commit();

                        // vhc_xml holds the login payload; an empty or missing payload skips
                        // placing a vehicle but still counts as logged in.
                        if (vhc_xml != null && !"".equals(vhc_xml)) {
                            XMLVHCHandler vhcHandler = new XMLVHCHandler();
                            GpsMobileService.parseXML(vhc_xml, vhcHandler);

                            List<Vehicle> vhc = vhcHandler.getVehicles();
                            if (vhc != null && vhc.size() > 0) {

                                // Only the first vehicle of the login payload is tracked, even if
                                // the payload lists several.
                                Vehicle vehicle = vhc.get(0);

                                String xml = queryPositionLast(String
                                        .valueOf(vehicle.getId()));
                                try {
                                    JSONObject jsonObject = new JSONObject(xml);

                                    // Success is signalled by "success" equal to 1, and "data"
                                    // then holds Base64 of UTF-8 XML describing the vehicle's last
                                    // position.
                                    int isSuc = jsonObject.getInt("success");

                                    if (isSuc == 1) {
                                        String tempxml = jsonObject
                                                .getString("data");

                                        String dataxml = new String(Base64
                                                .decode(tempxml), "UTF-8");

                                        if (dataxml != null
                                                && !"".equals(dataxml)) {

                                            XMLVHCHandler vhcHandler2 = new XMLVHCHandler();
                                            GpsMobileService.parseXML(dataxml,
                                                    vhcHandler2);

                                            final List<Vehicle> vhc2 = vhcHandler2
                                                    .getVehicles();

                                            if (vhc2 != null && vhc2.size() > 0) {
                                                Vehicle vhcle = vhc2.get(0);
                                                // Stored so that getCurrentData keeps refreshing
                                                // this same vehicle on every later run of the timer.
                                                currentId = vhcle.getId();
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        // Removing the list from itself empties it, so the
                                                        // selection ends up holding exactly the vehicles
                                                        // just parsed.
                                                        selectVehicles
                                                                .removeAll(selectVehicles);
                                                        selectVehicles
                                                                .addAll(vhc2);
                                                        GpsMobileService.addMarker(
                                                                selectVehicles,
                                                                vhcMarkers, lo);
                                                    }
                                                });
                                            }

                                        }
                                    }

                                } catch (UnsupportedEncodingException e) {
                                    // Decoding and JSON errors are reported as toasts; the
                                    // progress dialog is still dismissed after this block.
                                    new ToastThread("异常信息" + e.getMessage(),
                                            GpsMobile.this).start();
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    new ToastThread("异常信息" + e.getMessage(),
                                            GpsMobile.this).start();
                                    e.printStackTrace();
                                }
                            }

                        }

                    } else {
                        // Reached when validateaLogin returns false, which covers wrong
                        // credentials, an empty reply, an unselected server and malformed JSON.
                        Toast t1 = Toast.makeText(getApplicationContext(),
                                "您输入的用户名或密码错误 ！", Toast.LENGTH_LONG);
                        t1.show();
                    }

                    ProgressDialog pd = (ProgressDialog) msg.obj;
                    pd.dismiss();
                } else {
                    // Any arg1 other than 0 refreshes the tracked vehicle; the periodic task sends
                    // such a message without a dialog, hence the null check.
                    getCurrentData();
                    if (msg.obj != null) {
                        ProgressDialog pd = (ProgressDialog) msg.obj;
                        pd.dismiss();
                    }
                }

            }
        };

        LayoutInflater factory = LayoutInflater.from(this);
        // Both views are inflated here so their dialogs exist before the menu can open them; the
        // enterprise login view is inflated later, in userInit.
        View aloginView = factory.inflate(R.layout.alogin, null);
        View settingView = factory.inflate(R.layout.setting, null);
        loadaLoginView(aloginView);
        loadSettingView(settingView);

        // Hands the map view and controller to GpsMobileService, whose updateView and addMarker
        // are used throughout this screen.
        GpsMobileService.setGpsMobileService(mapView, mapController, this);

        Drawable drawable = this.getResources().getDrawable(R.drawable.icon);
        // The app icon is the default marker image for the landmark overlay.
        lo = new LandmarkOverlay(drawable, this);

        myLocationOverlay = new CustomMyLocationOverlay(this, mapView);
        myLocationOverlay.enableCompass();
        // Starts the device position and compass on the map; menu item 5 reads this position when
        // no personal login is active.
        myLocationOverlay.enableMyLocation();

        List<Overlay> overlays = mapView.getOverlays();
        // Overlays are drawn in list order, so vehicle markers appear above the device-location
        // layer.
        overlays.add(myLocationOverlay);
        overlays.add(lo);

        try {
            // If the socket cannot be opened it stays null, and onDestroy checks for that before
            // closing.
            socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // userInit fetches both server lists over the network and builds the enterprise login
        // dialog.
        userInit();
        // 定位初始化设置
        locate();

    }

    /**
     * The map never shows a route, so this required MapActivity method returns false.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Called from aHandler on the timer thread: it fetches the last position of currentId,
     * converts it to a GeoPoint and moves the map on the UI thread. A null or empty reply, or any
     * result other than success, leaves the map unchanged.
     */
    private void getCurrentData() {
        String result = this.queryPositionLast(String.valueOf(currentId));

        if (result != null && !"".equals(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);

                int isSuc = jsonObject.getInt("success");
                if (isSuc == 1) {
                    String tempxml = jsonObject.getString("data");
                    String xml = new String(Base64.decode(tempxml), "UTF-8");

                    XMLVHCHandler xmlvhcHandler = new XMLVHCHandler();

                    GpsMobileService.parseXML(xml, xmlvhcHandler);

                    List<Vehicle> vhcList = xmlvhcHandler.getVehicles();

                    if (vhcList != null && vhcList.size() > 0) {

                        Vehicle vhc = xmlvhcHandler.getVehicles().get(0);

                        // Degrees become integer microdegrees; for example, 31.2304 times 1e6
                        // gives about 31230400. The value passes through float first, so only
                        // about seven significant digits survive.
                        Double lat = (vhc.getLat().floatValue() * 1e6);
                        Double lng = (vhc.getLng().floatValue() * 1e6);

                        final GeoPoint point = new GeoPoint(lat.intValue(), lng
                                .intValue());

                        // 定时器线程上取数据，地图在界面线程上移动
                        runOnUiThread(new Runnable() {
                            public void run() {
                                GpsMobileService.updateView(point);
                            }
                        });
                    }

                }
            } catch (UnsupportedEncodingException e) {

                new ToastThread("异常", this).start();
                e.printStackTrace();
            } catch (JSONException e) {
                new ToastThread("异常", this).start();
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns true only when the server reply parses and "success" is 1, and only then is vhc_xml
     * replaced. An empty reply or an unparseable one, including the network-failure marker, yields
     * false.
     */
    private boolean validateaLogin() {

        String loginName = "" + loginNameEditText.getText();
        String passWord = "" + passwordEditText.getText();

        String result = queryVhcLogin(loginName, passWord);

        if (result != null) {
            try {
                if (!"".equals(result)) {
                    JSONObject jsonObject = new JSONObject(result);

                    int isSuc = jsonObject.getInt("success");
                    if (isSuc == 1) {
                        String tempxml = jsonObject.getString("data");
                        vhc_xml = new String(Base64.decode(tempxml), "UTF-8");
                        return true;
                    }

                }
            } catch (UnsupportedEncodingException e) {
                new ToastThread("异常:" + e.getMessage(), this).start();
            } catch (JSONException e) {
                new ToastThread("异常:" + e.getMessage(), this).start();
            }
        }

        return false;
    }

    /**
     * Builds "<vhcLogin>&username&password", Base64-encodes it and posts it as the sid parameter.
     * The spinner position chooses the server IP and with it the url prefix. The password is sent
     * as typed, with no MD5.
     */
    private String queryVhcLogin(String username, String password) {

        String queryString = "";
        // A negative position means the server spinner has no items, so the network-failure marker
        // is returned; validateaLogin then fails to parse it and reports false.
        if (aserverSpinner.getSelectedItemPosition() < 0) {// 没有取到服务器列表
            return "网络异常！";
        }
        // Both branches build the same query and differ only in the server list used and the path
        // appended to the IP.
        if (aserverVesion.getSelectedItemPosition() == 0) {
            queryString = GpsEvent.vhcLogin + "&" + username + "&" + password;
            String ip = serverlistJson.get(
                    aserverSpinner.getSelectedItemPosition()).getIp();
            url = "http://" + ip + ":89/gpsonline/";
        } else {
            queryString = GpsEvent.vhcLogin + "&" + username + "&" + password;
            String ip = serverlistXml.get(
                    aserverSpinner.getSelectedItemPosition()).getIp();
            url = "http://" + ip + ":89/reports/";
        }

        try {
            // If UTF-8 were unavailable, the plain query would be sent unencoded; Java guarantees
            // UTF-8 support, so encoding is the normal path.
            queryString = Base64.encode(queryString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return HttpUtil.queryStringForPost(url
                + "GpsMobileInterface?sid=" + queryString);
    }

    /**
     * Builds "<positionlast>&ids", for example "<positionlast>&42" for vehicle 42, and sends it to
     * whatever url the last login set. Call it only after a login, or the request goes to a null
     * base address.
     */
    public String queryPositionLast(String vhcIds) {
        String queryString = GpsEvent.positionlast + "&" + vhcIds;

        try {
            queryString = Base64.encode(queryString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return HttpUtil.queryStringForPost(url
                + "GpsMobileInterface?sid=" + queryString);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Group 0 holds login, group 1 holds exit and current location, and group 2 holds the two
        // vehicle menus. The third argument sets display order, so the selected-vehicles item (1)
        // is listed first.
        menu.add(0, 1, 5, R.string.gm_login);
        menu.add(1, 2, 6, R.string.gm_exit);
        menu.add(2, 3, 2, R.string.gm_all_vehicles);
        menu.add(2, 4, 1, R.string.gm_selected_vehicles);
        menu.add(1, 5, 3, R.string.gm_current_location);
        // The vehicle menus stay hidden until onPrepareOptionsMenu finds that groups has been
        // loaded.
        menu.setGroupVisible(2, false);

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == 1) {
            chooseView();
        }

        if (item.getItemId() == 2) {
            finish();
        }

        if (item.getItemId() == 3) {
            allVehiclesMenu();
        }

        if (item.getItemId() == 4) {
            selectedVehiclesMenu();
        }

        if (item.getItemId() == 5) {
            // After a personal login, the logged-in vehicle is followed. Otherwise the map centres
            // on the device fix, and getMyLocation returns null until a fix exists, in which case
            // nothing moves.
            if (isalogin) {
                current();
            } else {
                myLocationOverlay.enableMyLocation();

                GeoPoint gp = myLocationOverlay
                        .getMyLocation();

                if (gp != null) {
                    GpsMobileService.updateView(gp);
                }
            }

        }
        if (item.getItemId() == 6) {
            new ToastThread("该功能还未开放...", this).start();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog, sends one immediate refresh through ProgressThread with aHandler
     * and 1, then schedules a repeat every 60 seconds after a 60-second delay. Each call adds
     * another task to currentTimer, so choosing the item again adds a further refresh stream.
     */
    private void current() {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在读取车辆信息...");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();

        ProgressThread lpt = new ProgressThread(aHandler, pd, 1);
        lpt.start();

        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // The message carries no obj, which is why aHandler null-checks obj before
                // dismissing a dialog.
                Message message = new Message();
                message.arg1 = 1;
                // handleMessage is called directly, so the refresh runs on the timer thread;
                // getCurrentData therefore moves the map through runOnUiThread.
                aHandler.handleMessage(message);
            }
        };

        if (currentTimer == null) {
            // Created as a daemon timer, so it does not keep the process alive by itself; it is
            // cancelled when exit is confirmed.
            currentTimer = new Timer(true);
        }

        currentTimer.schedule(task, 60000, 1000 * 60);
    }

    /**
     * Runs each time the menu opens. Once vehicle groups are loaded, the login group is hidden and
     * the vehicle group shown; a personal login also hides the login group. Visibility set here
     * stays on the menu until changed again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (groups != null) {
            menu.setGroupVisible(0, false);
            menu.setGroupVisible(2, true);
        }

        if (isalogin) {
            menu.setGroupVisible(0, false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The back key is always consumed and opens a confirmation. Only a positive answer cancels
     * both refresh timers and finishes the activity, while Cancel does nothing. Every other key
     * goes to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this).setTitle(R.string.gm_tips)
                    .setMessage(R.string.gm_is_exit).setNegativeButton(
                            R.string.gm_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).setPositiveButton(R.string.gm_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (currentTimer != null) {
                                        currentTimer.cancel();
                                    }
                                    if (timer != null) {
                                        timer.cancel();
                                    }

                                    finish();
                                }
                            }).show();

        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
        } else if (this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    /**
     * Removes the floating view when it was added, stops location updates from the listener
     * registered in locate, and closes the screen's socket if it was opened.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        am.restartPackage(getPackageName());
        if (mWindowManager != null) {
            mWindowManager.removeView(mLayout);
        }
        locationManager.removeUpdates(listener);
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Builds the enterprise login dialog. It fills the version spinner and both server adapters
     * from the network, with the cached JSON as fallback, and restores the saved selections and
     * credentials from spf. Both adapters are ready before the personal-login spinner's listener
     * can switch to them.
     */
    private void userInit() {
        LayoutInflater factory = LayoutInflater.from(this);

        final View loginView = factory.inflate(R.layout.login, null);

        serverVesion = (Spinner) loginView.findViewById(R.id.serverVesion);
        serverSpinner = (Spinner) loginView.findViewById(R.id.serverSpinner);
        userNameEditText = (EditText) loginView
                .findViewById(R.id.userNameEditText);
        userPwdEditText = (EditText) loginView
                .findViewById(R.id.userPwdEditText);

        // loadUserInfo catches every error and returns empty Properties when the file is missing
        // or unreadable, so userProp is never null here.
        userProp = loadUserInfo(this, PATH + FILENAME);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Index 0 is the new version (JSON list) and index 1 the old version (XML list), matching
        // the checks in query and the selection listener.
        adapter.add("新版");
        adapter.add("旧版");

        serverVesion.setAdapter(adapter);

        adapterJson = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        adapterJson
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // A good reply is cached to the properties file before use. On failure the cached copy is
        // used, and with no cache the JSON list stays empty.
        String jsonStr = HttpUtil
                .queryStringForPost("http://reports.example/synthReports/xtgl/fwqglAction_json.action");

        try {
            if ((jsonStr != null && !jsonStr.equals("网络异常！"))) {
                userProp.setProperty("jsonStr", jsonStr);
                saveUserInfo(this, PATH + FILENAME, userProp);
            } else {
                jsonStr = userProp.getProperty("jsonStr");
            }

            if (jsonStr != null && !("网络异常！".equals(jsonStr))) {
                // Expected shape is {"topics":[{"name":...,"ip":...}, ...]}. A JSONException stops
                // the loop, so servers already added stay in the list and a toast shows the error.
                JSONObject jsonObject = new JSONObject(jsonStr);
                JSONArray jsonArray = (JSONArray) jsonObject.get("topics");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = (JSONObject) jsonArray.get(i);

                    Server s = new Server();
                    s.setName(json.getString("name"));
                    s.setIp(json.getString("ip"));

                    serverlistJson.add(s);
                    adapterJson.add(json.getString("name"));
                }
            }

        } catch (JSONException e) {
            new ToastThread("异常：" + e.getMessage(), this).start();
        }

        adapterXml = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        adapterXml
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        String s = HttpUtil
                .queryStringForPost("http://map.example/vhcmap/mapclient/conf/android_server.xml");
        try {
            // Reading the reply's characters back as ISO-8859-1 bytes and decoding those as UTF-8
            // recovers the text when the helper decoded UTF-8 bytes as Latin-1. A null reply
            // throws here and lands in the catch below as a toast.
            String xmlStr = EncodingUtils.getString(s.getBytes("ISO-8859-1"),
                    "UTF-8");

            xmlStr = xmlStr.replaceAll("\n", "");

            XMLServerHandler xmlserverHandler = new XMLServerHandler();
            GpsMobileService.parseXML(xmlStr, xmlserverHandler);

            List<Server> list = xmlserverHandler.getServers();

            // Each parsed server is copied into a new Server, and its name goes into the adapter
            // at the same index.
            for (int i = 0; i < list.size(); i++) {
                Server s1 = new Server();
                s1.setName(list.get(i).getName());
                s1.setIp(list.get(i).getIp());
                serverlistXml.add(s1);
                adapterXml.add(list.get(i).getName());
            }

        } catch (Exception e) {
            new ToastThread("网络异常:" + e.getMessage(), this).start();
        }

        // Changing the version swaps the server adapter, and the saved server index is reapplied,
        // because setting a new adapter resets the selection.
        serverVesion
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {

                        if (position == 0) {
                            serverSpinner.setAdapter(adapterJson);
                        } else {
                            serverSpinner.setAdapter(adapterXml);
                        }

                        if (!"".equals(spf.getString("server", ""))) {
                            serverSpinner.setSelection(Integer.parseInt(spf
                                    .getString("server", "")));
                        }
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        // Restores the saved version and server positions, which mHandler wrote after the last
        // successful enterprise login.
        if (!spf.getString("vesion", "").equals("")) {
            serverVesion.setSelection(Integer.parseInt(spf.getString("vesion",
                    "")));
        }

        if (!"".equals(spf.getString("server", ""))) {

            serverSpinner.setSelection(Integer.parseInt(spf.getString("server",
                    "")));

        }

        if (!"".equals(spf.getString("userName", ""))) {
            userNameEditText.setText(spf.getString("userName", ""));
        }

        if (!"".equals(spf.getString("userPwd", ""))) {
            userPwdEditText.setText(spf.getString("userPwd", ""));
        }

        loginAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.gm_userlogin)
                .setView(loginView)
                .setPositiveButton(R.string.gm_login,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // validate shows its own toast on an empty field, so nothing else
                                // happens here when it fails.
                                if (validate()) {

                                    ProgressDialog pd = new ProgressDialog(
                                            GpsMobile.this);
                                    pd.setMessage("正在登录...");
                                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    pd.show();

                                    // The listener is set before the login thread starts, so it is
                                    // in place when mHandler dismisses the dialog and can then
                                    // open the vehicle tree.
                                    pd
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                                public void onDismiss(
                                                        DialogInterface dialog) {
                                                    if (logined) {
                                                        allVehiclesMenu();
                                                    }
                                                }
                                            });

                                    // The value 0 here is the value mHandler checks in arg1, and
                                    // mHandler's arg1 0 branch casts msg.obj to the
                                    // ProgressDialog, so the dialog must travel with the message.
                                    ProgressThread lpt = new ProgressThread(
                                            mHandler, pd, 0);
                                    lpt.start();

                                }
                            }
                        }).setNegativeButton(R.string.gm_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();

    }

    /**
     * Lists the three actions in chooseItem; the index passed to the click handler opens the
     * matching prebuilt dialog.
     */
    private void chooseView() {
        new AlertDialog.Builder(this).setTitle(R.string.menu).setItems(
                chooseItem, new DialogInterface.OnClickListener() {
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
                        }
                    }
                }).create().show();
    }

    /**
     * Prefills the four upload fields from spf and builds the settings dialog, whose button saves
     * the values, starts the position upload service and waits on another thread for the server's
     * acknowledgement.
     */
    private void loadSettingView(View view) {

        serverAddress = (EditText) view.findViewById(R.id.serverAddress);
        serverPort = (EditText) view.findViewById(R.id.serverPort);
        serverTime = (EditText) view.findViewById(R.id.serverTime);
        serverVehicle = (EditText) view.findViewById(R.id.serverVehicle);

        String address = spf.getString("serverAddress", "");
        String port = spf.getString("serverPort", "");
        String time = spf.getString("serverTime", "");
        String vehicle = spf.getString("serverVehicle", "");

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
                .setTitle(R.string.setting).setView(view).setPositiveButton(
                        R.string.upload_data, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String address = "" + serverAddress.getText();
                                String port = "" + serverPort.getText();
                                String time = "" + serverTime.getText();
                                String vehicle = "" + serverVehicle.getText();

                                // All four fields must be non-empty; otherwise nothing is saved
                                // and no service starts, and the same condition guards both
                                // blocks.
                                if (!"".equals(address) && !"".equals(port)
                                        && !"".equals(time)
                                        && !"".equals(vehicle)) {
                                    SharedPreferences.Editor editor = getSharedPreferences(
                                            SERVER_DATA, MODE_PRIVATE).edit();
                                    editor.putString("serverAddress", address);
                                    editor.putString("serverPort", port);
                                    editor.putString("serverTime", time);
                                    editor.putString("serverVehicle", vehicle);

                                    editor.commit();
                                } else {
                                    new ToastThread("以上内容必须填写", GpsMobile.this)
                                            .start();
                                }

                                if (!"".equals(address) && !"".equals(port)
                                        && !"".equals(time)
                                        && !"".equals(vehicle)) {

                                    // The interval is in milliseconds and defaults to one minute.
                                    // The field holds minutes, accepted from 1 to 10: "5" gives 5
                                    // × 60 × 1000 = 300000, while "0", "15" or "abc" keep 60000.
                                    long l = 1000 * 60;

                                    try {
                                        int j = Integer.parseInt(time);
                                        if (j > 0 && j <= 10) {
                                            l = Integer.parseInt(time) * 60 * 1000;
                                        }
                                    } catch (NumberFormatException e) {// 不是有效的数字时按默认间隔
                                    }

                                    Intent it = new Intent();
                                    // The service reads the interval from "jiange", and the
                                    // address, port and vehicle code from the other extras; these
                                    // keys must match what the service expects.
                                    it.putExtra("jiange", l);
                                    it.putExtra("address", address);
                                    it.putExtra("port", Integer
                                            .parseInt(port));
                                    it.putExtra("vehicle", vehicle + "");
                                    // Setting the package as well as the action keeps the intent
                                    // inside this app.
                                    it
                                            .setAction("cn.lantaria.pos.latlng.SERVICE");
                                    it.setPackage(getPackageName());

                                    startService(it);

                                    // 服务在本方法返回后才启动，回执在另一线程上等，界面不被阻塞
                                    new Thread() {
                                        public void run() {
                                            // A 1024-byte buffer; any longer reply is cut to this
                                            // size before being decoded.
                                            byte[] bytes = new byte[1024];
                                            DatagramPacket packet = new DatagramPacket(
                                                    bytes, bytes.length);

                                            try {

                                                // The reply is read from the service's static
                                                // socket, which is created here first if it does not
                                                // exist yet.
                                                if (PosService.socket == null) {
                                                    PosService.socket = new DatagramSocket();
                                                }

                                                // Waits at most 10 seconds; a timeout raises an
                                                // IOException, which is caught and only printed.
                                                PosService.socket
                                                        .setSoTimeout(10 * 1000);
                                                PosService.socket.receive(packet);
                                                // The reply is decoded as GB2312, and a toast
                                                // appears only when it contains both "RECVED" and
                                                // "MOVE#".
                                                String msg = new String(packet.getData(), 0,
                                                        packet.getLength(), "GB2312");
                                                if (msg.indexOf("RECVED") > -1
                                                        && msg.indexOf("MOVE#") > -1) {
                                                    new ToastThread("正在上传定位数据...",
                                                            GpsMobile.this).start();
                                                }
                                            } catch (UnsupportedEncodingException e) {
                                                new ToastThread("服务器器异常："
                                                        + e.getMessage(), GpsMobile.this)
                                                        .start();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }.start();

                                }

                            }
                        }).create();
    }

    /**
     * Registers for GPS updates at most every 1000 ms with no minimum distance. The listener
     * ignores the fixes themselves and only records provider names, while the map's own overlay
     * handles the displayed position.
     */
    private void locate() {
        listener = new LocationListener() {

            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
                System.out.println("  GpsMobile.provider : " +
                        GpsMobile.provider);
                GpsMobile.provider = provider;
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }

            public void onLocationChanged(Location l) {
            }
        };

        provider = LocationManager.GPS_PROVIDER;

        locationManager
                .requestLocationUpdates(provider, 1000, 0, listener);

    }

    /**
     * Binds the personal-login form, restores the saved version, server, name and password from
     * spf, and builds its dialog. The version listener swaps between the JSON and XML server
     * adapters exactly as in the enterprise form.
     */
    private void loadaLoginView(View view) {

        aserverVesion = (Spinner) view.findViewById(R.id.aserverVesion);
        aserverSpinner = (Spinner) view.findViewById(R.id.aserverSpinner);
        loginNameEditText = (EditText) view.findViewById(R.id.loginNameEditText);
        passwordEditText = (EditText) view.findViewById(R.id.paswordEditText);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Same order as the enterprise form: 0 is the new version, tied to the JSON list and the
        // "gpsonline" path in queryVhcLogin.
        adapter.add(getString(R.string.new_vesion));
        adapter.add(getString(R.string.old_vesion));

        aserverVesion.setAdapter(adapter);

        aserverVesion
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            aserverSpinner.setAdapter(adapterJson);
                        } else {
                            aserverSpinner.setAdapter(adapterXml);
                        }

                        // The saved server index is reapplied after each adapter swap, because
                        // setting an adapter resets the selection.
                        String server = spf.getString("aserver", "");

                        if (!"".equals(server)) {
                            aserverSpinner.setSelection(Integer
                                    .parseInt(server));
                        }
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        aserverSpinner.setAdapter(adapterJson);

        String vesion = spf.getString("averion", "");

        if (!"".equals(vesion)) {
            aserverVesion.setSelection(Integer.parseInt(vesion));
        }

        String loginName = spf.getString("loginName", "");

        if (!"".equals(loginName)) {
            loginNameEditText.setText(loginName);
        }

        String passWord = spf.getString("password", "");

        if (!"".equals(passWord)) {
            passwordEditText.setText(passWord);
        }

        aLoginAlertDialog = new AlertDialog.Builder(this).setTitle(
                R.string.user_login).setView(view).setPositiveButton(
                R.string.login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both fields must be non-empty; otherwise a toast is shown and no login
                        // thread starts.
                        if (aValidate()) {
                            ProgressDialog pd = new ProgressDialog(
                                    GpsMobile.this);
                            pd.setMessage("正在登录...");
                            pd
                                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pd.show();

                            pd
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                        public void onDismiss(
                                                DialogInterface dialog) {
                                        }
                                    });

                            // The value 0 is what aHandler checks in arg1, and aHandler's arg1 0
                            // branch casts msg.obj to the ProgressDialog and dismisses it, so the
                            // dialog must travel with the message.
                            ProgressThread lpt = new ProgressThread(aHandler,
                                    pd, 0);
                            lpt.start();
                        } else {
                            Toast t1 = Toast.makeText(getApplicationContext(),
                                    "该项不能为空", Toast.LENGTH_LONG);
                            t1.show();
                        }
                    }
                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();

    }

    /**
     * Concatenating with "" turns the editable text into a String; the result is true only when
     * both fields are non-empty.
     */
    private boolean aValidate() {
        String loginName = "" + loginNameEditText.getText();
        String password = "" + passwordEditText.getText();

        return !("".equals(loginName) || "".equals(password));
    }

    /**
     * Checks the name before the password, so only the first empty field is reported, and it
     * returns true only when both have text.
     */
    private boolean validate() {

        boolean b = false;

        if (userNameEditText.getText().toString().equals("")) {
            Toast t1 = Toast.makeText(getApplicationContext(), "用户名称是必填项！",
                    Toast.LENGTH_LONG);
            t1.show();
        } else if (userPwdEditText.getText().toString().equals("")) {
            Toast t1 = Toast.makeText(getApplicationContext(), "用户密码是必填项！",
                    Toast.LENGTH_LONG);
            t1.show();
        } else {
            b = true;
        }

        return b;
    }

    /**
     * Any failure (network, JSON, Base64 or charset) counts as a failed login. groups_vehicles_xml
     * is replaced only when "success" is 1.
     */
    private boolean islogin() {

        String username = userNameEditText.getText().toString();
        String pwd = userPwdEditText.getText().toString();
        boolean b = false;

        try {

            String result = query(username, pwd);
            JSONObject jsonObject = new JSONObject(result);

            int isSuc = jsonObject.getInt("success");
            if (isSuc == 1) {
                b = true;
                String tempxml = jsonObject.getString("data");
                groups_vehicles_xml = new String(Base64
                        .decode(tempxml), "UTF-8");
            } else {
                b = false;
            }
        } catch (Exception e) {
            b = false;
        }

        return b;
    }

    /**
     * The new version sends "<login>&user&md5(password)" to the "gpsonline" path, and the old
     * version sends the raw password to "reports". The chosen base is also copied to
     * GpsMobileService.url, so the service's own queries reach the same server.
     */
    private String query(String username, String password) throws Exception {

        Md5 md5 = new Md5();
        String queryString;

        if (serverVesion.getSelectedItemPosition() == 0) {
            queryString = GpsEvent.login + "&" + username + "&" +
                    md5.md5String(password);
            String ip = serverlistJson.get(
                    serverSpinner.getSelectedItemPosition()).getIp();
            url = "http://" + ip + ":89/gpsonline/";

        } else {
            queryString = GpsEvent.login + "&" + username + "&" + password;
            String ip = serverlistXml.get(
                    serverSpinner.getSelectedItemPosition()).getIp();
            url = "http://" + ip + ":89/reports/";
        }

        try {
            queryString = Base64.encode(queryString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        GpsMobileService.url = url;

        return HttpUtil.queryStringForPost(url
                + "GpsMobileInterface?sid=" + queryString);
    }

    /**
     * Builds the group and vehicle tree once and caches the dialog, so the groups are parsed only
     * on first use and later logins reuse the same tree. selectVehicles is handed to the adapter,
     * and the Select button then refreshes that list.
     */
    private void allVehiclesMenu() {
        if (groupAlertDialog == null) {
            XMLContentHandler xmlContentHandler = new XMLContentHandler();
            GpsMobileService.parseXML(groups_vehicles_xml,
                    xmlContentHandler);
            groups = xmlContentHandler.getGroups();

            ExpandableListView evl = new ExpandableListView(this);
            TreeViewAdapter adapter = new TreeViewAdapter(this,
                    36, selectVehicles);
            List<TreeViewAdapter.TreeNode> treeNode = adapter.GetTreeNode();

            // Each group becomes one tree node named after the group, with that group's vehicles
            // as its children in their parsed order.
            for (int i = 0; i < groups.size(); i++) {
                TreeViewAdapter.TreeNode node = new TreeViewAdapter.TreeNode();
                Group g = groups.get(i);
                node.parent = g.getName();
                List<Vehicle> vehicles = g.getVehicles();
                for (int ii = 0; ii < vehicles.size(); ii++) {
                    node.childs.add(vehicles.get(ii));
                }
                treeNode.add(node);
            }

            adapter.UpdateTreeNode(treeNode);
            evl.setAdapter(adapter);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setTitle(R.string.gm_all_vehicles);
            builder.setView(evl);

            builder.setPositiveButton(R.string.gm_select,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Clearing the cached dialog makes selectedVehiclesMenu rebuild its
                            // rows from the new markers.
                            selectedAlertDialog = null;

                            ProgressDialog pd = new ProgressDialog(
                                    GpsMobile.this);
                            pd.setMessage("正在读取车辆信息...");
                            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pd.show();

                            // Sends one immediate refresh with arg1 1 and the progress dialog,
                            // which mHandler dismisses after updating the markers.
                            ProgressThread lpt = new ProgressThread(mHandler,
                                    pd, 1);
                            lpt.start();

                            task = new TimerTask() {

                                @Override
                                public void run() {
                                    Message message = new Message();
                                    message.arg1 = 1;
                                    mHandler.handleMessage(message);
                                }
                            };

                            // A cancelled Timer cannot take new tasks, so it is replaced rather
                            // than reused; cancelling first leaves only one enterprise refresh
                            // running.
                            if (timer != null) {
                                timer.cancel();
                            }
                            timer = new Timer(true);

                            // First run after 60 seconds, then every 60 seconds, each one calling
                            // mHandler directly with arg1 1.
                            timer.schedule(task, 1000 * 60, 1000 * 60);

                        }
                    });

            groupAlertDialog = builder.create();
        }

        groupAlertDialog.show();
    }

    /**
     * Does nothing while the selection is empty. Otherwise it clears the current markers, asks
     * GpsMobileService for the latest data of every selected id, and replaces the selection with
     * the returned vehicles before adding fresh markers.
     */
    private void updateSelectedVehicle() {
        if (selectVehicles.size() > 0) {

            // 标记和所选车辆列表也由界面读写，只在界面线程上改动
            runOnUiThread(new Runnable() {
                public void run() {
                    // Removing through the iterator clears both the overlay item and the marker
                    // list in one pass without a concurrent-modification error.
                    Iterator<VhcMarker> ie = vhcMarkers.iterator();

                    while (ie.hasNext()) {
                        lo.removeOverlay(ie.next().getOverlayItem());
                        ie.remove();
                    }
                }
            });

            String vhcsStr = "";

            // Joins the ids with commas and no trailing comma: ids 12, 7 and 30 give "12,7,30".
            for (int i = 0; i < selectVehicles.size(); i++) {
                vhcsStr = vhcsStr + selectVehicles.get(i).getId().intValue() + "";

                if (i < selectVehicles.size() - 1) {
                    vhcsStr = vhcsStr + ",";
                }

            }

            String result = GpsMobileService.query(vhcsStr);

            try {
                JSONObject jsonObject = new JSONObject(result);

                int isSuc = jsonObject.getInt("success");
                // Only a "success" of 1 changes anything; on any other value the old markers stay
                // removed and the selection is kept as it was.
                if (isSuc == 1) {
                    String tempxml = jsonObject.getString("data");
                    String xml = new String(Base64.decode(tempxml), "UTF-8");

                    XMLVHCHandler xmlvhcHandler = new XMLVHCHandler();

                    GpsMobileService.parseXML(xml, xmlvhcHandler);

                    final List<Vehicle> vehicles = xmlvhcHandler.getVehicles();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Emptying the list and refilling it with the returned vehicles keeps
                            // the same list object that the tree adapter holds.
                            selectVehicles.removeAll(selectVehicles);
                            selectVehicles.addAll(vehicles);
                            GpsMobileService.addMarker(selectVehicles, vhcMarkers,
                                    lo);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds, on first use after each selection, a list with one row per marker showing its image
     * id and vehicle code. Tapping a row centres the map on the vehicle at the same index in
     * selectVehicles, so the rows are expected to line up with that list.
     */
    private void selectedVehiclesMenu() {

        if (selectedAlertDialog == null) {
            ListView lv = new ListView(this);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    selectedAlertDialog.dismiss();

                    if (selectVehicles != null && selectVehicles.size() > 0) {

                        Vehicle vhc = selectVehicles.get(position);

                        // The same degree-to-microdegree conversion as in getCurrentData, again
                        // passing through float.
                        Double lat = (vhc.getLat().floatValue() * 1e6);
                        Double lng = (vhc.getLng().floatValue() * 1e6);

                        GeoPoint point = new GeoPoint(lat.intValue(), lng
                                .intValue());

                        GpsMobileService.updateView(point);
                    }

                }
            });

            ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
            if (vhcMarkers != null && vhcMarkers.size() > 0) {

                for (int i = 0; i < vhcMarkers.size(); i++) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("ItemImage", vhcMarkers.get(i).getMarkerId());
                    map.put("ItemVhcCode", vhcMarkers.get(i).getVhcCode());
                    mylist.add(map);
                }
            }

            SimpleAdapter mSchedule = new SimpleAdapter(
                    this, mylist,
                    R.layout.selecete_vhc_item,
                    new String[]{"ItemImage", "ItemVhcCode"},
                    new int[]{R.id.ItemImage, R.id.ItemVhcCode});

            lv.setAdapter(mSchedule);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.gm_selected_vehicles);
            builder.setView(lv);
            selectedAlertDialog = builder.create();
        }

        selectedAlertDialog.show();

    }

    /**
     * Creates the data directory and an empty properties file only when external storage is
     * mounted. Any error is logged, and a missing file then just makes loadUserInfo return empty
     * properties.
     */
    private void onWrite() {

        try {
            boolean bool = Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState());
            if (bool) {

                File path = new File(PATH);
                File f = new File(PATH + FILENAME);

                if (!path.exists()) {
                    path.mkdirs();
                }

                if (!f.exists()) {
                    f.createNewFile();
                }
            }

        } catch (Exception e) {
            Log.d("gpsmobile", "file create error");
        }
    }

    /**
     * Returns whatever could be loaded; a missing or unreadable file yields an empty Properties
     * instead of an exception.
     */
    public Properties loadUserInfo(Context context, String file) {
        Properties properties = new Properties();
        try {
            FileInputStream s = new FileInputStream(file);
            properties.load(s);
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Overwrites the file, since append is false, with the full property set; errors are printed
     * and otherwise ignored.
     */
    public void saveUserInfo(Context context, String file,
                             Properties properties) {

        try {
            FileOutputStream s = new FileOutputStream(file, false);
            properties.store(s, "");
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a 140 by 140 floating view at the top-left corner of the screen as a system-alert
     * window that never takes focus, receives outside-touch events and may extend past the screen
     * edges. The parameters object comes from the application, so changes made here stay on that
     * shared object.
     */
    private void showView() {
        mLayout = new FloatView(getApplicationContext());
        mLayout.setBackgroundResource(R.drawable.black_0);
        mWindowManager = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        param = ((MyApplication) getApplication()).getMywmParams();
        // A system-alert window type needs the overlay permission from the platform; without it
        // addView is refused.
        param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        param.format = PixelFormat.RGBA_8888;

        param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        param.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        param.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        param.alpha = 1.0f;

        // On screen upper left corner
        param.gravity = Gravity.LEFT | Gravity.TOP;
        param.x = 0;
        param.y = 0;
        param.width = 140;
        param.height = 140;

        mWindowManager.addView(mLayout, param);
    }
}
