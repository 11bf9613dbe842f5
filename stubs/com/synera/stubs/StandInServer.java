package com.synera.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers the map fetches from, which can't be had here: the tile server
 * (/mmmap/img.php: a 256x256 PNG of one plain colour for each "mode", with Last-Modified and cache
 * headers, 304 when If-Modified-Since is not older), the API key checker (.../checkkey: always
 * refuses), the tag (cluster) service (.../ClusterService/json/cluster/{srs}/{zoom}/{tile}/{lang}:
 * the places of stubs/places.csv of the asked tags inside that tile) and the tags' icons
 * (.../icons_big/{icon}: small plain PNGs). One HTTP server on 127.0.0.1 serves them all as an
 * HTTP proxy; start() points the JVM's http.proxyHost and http.proxyPort at it, so the code's
 * URLs stay as they are. Header names are written as real servers write them.
 */
public class StandInServer {
	private static final String PLACES_FILE = "stubs/places.csv";
	private static final String DEFAULT_CACHE_CONTROL = "max-age=3600";

	private static ServerSocket serverSocket;
	private static volatile String cacheControl = DEFAULT_CACHE_CONTROL;
	private static volatile String expires;
	private static volatile long lastModified = (System.currentTimeMillis() - 60000) / 1000 * 1000;
	private static final AtomicInteger tileRequests = new AtomicInteger();
	private static final AtomicInteger notModifiedAnswers = new AtomicInteger();
	private static final AtomicInteger tagRequests = new AtomicInteger();

	public static synchronized void start() {
		if (serverSocket == null) {
			try {
				serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				throw new IllegalStateException("stand-in server can not listen", e);
			}
			Thread acceptor = new Thread("stand-in server") {
				@Override
				public void run() {
					acceptLoop();
				}
			};
			acceptor.setDaemon(true);
			acceptor.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(serverSocket.getLocalPort()));
		System.setProperty("http.nonProxyHosts", "");
		reset();
	}

	/**
	 * Back to the default headers (Cache-Control max-age, no Expires, Last-Modified a minute ago)
	 * and zero counts.
	 */
	public static void reset() {
		cacheControl = DEFAULT_CACHE_CONTROL;
		expires = null;
		lastModified = (System.currentTimeMillis() - 60000) / 1000 * 1000;
		tileRequests.set(0);
		notModifiedAnswers.set(0);
		tagRequests.set(0);
	}

	/**
	 * The tiles' cache headers from now on; null leaves a header out.
	 */
	public static void setTileCacheHeaders(String newCacheControl, String newExpires) {
		cacheControl = newCacheControl;
		expires = newExpires;
	}

	public static void setLastModified(long millis) {
		lastModified = millis / 1000 * 1000;
	}

	public static int getTileRequests() {
		return tileRequests.get();
	}

	public static int getNotModifiedAnswers() {
		return notModifiedAnswers.get();
	}

	public static int getTagRequests() {
		return tagRequests.get();
	}

	public static String httpDate(long millis) {
		return httpDateFormat().format(new Date(millis));
	}

