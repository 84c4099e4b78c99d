/*
 * Stand-in for the GPS tracking platform that the apps talk to, which can't be had here. Plain Java,
 * run with `java stubs/server/GpsServer.java UDP_PORT [DATA_FILE]` from the project's root.
 *
 * HTTP on ports 80 and 89: the notice, the new (JSON) and old (XML) server lists, GpsMobileInterface
 * under /gpsonline/ (MD5 password) and /reports/ (plain password) for events 0 (login), 1 (last
 * positions) and 2 (vehicle login), and the staff photo upload.
 * UDP on UDP_PORT: LOGIN, SIGNIN, SIGNOUT, MSG, BIGMSG, MOVE and MOVE2; replies in GB2312.
 * Standard input, one push a line, to a user's last address (NAME:PORT: to that port on its host):
 *   msg NAME TEXT | single NAME | continue NAME SECONDS COUNT
 * Entrance reads messages on port 10082 alone: msg NAME:10082 TEXT.
 * Every answer comes from the request and the data file (gps-data.txt beside this file).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills static tables from the data file first, then serves HTTP on two ports, answers UDP packets
 * on a daemon thread and reads push commands from standard input on the main thread, so all three
 * share those tables under the class lock. Each UDP packet whose first field is *EX records its
 * sender's address under its name, which is the only way push finds where to send, so a user must
 * send first. MOVE and MOVE2 positions are converted to decimal degrees and written into the
 * matching vehicle record, where event 1 reads them, or else kept as a staff position.
 * Mobile-interface answers are XML, Base64-encoded inside a JSON reply with a success flag.
 */
public class GpsServer {

	static final Charset GB2312 = Charset.forName("GB2312");

	static String[] notice;
	static final List<String[]> newServers = new ArrayList<>();
	static final List<String[]> oldServers = new ArrayList<>();
	static final Map<String, String[]> users = new HashMap<>();
	static final Map<String, String[]> groups = new LinkedHashMap<>();
	static final Map<String, String[]> vehicles = new LinkedHashMap<>();
	static final Map<String, String[]> vehicleLogins = new HashMap<>();
	static final Map<String, String> staff = new HashMap<>();
	static final Map<String, String> staffPositions = new HashMap<>();
	static final Map<String, SocketAddress> lastAddress = new HashMap<>();
	static DatagramSocket udp;

	public static void main(String[] args) throws Exception {
		load(args.length > 1 ? args[1] : "stubs/server/gps-data.txt");
		udp = new DatagramSocket(Integer.parseInt(args[0]));
		for (int port : new int[] { 80, 89 }) {
			HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
			http.createContext("/", GpsServer::handle);
			http.start();
		}
		Thread udpThread = new Thread(GpsServer::receive);
		udpThread.setDaemon(true);
		udpThread.start();
		System.out.println("GPS server: HTTP on 80 and 89, UDP on " + args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			push(line.trim());
		}
		Thread.sleep(Long.MAX_VALUE);
	}

