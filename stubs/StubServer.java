/*
 * Serves HTTP on the host and port that main reads from strings.xml, answering from a
 * tab-separated catalogue, a fixed JSON reply and a media folder. main fills the static video and
 * list maps before starting the server, and handle then routes each request by path. /search,
 * /popular and /list pass their rows to page, which reads pageToken as a plain numeric offset and
 * returns four items per reply. /check logs the posted form and returns the fixed reply. /download
 * redirects to an .mp3 or .mp4 under /media/, which serves that file from the folder.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the three servers the app talks to, which can't be had here: the video catalogue
 * it searches, its maker's check server (updates, engines, adverts), and the server its download
 * links point at. It listens on the loopback address and port of R.string.HinduFellDue and answers
 * from its input files.
 *
 * java stubs/StubServer.java [catalogue.tsv] [check.json] [media folder]
 */
public class StubServer {

	static final int PAGE = 4;
	static final Map<String, String[]> videos = new LinkedHashMap<>();
	static final Map<String, List<String>> lists = new HashMap<>();
	static String base;
	static String checkReply;
	static Path media;

	public static void main(String[] args) throws Exception {
		Path catalogue = Path.of(args.length > 0 ? args[0] : "stubs/catalogue.tsv");
		checkReply = Files.readString(Path.of(args.length > 1 ? args[1] : "stubs/check.json"));
		media = Path.of(args.length > 2 ? args[2] : "stubs/media");
		// A video line: video, id, title, channel, views, thumbnail. A list line: list, name, ids.
		for (String line : Files.readAllLines(catalogue)) {
			String[] cells = line.split("\t");
			if (cells[0].equals("video"))
				videos.put(cells[1], cells);
			else if (cells[0].equals("list"))
				lists.put(cells[1], List.of(cells[2].split(" ")));
		}
		Matcher address = Pattern.compile("name=\"HinduFellDue\">http://([^:]+):(\\d+)<").matcher(Files.readString(Path.of("src/main/res/values/strings.xml")));
		address.find();
		base = "http://" + address.group(1) + ":" + address.group(2);
		HttpServer server = HttpServer.create(new InetSocketAddress(address.group(1), Integer.parseInt(address.group(2))), 0);
		server.createContext("/", StubServer::handle);
		server.start();
		System.out.println("stubs/ server on " + base);
	}

	static void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Map<String, String> query = fields(uri.getRawQuery());
		String path = uri.getPath();
		int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
		if (path.equals("/search")) {
			List<String[]> found = new ArrayList<>();
			for (String[] video : videos.values()) {
				String text = (video[2] + " " + video[3]).toLowerCase(Locale.ROOT);
				boolean all = true;
				for (String word : query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+"))
					all &= text.contains(word);
				if (all)
					found.add(video);
			}
			send(exchange, 200, page(found, from, video -> "{\"videoId\":\"" + video[1] + "\"}", video -> ""));
		} else if (path.equals("/popular")) {
			List<String[]> popular = new ArrayList<>(videos.values());
			popular.sort(Comparator.comparingLong((String[] video) -> Long.parseLong(video[4])).reversed());
			send(exchange, 200, page(popular, from, video -> quote(video[1]), video -> ""));
		} else if (path.equals("/list") && lists.containsKey(query.get("name"))) {
			List<String[]> items = new ArrayList<>();
			for (String id : lists.get(query.get("name")))
				items.add(videos.get(id));
			send(exchange, 200, page(items, from, video -> quote(query.get("name") + "-" + video[1]), video -> ",\"resourceId\":{\"videoId\":\"" + video[1] + "\"}"));
		} else if (path.equals("/check")) {
			System.out.println("check posted: " + fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			send(exchange, 200, checkReply);
		} else if (path.equals("/download") && query.containsKey("id")) {
			exchange.getResponseHeaders().add("Location", base + "/media/" + query.get("id") + (query.getOrDefault("engine", "0").equals("0") ? ".mp3" : ".mp4"));
			exchange.sendResponseHeaders(302, -1);
		} else if (path.startsWith("/media/") && Files.isRegularFile(media.resolve(path.substring(7)))) {
			byte[] file = Files.readAllBytes(media.resolve(path.substring(7)));
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
		} else {
			send(exchange, 404, "{}");
		}
		exchange.close();
	}

	interface Part {
		String of(String[] video);
	}

	static String page(List<String[]> all, int from, Part id, Part snippetMore) {
		StringBuilder items = new StringBuilder();
		for (int i = from; i < Math.min(all.size(), from + PAGE); i++) {
			String[] video = all.get(i);
			items.append(items.length() == 0 ? "" : ",").append("{\"id\":").append(id.of(video))
					.append(",\"snippet\":{\"title\":").append(quote(video[2])).append(",\"channelTitle\":").append(quote(video[3]))
					.append(",\"thumbnails\":{\"medium\":{\"url\":").append(quote(video[5])).append("}}").append(snippetMore.of(video)).append("}}");
		}
		String next = from + PAGE < all.size() ? "\"nextPageToken\":\"" + (from + PAGE) + "\"," : "";
		return "{" + next + "\"pageInfo\":{\"totalResults\":" + all.size() + "},\"items\":[" + items + "]}";
	}

	static Map<String, String> fields(String form) {
		Map<String, String> fields = new LinkedHashMap<>();
		if (form != null && !form.isEmpty())
			for (String field : form.split("&")) {
				String[] pair = field.split("=", 2);
				fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
		return fields;
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void send(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