	private static SimpleDateFormat httpDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	private static void acceptLoop() {
		while (true) {
			try {
				final Socket socket = serverSocket.accept();
				Thread handler = new Thread("stand-in request") {
					@Override
					public void run() {
						handle(socket);
					}
				};
				handler.setDaemon(true);
				handler.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void handle(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			HashMap<String, String> headers = new HashMap<String, String>();
			String line;
			while ((line = in.readLine()) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ENGLISH), line.substring(colon + 1).trim());
				}
			}
			OutputStream out = socket.getOutputStream();
			if (requestLine == null) {
				socket.close();
				return;
			}
			URI uri = URI.create(requestLine.split(" ")[1]);
			HashMap<String, List<String>> query = parseQuery(uri.getRawQuery());
			String path = uri.getPath();
			if (path.endsWith("/mmmap/img.php")) {
				answerTile(out, query, headers.get("if-modified-since"));
			} else if (path.endsWith("/checkkey")) {
				// Refuses every key whatever is sent, where a real key checker accepts valid keys.
				answer(out, "200 OK", "application/json", "{\"error\":\"invalid key\"}".getBytes(StandardCharsets.UTF_8), null);
			} else if (path.contains("/ClusterService/json/cluster/")) {
				tagRequests.incrementAndGet();
				answer(out, "200 OK", "application/json", places(path, query).getBytes(StandardCharsets.UTF_8), null);
			} else if (path.contains("/icons_big/")) {
				answer(out, "200 OK", "image/png", png(24, 24, colourOf(path)), null);
			} else {
				answer(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
			}
			socket.close();
		} catch (Exception e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static void answerTile(OutputStream out, HashMap<String, List<String>> query, String ifModifiedSince) throws IOException {
		tileRequests.incrementAndGet();
		List<String> extra = new ArrayList<String>();
		extra.add("Last-Modified: " + httpDate(lastModified));
		if (cacheControl != null) {
			extra.add("Cache-Control: " + cacheControl);
		}
		if (expires != null) {
			extra.add("Expires: " + expires);
		}
		if (ifModifiedSince != null && parseHttpDate(ifModifiedSince) >= lastModified) {
			notModifiedAnswers.incrementAndGet();
			answer(out, "304 Not Modified", null, new byte[0], extra);
			return;
		}
		String mode = query.containsKey("mode") ? query.get("mode").get(0) : "";
		// Every tile is one plain colour per mode, where the real tile server sends map imagery.
		answer(out, "200 OK", "image/png", png(256, 256, colourOf(mode)), extra);
	}

	/**
	 * The places of the asked tags whose location lies in the asked tile at the asked zoom.
	 */
	private static String places(String path, HashMap<String, List<String>> query) throws IOException, JSONException {
		String[] parts = path.substring(path.indexOf("/cluster/") + "/cluster/".length()).split("/");
		int zoom = Integer.parseInt(parts[1]);
		long tile = Long.parseLong(parts[2]);
		List<String> tags = new ArrayList<String>();
		for (String key : query.keySet()) {
			if (key.startsWith("tag[")) {
				tags.addAll(query.get(key));
			}
		}
		JSONArray data = new JSONArray();
		BufferedReader reader = new BufferedReader(new FileReader(new File(PLACES_FILE)));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] f = line.split(",");
			double lon = Double.parseDouble(f[2]);
			double lat = Double.parseDouble(f[3]);
			// Places come only from places.csv. A tag it lacks gives an empty data array.
			if (tags.contains(f[5]) && tileNumber(lon, lat, zoom) == tile) {
				data.put(new JSONObject().put("id", f[0]).put("name", f[1]).put("lon", lon).put("lat", lat).put("icon", f[4]));
			}
		}
		reader.close();
		return new JSONObject().put("data", data).toString();
	}

	/**
	 * The web Mercator tile (row * 2^zoom + column) a location lies in.
	 */
	public static long tileNumber(double lon, double lat, int zoom) {
		long n = 1L << zoom;
		double rad = Math.toRadians(lat);
		long column = (long) Math.floor((lon + 180) / 360 * n);
		long row = (long) Math.floor((1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * n);
		return row * n + column;
	}

	private static HashMap<String, List<String>> parseQuery(String rawQuery) throws IOException {
		HashMap<String, List<String>> query = new HashMap<String, List<String>>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (!query.containsKey(key)) {
				query.put(key, new ArrayList<String>());
			}
			query.get(key).add(value);
		}
		return query;
	}

	private static long parseHttpDate(String value) {
		try {
			return httpDateFormat().parse(value).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	private static void answer(OutputStream out, String status, String contentType, byte[] body, List<String> extra) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
		if (contentType != null) {
			head.append("Content-Type: ").append(contentType).append("\r\n");
		}
		head.append("Content-Length: ").append(body.length).append("\r\n");
		if (extra != null) {
			for (String header : extra) {
				head.append(header).append("\r\n");
			}
		}
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static int colourOf(String name) {
		return 0x404040 | (name.hashCode() & 0xBFBFBF);
	}

	/**
	 * A PNG of one plain colour (0xRRGGBB).
	 */
	private static byte[] png(int width, int height, int rgb) throws IOException {
		byte[] raw = new byte[height * (width * 3 + 1)];
		for (int y = 0; y < height; y++) {
			int row = y * (width * 3 + 1);
			for (int x = 0; x < width; x++) {
				raw[row + 1 + x * 3] = (byte) (rgb >> 16);
				raw[row + 2 + x * 3] = (byte) (rgb >> 8);
				raw[row + 3 + x * 3] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			idat.write(buffer, 0, deflater.deflate(buffer));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		writeInt(ihdr, width);
		writeInt(ihdr, height);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(png, "IHDR", ihdr.toByteArray());
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		writeInt(png, data.length);
		byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
		png.write(typeBytes);
		png.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(png, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}
}
