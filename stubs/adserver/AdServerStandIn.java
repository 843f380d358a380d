// Plain stand-in for the ad service, which can't be had: one local HTTP server that answers the
// requests the mediation code makes (/initial/, /weight/ and /report/ on the api host, /ad and the
// images on the banner host, /s/l/ on the adsta host). Each answer is built from the request and
// from adserver.properties beside this file: which networks, their weights and ids, which banner.
// The hosts file beside it maps the code's hosts to this machine (jdk.net.hosts.file).
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class AdServerStandIn {

	private final File folder;

	private final Properties settings = new Properties();

	private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

	private HttpServer server;

	/**
	 * @param folder the folder that holds adserver.properties and the images it names.
	 */
	public AdServerStandIn(File folder) throws IOException {
		this.folder = folder;
		try (InputStream in = new FileInputStream(new File(folder, "adserver.properties"))) {
			settings.load(in);
		}
	}

	/**
	 * Changes one setting while the server runs.
	 */
	public void set(String key, String value) {
		settings.setProperty(key, value);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(settings.getProperty("port"))), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * @return the form fields of every report received so far.
	 */
	public List<Map<String, String>> reports() {
		return new ArrayList<>(reports);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		boolean known = settings.getProperty("app_id").equals(query.get("app_id"));
		if (host.equals("api.adnetwork.example") && path.equals("/initial/")) {
			send(exchange, "text/plain", known ? initial() : "{\"data\":[]}");
		}
		else if (host.equals("api.adnetwork.example") && path.equals("/weight/")) {
			send(exchange, "text/plain", known ? weights() : "{\"data\":[]}");
		}
		else if (host.equals("api.adnetwork.example") && path.equals("/report/")) {
			reports.add(form(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8)));
			send(exchange, "text/plain", "OK");
		}
		else if (host.equals("dist.bannerhost.example") && path.equals("/ad")) {
			send(exchange, "text/plain", known ? banner("banner") : banner("none"));
		}
		else if (host.equals("adserver.example") && path.equals("/s/l/")) {
			String[] ids = settings.getProperty("initial.3", "").split(",");
			boolean slot = ids.length == 2 && ids[0].equals("ADSTA_MEDIA_ID=" + query.get("id"))
					&& ids[1].equals("ADSTA_SLOT_ID=" + query.get("slot"));
			send(exchange, "text/plain", slot ? banner("adsta") : banner("none"));
		}
		else {
			File file = new File(folder, new File(path).getName());
			if (file.isFile()) {
				send(exchange, "image/png", Files.readAllBytes(file.toPath()));
			}
			else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		}
	}

	/**
	 * One line: each network's ids as initial.N lists them.
	 */
	private String initial() {
		StringBuilder sb = new StringBuilder("{\"data\":[");
		for (String network : settings.getProperty("networks").split(",")) {
			String id = network.split(":")[0];
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"sdk_id\":\"").append(id).append('"');
			for (String pair : settings.getProperty("initial." + id, "").split(",")) {
				if (pair.contains("=")) {
					String[] kv = pair.split("=", 2);
					sb.append(",\"").append(kv[0]).append("\":\"").append(kv[1]).append('"');
				}
			}
			sb.append('}');
		}
		return sb.append("]}").toString();
	}

	/**
	 * One line: sdk_id, weight and priority of each network, from "id:weight:priority".
	 */
	private String weights() {
		StringBuilder sb = new StringBuilder("{\"data\":[");
		for (String network : settings.getProperty("networks").split(",")) {
			String[] f = network.split(":");
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"sdk_id\":\"").append(f[0])
					.append("\",\"weight\":\"").append(f[1]).append("\",\"priority\":\"").append(f[2]).append("\"}");
		}
		return sb.append("]}").toString();
	}

	/**
	 * A banner as the views parse it: Python's json.dumps spacing, one line. The "none" banner
	 * is type 6, no ad.
	 */
	private String banner(String name) {
		String image = settings.getProperty(name + ".image", "");
		return String.format("{\"type\": %s, \"image_url\": \"%s\", \"link_url\": \"%s\", \"text\": \"%s\"}",
				settings.getProperty(name + ".type", "6"),
				image.isEmpty() ? "" : "http://" + settings.getProperty(name + ".host") + "/images/" + image,
				settings.getProperty(name + ".link", ""), settings.getProperty(name + ".text", ""));
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return fields;
	}

	private static void send(HttpExchange exchange, String type, String body) throws IOException {
		send(exchange, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
