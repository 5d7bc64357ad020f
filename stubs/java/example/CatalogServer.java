// Stand-in for the app's online hosts, which cannot be had here: catalog.example (ROM list and
// details, logos, pictures, ROM zips), downloads.example (the version file and the new apk) and
// down.example (Constant.HOST_URL: the recovery list and images). One local HTTP server answers
// for all three; the app reaches it through the JVM's proxy setting (http.proxyHost and
// http.proxyPort = the loopback address and port()), so its URLs stay as written.
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Answers from a catalog data file (stubs/catalog.json):
 * <ul>
 * <li>catalog.example/IRomData/FilterRomListByPhoneModel.aspx: the JSON array that JsonParse reads,
 * of the ROMs whose "phone" is phonemodelkey, whose title holds every word of searchtxt, whose
 * version starts with androidversions[androidversion - 1], whose romtype is romtype; sorted by
 * orderby (newest: date, popular: downCount, grade: star; each highest first), else in file order.
 * <li>catalog.example/IRomData/FilterRomDetailByRomId.aspx?romid=: introduction, picturePath,
 * comments (404 for an unknown romid).
 * <li>Files made at start: catalog.example/logos/ROMID.png, pictures/ROMID_Ithumb.png and the full
 * pictures/ROMID_I.png, users/NAME.png, roms/FILE (a zip shaped like a ROM for its phone:
 * updater-script, system/build.prop, filler up to "size"); downloads.example/apk/updatetool.apk;
 * down.example/recoveries/DEVICE.img.
 * <li>downloads.example/recoveries/VersionUpdate/VersionUpdate.json: {"VersionUpdate": {...}} as
 * ParseJsonVersionUpdate reads it; down.example/recovery.json: the list that Recovery reads.
 * </ul>
 * Files go out at the data's rate; a Range request gets 206 and the rest of the file; nothing is
 * gzipped. Each request is logged in {@link #seen} ("GET url" and " Range=..." if sent).
 */
public class CatalogServer {
	public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	private final JSONObject data;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool();

	/** Starts on a free loopback port with stubs/catalog.json. */
	public static CatalogServer start() throws Exception {
		return new CatalogServer(new File("stubs/catalog.json"));
	}

	public CatalogServer(File dataFile) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
		JSONArray roms = data.getJSONArray("roms");
		for (int i = 0; i < roms.length(); i++) {
			JSONObject rom = roms.getJSONObject(i);
			int id = rom.getInt("romid");
			files.put("catalog.example/logos/" + id + ".png", png(72 + i, 72 + i, 0x3050f0 + i * 0x200000));
			for (int p = 0; p < rom.optInt("pictures"); p++) {
				files.put("catalog.example/pictures/" + id + "_" + p + "thumb.png", png(60 + p, 100, 0x808080 + p));
				files.put("catalog.example/pictures/" + id + "_" + p + ".png", png(240 + p, 400, 0x40a040 + p));
			}
			JSONArray comments = rom.optJSONArray("comments");
			for (int c = 0; comments != null && c < comments.length(); c++) {
				files.put("catalog.example/users/" + comments.getJSONObject(c).getString("userName") + ".png",
						png(16, 16, 0xf0a000));
			}
			files.put("catalog.example/roms/" + rom.getString("file"), rom(rom.getString("phone"), rom.getInt("size"), id));
		}
		files.put("downloads.example/apk/updatetool.apk", bytes(data.getJSONObject("VersionUpdate").getInt("size"), 1));
		JSONArray recoveries = data.getJSONArray("recoveries");
		for (int i = 0; i < recoveries.length(); i++) {
			JSONObject r = recoveries.getJSONObject(i);
			byte[] image = bytes(r.getInt("size"), 2 + i);
			System.arraycopy("ANDROID!".getBytes("US-ASCII"), 0, image, 0, 8);
			files.put("down.example/recoveries/" + r.getString("device") + ".img", image);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(threads);
		server.createContext("/", this::answer);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		threads.shutdownNow();
	}

	/** The versionCode that the version file gives. */
	public void setVersionCode(int versionCode) throws Exception {
		data.getJSONObject("VersionUpdate").put("versionCode", versionCode);
	}

	/** The bytes served at this URL (a file made at start), or null. */
	public byte[] file(String url) {
		return files.get(url.replaceFirst("^http://", ""));
	}

	private void answer(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost()
				: ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		String where = host + uri.getPath();
		String range = ex.getRequestHeaders().getFirst("Range");
		seen.add(ex.getRequestMethod() + " http://" + where + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
				+ (range == null ? "" : " Range=" + range));
		try {
			Map<String, String> query = query(uri.getRawQuery());
			String json = null;
			if (where.equals("catalog.example/IRomData/FilterRomListByPhoneModel.aspx")) {
				json = list(query).toString();
			} else if (where.equals("catalog.example/IRomData/FilterRomDetailByRomId.aspx")) {
				JSONObject rom = rom(query.get("romid"));
				json = rom == null ? null : detail(rom).toString();
			} else if (where.equals("downloads.example/recoveries/VersionUpdate/VersionUpdate.json")) {
				JSONObject v = new JSONObject(data.getJSONObject("VersionUpdate").toString());
				v.remove("size");
				v.put("downPath", "http://downloads.example/apk/updatetool.apk");
				json = new JSONObject().put("VersionUpdate", v).toString();
			} else if (where.equals("down.example/recovery.json")) {
				json = recoveries().toString();
			}
			if (json != null) {
				send(ex, 200, json.getBytes("UTF-8"), 0);
			} else if (files.containsKey(where)) {
				byte[] file = files.get(where);
				long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
				if (from >= file.length) {
					send(ex, 416, new byte[0], 0);
					return;
				}
				if (range != null) {
					ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
				}
				ex.getResponseHeaders().set("Accept-Ranges", "bytes");
				send(ex, range == null ? 200 : 206, file, (int) from);
			} else {
				send(ex, 404, "not found".getBytes("UTF-8"), 0);
			}
		} catch (IOException e) {
			// the app closed the connection (a stopped download)
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e).getBytes("UTF-8"), 0);
		} finally {
			ex.close();
		}
	}

	/** Sends body from offset on, at the data's rate. */
	private void send(HttpExchange ex, int code, byte[] body, int from) throws IOException {
		ex.sendResponseHeaders(code, body.length - from == 0 ? -1 : body.length - from);
		OutputStream out = ex.getResponseBody();
		long rate = data.optLong("rate", 1000000), start = System.nanoTime();
		for (int at = from, sent = 0; at < body.length; ) {
			int n = Math.min(16384, body.length - at);
			out.write(body, at, n);
			out.flush();
			at += n;
			sent += n;
			long due = start + sent * 1000000000L / rate - System.nanoTime();
			if (due > 0) {
				try {
					Thread.sleep(due / 1000000, (int) (due % 1000000));
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		}
		out.close();
	}

	private JSONArray list(Map<String, String> q) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray roms = data.getJSONArray("roms");
		String words = q.containsKey("searchtxt") ? q.get("searchtxt").trim().toLowerCase(Locale.ROOT) : "";
		for (int i = 0; i < roms.length(); i++) {
			JSONObject rom = roms.getJSONObject(i);
			boolean fits = rom.getString("phone").equalsIgnoreCase(q.get("phonemodelkey"));
			for (String word : words.split("\\s+")) {
				fits &= rom.getString("title").toLowerCase(Locale.ROOT).contains(word);
			}
			if (q.containsKey("androidversion")) {
				String version = data.getJSONArray("androidversions").getString(Integer.parseInt(q.get("androidversion")) - 1);
				fits &= rom.getString("version").startsWith(version);
			}
			if (q.containsKey("romtype")) {
				fits &= rom.getInt("romtype") == Integer.parseInt(q.get("romtype"));
			}
			if (fits) {
				found.add(rom);
			}
		}
		String order = q.get("orderby");
		final String key = "newest".equals(order) ? "date" : "popular".equals(order) ? "downCount"
				: "grade".equals(order) ? "star" : null;
		if (key != null) {
			Collections.sort(found, (a, b) -> key.equals("date") ? b.optString(key).compareTo(a.optString(key))
					: Double.compare(b.optDouble(key), a.optDouble(key)));
		}
		JSONArray out = new JSONArray();
		for (JSONObject rom : found) {
			JSONObject item = new JSONObject();
			for (String k : new String[] {"romid", "title", "star", "version", "downCount", "date", "author"}) {
				item.putOpt(k, rom.opt(k));
			}
			item.put("logoPath", "http://catalog.example/logos/" + rom.getInt("romid") + ".png");
			item.put("downPath", "http://catalog.example/roms/" + rom.getString("file"));
			item.put("fileSize", String.format(Locale.US, "%.2fM",
					files.get("catalog.example/roms/" + rom.getString("file")).length / 1048576.0));
			out.put(item);
		}
		return out;
	}

	private JSONObject rom(String romid) throws Exception {
		JSONArray roms = data.getJSONArray("roms");
		for (int i = 0; i < roms.length(); i++) {
			if (String.valueOf(roms.getJSONObject(i).getInt("romid")).equals(romid)) {
				return roms.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject detail(JSONObject rom) throws Exception {
		JSONArray pictures = new JSONArray();
		for (int p = 0; p < rom.optInt("pictures"); p++) {
			pictures.put("http://catalog.example/pictures/" + rom.getInt("romid") + "_" + p + "thumb.png");
		}
		JSONArray comments = new JSONArray(rom.optJSONArray("comments") == null ? "[]" : rom.getJSONArray("comments").toString());
		for (int c = 0; c < comments.length(); c++) {
			JSONObject comment = comments.getJSONObject(c);
			comment.put("userLogoPath", "http://catalog.example/users/" + comment.getString("userName") + ".png");
		}
		return new JSONObject().putOpt("introduction", rom.opt("introduction")).put("picturePath", pictures)
				.put("comments", comments);
	}

	private JSONArray recoveries() throws Exception {
		JSONArray out = new JSONArray();
		JSONArray recoveries = data.getJSONArray("recoveries");
		for (int i = 0; i < recoveries.length(); i++) {
			JSONObject r = recoveries.getJSONObject(i);
			out.put(new JSONObject().put("device", r.getString("device"))
					.put("url", "http://down.example/recoveries/" + r.getString("device") + ".img")
					.put("officially_supported", r.getBoolean("officially_supported")));
		}
		return out;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static byte[] bytes(int size, long seed) {
		byte[] b = new byte[size];
		new Random(seed).nextBytes(b);
		return b;
	}

	/** A flashable zip for this phone: the script installs system/, build.prop names the phone. */
	private static byte[] rom(String phone, int size, long seed) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.setLevel(0);
		String[][] entries = {
				{"META-INF/com/google/android/updater-script", "ui_print(\"Installing ROM for " + phone + "\");\n"
						+ "format(\"ext4\", \"EMMC\", \"/dev/block/platform/msm_sdcc.1/by-name/system\", \"0\");\n"
						+ "mount(\"ext4\", \"EMMC\", \"/dev/block/platform/msm_sdcc.1/by-name/system\", \"/system\");\n"
						+ "package_extract_dir(\"system\", \"/system\");\n"
						+ "set_perm_recursive(0, 0, 0755, 0644, \"/system\");\n"
						+ "unmount(\"/system\");\n"},
				{"META-INF/com/google/android/update-binary", "#!/sbin/sh\n"},
				{"system/build.prop", "ro.build.id=STUB\nro.product.model=" + phone + "\nro.product.device=" + phone
						+ "\nro.build.product=" + phone + "\nro.product.board=" + phone + "\n"}};
		for (String[] entry : entries) {
			zip.putNextEntry(new ZipEntry(entry[0]));
			zip.write(entry[1].getBytes("UTF-8"));
		}
		zip.putNextEntry(new ZipEntry("system/app/Filler.apk"));
		zip.write(bytes(size, seed));
		zip.close();
		return out.toByteArray();
	}
}