	// kind|field|... a line; # starts a comment
	static void load(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "notice": notice = new String[] { f[1], f[2] }; break;
			case "server": ("new".equals(f[1]) ? newServers : oldServers).add(new String[] { f[2], f[3] }); break;
			case "user": users.put(f[1], new String[] { f[2], f[3] }); break;
			case "group": groups.put(f[1], new String[] { f[2], f[3] }); break;
			case "vehicle": vehicles.put(f[1], java.util.Arrays.copyOfRange(f, 1, 11)); break;
			case "vhclogin": vehicleLogins.put(f[1], new String[] { f[2], f[3] }); break;
			case "staff": staff.put(f[1], f[2]); break;
			default: throw new IOException("unknown record: " + line);
			}
		}
	}

	// ---------------------------------------------------------------- HTTP

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		byte[] body = ex.getRequestBody().readAllBytes();
		System.out.println("HTTP " + ex.getLocalAddress().getPort() + " " + path + (query == null ? "" : "?" + query));
		try {
			if (path.equals("/vhcmap/mapclient/conf/android_msg.jsp")) {
				reply(ex, 200, "text/plain; charset=UTF-8", (notice[0] + "&" + notice[1]).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/synthReports/xtgl/fwqglAction_json.action")) {
				StringBuilder json = new StringBuilder("{\"topics\":[");
				for (String[] s : newServers) {
					json.append(json.charAt(json.length() - 1) == '[' ? "" : ",");
					json.append("{\"name\":\"").append(jsonText(s[0])).append("\",\"ip\":\"").append(jsonText(s[1])).append("\"}");
				}
				reply(ex, 200, "application/json; charset=UTF-8", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/vhcmap/mapclient/conf/android_server.xml")) {
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<servers>\n");
				for (String[] s : oldServers) {
					xml.append("<server name=\"").append(xmlText(s[0])).append("\" ip=\"").append(xmlText(s[1])).append("\"/>\n");
				}
				reply(ex, 200, "text/xml", xml.append("</servers>\n").toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/gpsonline/GpsMobileInterface") || path.equals("/reports/GpsMobileInterface")) {
				String answer = mobileInterface(param(query, "sid"), path.startsWith("/gpsonline/"));
				System.out.println("  -> " + answer);
				reply(ex, 200, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/pergps/pos/empPhotoAction_userUploadImg.action")) {
				File dir = new File(System.getProperty("java.io.tmpdir"), "gps-photos");
				dir.mkdirs();
				File photo = new File(dir, param(query, "mobileId") + "-" + System.currentTimeMillis() + ".jpg");
				try (FileOutputStream out = new FileOutputStream(photo)) {
					out.write(body);
				}
				System.out.println("  photo of " + param(query, "mobileId") + ": " + body.length + " bytes, " + photo);
				reply(ex, 200, "text/plain; charset=UTF-8", "1".getBytes(StandardCharsets.UTF_8));
			} else {
				reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static String mobileInterface(String sid, boolean md5Password) {
		String[] args;
		try {
			args = new String(Base64.getDecoder().decode(sid), StandardCharsets.UTF_8).split("&", -1);
		} catch (RuntimeException e) {
			return "{\"success\":0}";
		}
		System.out.println("  sid: " + String.join("&", args));
		String xml = null;
		synchronized (GpsServer.class) {
			if (args[0].equals("0") && args.length == 3) { // login: user&password
				String[] user = users.get(args[1]);
				if (user != null && args[2].equals(md5Password ? md5(user[0]) : user[0])) {
					StringBuilder sb = new StringBuilder("<groups>");
					for (String id : user[1].split(",")) {
						String[] group = groups.get(id);
						sb.append("<vhcGroup id=\"").append(id).append("\" name=\"").append(xmlText(group[0])).append("\">");
						for (String vid : group[1].split(",")) {
							sb.append("<vhc id=\"").append(vid).append("\" name=\"").append(xmlText(vehicles.get(vid)[1])).append("\"/>");
						}
						sb.append("</vhcGroup>");
					}
					xml = sb.append("</groups>").toString();
				}
			} else if (args[0].equals("1") && args.length == 2) { // last positions: id,id,...
				StringBuilder sb = new StringBuilder();
				for (String id : args[1].split(",")) {
					String[] v = vehicles.get(id);
					if (v != null) {
						sb.append("<vhc id=\"").append(v[0]).append("\" name=\"").append(xmlText(v[1]))
								.append("\" recvtime=\"").append(xmlText(v[8])).append("\" lat=\"").append(v[2])
								.append("\" lng=\"").append(v[3]).append("\" cstate=\"").append(xmlText(v[4]))
								.append("\" veo=\"").append(v[5]).append("\" direct=\"").append(v[6])
								.append("\" av=\"").append(v[7]).append("\" posinfo=\"").append(xmlText(v[9])).append("\"/>");
					}
				}
				xml = sb.length() > 0 ? "<vhcs>" + sb + "</vhcs>" : null;
			} else if (args[0].equals("2") && args.length == 3) { // vehicle login: vehicle&password
				String[] login = vehicleLogins.get(args[1]);
				if (login != null && args[2].equals(login[0])) {
					xml = "<vhcs><vhc id=\"" + login[1] + "\" name=\"" + xmlText(vehicles.get(login[1])[1]) + "\"/></vhcs>";
				}
			}
		}
		if (xml == null) {
			return "{\"success\":0}";
		}
		System.out.println("  xml: " + xml);
		return "{\"success\":1,\"data\":\"" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}";
	}

	static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// the raw value: the app sends Base64 unescaped, so '+' stays '+'
	static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return "";
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String xmlText(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String jsonText(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// ---------------------------------------------------------------- UDP

	static void receive() {
		byte[] buffer = new byte[2048];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
				String reply = answer(text, packet.getSocketAddress());
				if (reply != null) {
					send(reply, packet.getSocketAddress());
				}
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	// *EX,NAME,COMMAND,...#
	static String answer(String text, SocketAddress from) {
		String[] f = text.endsWith("#") ? text.substring(0, text.length() - 1).split(",", -1) : text.split(",", -1);
		String decoded = "";
		if (f.length > 3 && (f[2].equals("MSG") || f[2].equals("BIGMSG"))) {
			decoded = "  [" + new String(Base64.getDecoder().decode(f[f.length - 1]), StandardCharsets.UTF_8) + "]";
		}
		System.out.println("UDP " + from + " " + text + decoded);
		if (f.length < 3 || !f[0].equals("*EX")) {
			return null;
		}
		String name = f[1];
		synchronized (GpsServer.class) {
			lastAddress.put(name, from);
		}
		switch (f[2]) {
		case "LOGIN":
			boolean ok = f.length == 5 && f[4].equals(staff.get(f[3]));
			return "*EX," + name + ",LOGIN," + (ok ? "TRUE" : "FALSE") + "#";
		case "SIGNIN":
		case "SIGNOUT":
			return "*EX," + name + "," + f[2] + "#";
		case "MSG":
		case "BIGMSG":
			return "*EX," + name + ",RECVED," + f[2] + "#";
		case "MOVE": // *EX,NAME,MOVE,HHmmss,A,LAT,N,LNG,E,...
			move(name, f[5], f[7]);
			return "*EX," + name + ",RECVED,MOVE#";
		case "MOVE2": // *EX,NAME,MOVE2,MCC,MNC,LAC,CID,HHmmss,A,LAT,N,LNG,E,...
			move(name, f[9], f[11]);
			return "*EX," + name + ",RECVED,MOVE#";
		default:
			return null;
		}
	}

	// degrees and minutes (3952.52 is 39° 52.52') to degrees
	static String degrees(String degreesMinutes) {
		double v = Double.parseDouble(degreesMinutes);
		int d = (int) (v / 100);
		return String.format("%.6f", d + (v - d * 100) / 60);
	}

	static synchronized void move(String name, String lat, String lng) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String[] login = vehicleLogins.get(name);
		for (String[] v : vehicles.values()) {
			if (v[0].equals(name) || v[1].equals(name) || login != null && v[0].equals(login[1])) {
				v[2] = degrees(lat);
				v[3] = degrees(lng);
				v[8] = time;
				System.out.println("  position of vehicle " + v[1] + ": " + v[2] + "," + v[3] + " at " + time);
				return;
			}
		}
		staffPositions.put(name, degrees(lat) + "," + degrees(lng) + " at " + time);
		System.out.println("  position of " + name + ": " + staffPositions.get(name));
	}

	static void send(String text, SocketAddress to) throws IOException {
		byte[] data = text.getBytes(GB2312);
		udp.send(new DatagramPacket(data, data.length, to));
		System.out.println("  -> " + to + " " + text);
	}

	static void push(String line) throws IOException {
		String[] w = line.split(" +", 3);
		String[] user = w.length > 1 ? w[1].split(":(?=\\d+$)") : new String[] { "" };
		SocketAddress to;
		synchronized (GpsServer.class) {
			to = lastAddress.get(user[0]);
		}
		if (to == null) {
			System.out.println("push: unknown user or command: " + line);
			return;
		}
		if (user.length == 2) {
			to = new InetSocketAddress(((InetSocketAddress) to).getAddress(), Integer.parseInt(user[1]));
		}
		if (w[0].equals("msg") && w.length == 3) {
			send("*EX,0,MSG,1," + w[2] + "#", to);
		} else if (w[0].equals("single")) {
			send("*EX,0,SINGLE#", to);
		} else if (w[0].equals("continue") && w.length == 3 && w[2].matches("\\d+ \\d+")) {
			send("*EX,0,CONTINUE," + w[2].replace(' ', ',') + "#", to);
		} else {
			System.out.println("push: unknown user or command: " + line);
		}
	}
}
