/*
 * Turns vehicle position records into map markers with popup text, and fetches and parses the
 * latest positions from the server. Static fields hold the map controller, activity and base URL,
 * so setGpsMobileService must run before addMarker or updateView, and url must be set before
 * query. Vehicle state text and speed become an icon state through getIconState, and the heading
 * is rounded to a 45-degree step by getDiscriptionInt. getVhcIcon joins the two into a drawable
 * name, and getDiscriptionString names the heading. The caller parses the server reply from query
 * by passing it to parseXML with its own SAX handler.
 */
package cn.lantaria.inside.service;

import android.graphics.drawable.Drawable;

import cn.lantaria.inside.GpsMobile;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.pojo.VhcMarker;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.LandmarkOverlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GpsMobileService {
    private static GpsMobile gm;
    private static MapController mapController;
    private static MapView mapView;
    public static String url;

    public static void setGpsMobileService(MapView _mapView, MapController _mapController, GpsMobile _gm) {
        mapView = _mapView;
        mapController = _mapController;
        gm = _gm;
    }

    /**
     * Each vehicle yields one overlay item, collected locally and handed to the overlay in a
     * single call after the loop. A matching VhcMarker is appended to vhcMarkers in the same
     * order, keeping the vehicle id, name, item and drawable id so a caller can find a vehicle's
     * marker later. A null list adds nothing.
     */
    public static void addMarker(List<Vehicle> selectVehicles, List<VhcMarker> vhcMarkers, LandmarkOverlay lo) {
        if (selectVehicles != null) {
            ArrayList<OverlayItem> tempOverlayItems = new ArrayList<>();
            for (int i = 0; i < selectVehicles.size(); i++) {
                Vehicle vehicle = selectVehicles.get(i);
                String icon = "red_0";
                try {
                    // Any exception while deriving the icon, such as a null speed or direction
                    // being unboxed, is swallowed and the default red_0 icon is kept.
                    icon = getVhcIcon(getIconState(vehicle.getCstate(), vehicle.getVeo()), getDiscriptionInt(vehicle.getDirect()));
                } catch (Exception e) {
                }
                // The icon name is resolved to a drawable resource id at runtime, so every name
                // getVhcIcon can build must exist as a drawable.
                int resID = gm.getResources().getIdentifier(icon, "drawable", "cd.cn.lantaria");
                Drawable marker = gm.getResources().getDrawable(resID);
                // A drawable needs bounds before an overlay can draw it; here it keeps its natural
                // size.
                marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
                // GeoPoint takes integer microdegrees, so a latitude of 30.5 becomes 30500000.
                Double lat = vehicle.getLat().floatValue() * 1e6;
                Double lng = vehicle.getLng().floatValue() * 1e6;
                GeoPoint point = new GeoPoint(lat.intValue(), lng.intValue());
                String msg = "时间：";
                if (vehicle.getRecvtime() == null || "".equals(vehicle.getRecvtime())) {
                    msg = msg + "  无时间信息 \n";
                } else {
                    msg = msg + vehicle.getRecvtime() + "\n";
                }
                if (vehicle.getVeo() == null || "".equals(vehicle.getVeo())) {
                    msg = msg + "无速度信息\n";
                } else {
                    msg = msg + "速度：" + vehicle.getVeo() + "\n";
                }
                // The direction is named from the speed too, so without a speed there is none to name.
                if (vehicle.getAv() == null || vehicle.getDirect() == null || vehicle.getVeo() == null || "".equals(vehicle.getAv()) || "".equals(vehicle.getDirect())) {
                    msg = msg + "无方向信息\n";
                } else {
                    msg = msg + "方向：" + getDiscriptionString(getDiscriptionInt(vehicle.getDirect()), vehicle.getVeo().floatValue()) + "\n";
                }
                // A single space also counts as no state.
                if (vehicle.getCstate() == null || "".equals(vehicle.getCstate()) || " ".equals(vehicle.getCstate())) {
                    msg = msg + "状态：无状态信息  \n";
                } else {
                    msg = msg + "状态：" + vehicle.getCstate() + "\n";
                }
                String posinfo = "地址：";
                posinfo = posinfo + (vehicle.getPosinfo().trim().equals("") ? "无位置信息" : vehicle.getPosinfo().trim());
                msg = msg + posinfo;
                OverlayItem overlayitem = new OverlayItem(point, vehicle.getName(), msg);
                overlayitem.setMarker(marker);
                tempOverlayItems.add(overlayitem);
                VhcMarker vm = new VhcMarker();
                vm.setVhcId(vehicle.getId());
                vm.setVhcCode(vehicle.getName());
                vm.setOverlayItem(overlayitem);
                vm.setMarkerId(resID);
                vhcMarkers.add(vm);
            }
            lo.addAllOverlay(tempOverlayItems);
        }
    }

    public static void updateView(GeoPoint point) {
        mapController.animateTo(point);
    }

    public static String query(String vhcIds) {
        String queryString = GpsEvent.positionlast + "&" + vhcIds;
        try {
            queryString = Base64.encode(queryString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return HttpUtil.queryStringForPost(url + "GpsMobileInterface?sid=" + queryString);
    }

    /**
     * The handler receives SAX events as the string is read. Parser, SAX and IO errors are only
     * printed, so the caller gets no signal and the handler may have seen only part of the
     * document.
     */
    public static void parseXML(String xml, DefaultHandler handler) {
        StringReader read = new StringReader(xml);
        InputSource source = new InputSource(read);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        try {
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities from server responses
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
            }
            xr.setContentHandler(handler);
            xr.parse(source);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 moving, 1 stopped, 2 offline, 3 speed alarm, 4 parking timeout, 5 offline with a
     * parking timeout. Speeds above 0.5 count as moving. The override sets 5 only when an offline
     * match also contains the parking-timeout text: "掉线停车超时" gives 2, then 5.
     */
    public static int getIconState(String state, float veo) {
        int s;
        if (state != null) {
            if (state.indexOf("不在线") > -1 || state.indexOf("掉线") > -1) {
                s = 2;
            } else if (state.indexOf("停车超时") > -1) {
                s = 4;
            } else if (state.indexOf("速报警") > -1) {
                s = 3;
            } else if (veo > 0.5d) {
                s = 0;
            } else {
                s = 1;
            }
            if (!(s == 4 || s == 3 || state.indexOf("停车超时") < 0)) {
                s = 5;
            }
        } else if (veo > 0.5d) {
            s = 0;
        } else {
            s = 1;
        }
        return s;
    }

    /**
     * States above 200 drop by 100 before matching, and any value other than 0 to 6 falls back to
     * red. Only state 6 ignores the direction, giving a fixed icon name.
     */
    public static String getVhcIcon(int state, int dir) {
        String pngicon;
        if (state > 200) {
            state -= 100;
        }
        if (state == 0) {
            pngicon = "green_" + dir;
        } else if (state == 1) {
            pngicon = "red_" + dir;
        } else if (state == 2) {
            pngicon = "yellow_" + dir;
        } else if (state == 3) {
            pngicon = "pink_" + dir;
        } else if (state == 4) {
            pngicon = "blue_" + dir;
        } else if (state == 5) {
            pngicon = "gray_" + dir;
        } else if (state == 6) {
            pngicon = "stopalarm";
        } else {
            pngicon = "red_" + dir;
        }
        return pngicon;
    }

    /**
     * A speed of zero or below gives the stop label whatever the heading. Positive speeds name
     * only the eight multiples of 45 from 0 to 315, and other values such as 360 give an empty
     * string.
     */
    public static String getDiscriptionString(int dir, float veo) {
        return veo > 0.0f ? dir == 0 ? "正北" : dir == 45 ? "东北" : dir == 90 ? "正东" : dir == 135 ? "东南" : dir == 180 ? "正南" : dir == 225 ? "西南" : dir == 270 ? "正西" : dir == 315 ? "西北" : "" : "停止";
    }

    /**
     * Integer division rounds toward zero to a multiple of 45: 100 gives 90, 359 gives 315, and
     * -10 gives 0.
     */
    public static int getDiscriptionInt(int dir) {
        return (dir / 45) * 45;
    }
}
