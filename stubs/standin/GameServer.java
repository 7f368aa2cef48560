// Stand-in for the game server that NetworkWorker talks to through the gateway (MIDlet attribute
// Gateway-Host). It answers every query the client sends (new, login, create, qroom, listrooms,
// joinroom, startroom, leaveroom, logout, myrank, top5, tourn, qgame, score, adc) and the notice
// image path, from state kept in memory and built only from the requests: players by id and by
// (unique) name, rooms with their seats, matches with each seat's status, the attacks waiting for
// each seat and the final places, submitted scores and the ranks computed from them, tournament
// registrations by email, and which player has confirmed which notice. Replies are the fields of
// the answer each followed by a back quote (the form LicenseManager.split reads); '`', '\' and
// non-ASCII characters are sent as \\uXXXX escapes, which split decodes. Query values come as the
// client's urlEncode writes them (%5CuXXXX for every character that is not a letter or digit).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameServer {

	/** A seat that has sent no qgame for this long counts as finished (its player left). */
	static final long SEAT_TIMEOUT_MS = 30000;

	static final class Player {
		final String id;
		String name;
		boolean online;
		final Set<Integer> confirmedNotices = new HashSet<>();

		Player(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static final class Room {
		final String name;
		final List<Player> seats = new ArrayList<>();
		boolean started;
		boolean over;
		int[] status;
		long[] lastSeen;
		final List<Integer> finishOrder = new ArrayList<>();
		List<List<int[]>> attacks;

		Room(String name) {
			this.name = name;
		}
	}

	static final class Score {
		final String playerId;
		final String name;
		final int score;
		final long time;

		Score(String playerId, String name, int score, long time) {
			this.playerId = playerId;
			this.name = name;
			this.score = score;
			this.time = time;
		}
	}

	static final class Registration {
		final String playerId;
		final String password;

		Registration(String playerId, String password) {
			this.playerId = playerId;
			this.password = password;
		}
	}

	private final Map<String, Player> playersById = new HashMap<>();
	private final Map<String, Player> playersByName = new HashMap<>();
	private final Map<String, Room> rooms = new LinkedHashMap<>();
	private final List<Score> scores = new ArrayList<>();
	private final Map<String, Registration> registrations = new HashMap<>();
	private final String[] noticeTexts = { "\u6b22\u8fce\u6765\u5230\u9ebb\u5c06\u5bf9\u6218\uff01\u672c\u5468\u8054\u8d5b\u6b63\u5728\u8fdb\u884c\uff0c\u8be6\u60c5\u8bf7\u6d4f\u89c8\u3002" };
	private int nextPlayer = 1;
	private byte[] noticeImage;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		GameServer game = new GameServer();
		server.createContext("/", game::answer);
		server.start();
		return server;
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath().substring(1);
		byte[] body;
		String type = "text/plain; charset=UTF-8";
		int code = 200;
		if (path.startsWith("notice/") && path.endsWith(".png")) {
			body = image();
			type = "image/png";
		} else if (path.startsWith("notice/")) {
			body = ("<html><body>" + noticeTexts[0] + "</body></html>").getBytes("UTF-8");
			type = "text/html; charset=UTF-8";
		} else {
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			String host = exchange.getRequestHeaders().getFirst("Host");
			List<String> reply;
			synchronized (this) {
				reply = reply(path, q, host, System.currentTimeMillis());
			}
			if (reply == null) {
				code = 404;
				body = "unknown query".getBytes("UTF-8");
			} else {
				body = join(reply).getBytes("UTF-8");
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The reply fields for one query, or null for a path the client never sends. */
	List<String> reply(String path, Map<String, String> q, String host, long now) {
		switch (path) {
		case "new":
			return newPlayer(q.get("name"), host);
		case "login":
			return login(q.get("name"), q.get("pID"), host);
		case "create":
			return create(player(q), q.get("rID"));
		case "qroom":
			return queryRoom(player(q), q.get("rID"));
		case "listrooms":
			return listRooms(number(q.get("set"), 0));
		case "joinroom":
			return join(player(q), q.get("rID"));
		case "startroom":
			return startRoom(player(q), q.get("rID"), now);
		case "leaveroom":
			return fields(leave(player(q), rooms.get(q.get("rID"))) ? "1" : "0");
		case "logout":
			return logout(player(q));
		case "myrank":
			return myRank(q.get("pID"), "w".equals(q.get("t")), now);
		case "top5":
			return top5("w".equals(q.get("t")), now);
		case "tourn":
			return tournament(q, now);
		case "qgame":
			return queryGame(player(q), q, now);
		case "score":
			return score(q, host, now);
		case "adc":
			return confirmNotice(player(q), number(q.get("adID"), -1));
		default:
			return null;
		}
	}

	// --- players and notices ---

	private Player player(Map<String, String> q) {
		return q.get("pID") == null ? null : playersById.get(q.get("pID"));
	}

	private Player addPlayer(String id, String name) {
		while (id == null && playersById.containsKey("p" + nextPlayer)) {
			nextPlayer++;
		}
		Player p = new Player(id != null ? id : "p" + nextPlayer++, name);
		playersById.put(p.id, p);
		playersByName.put(name, p);
		return p;
	}

	private boolean nameFree(String name, Player self) {
		Player holder = playersByName.get(name);
		return name != null && name.length() > 0 && (holder == null || holder == self);
	}

	private void rename(Player p, String name) {
		if (!name.equals(p.name)) {
			playersByName.remove(p.name);
			p.name = name;
			playersByName.put(name, p);
		}
	}

	/** Finds the player by id, or takes an id this server does not know (a restarted server). */
	private Player known(String id, String name) {
		Player p = id == null ? null : playersById.get(id);
		if (p == null && id != null && id.length() > 0 && nameFree(name, null)) {
			p = addPlayer(id, name);
		}
		return p;
	}

	/** The first notice the player has not confirmed with adc: id, host, image path, text, link. */
	private List<String> notice(Player p, String host) {
		for (int i = 0; i < noticeTexts.length; i++) {
			if (!p.confirmedNotices.contains(i + 1)) {
				return fields("1", String.valueOf(i + 1), host, "notice/" + (i + 1) + ".png", noticeTexts[i],
						"http://" + host + "/notice/" + (i + 1));
			}
		}
		return fields("0");
	}

	private List<String> newPlayer(String name, String host) {
		if (!nameFree(name, null)) {
			return fields("0");
		}
		Player p = addPlayer(null, name);
		p.online = true;
		List<String> r = fields("1", p.id);
		r.addAll(notice(p, host));
		return r;
	}

	private List<String> login(String name, String id, String host) {
		Player p = known(id, name);
		if (p == null || !nameFree(name, p)) {
			return fields("0");
		}
		rename(p, name);
		p.online = true;
		List<String> r = fields("1");
		r.addAll(notice(p, host));
		return r;
	}

	private List<String> logout(Player p) {
		if (p == null) {
			return fields("0");
		}
		for (Room room : new ArrayList<>(rooms.values())) {
			if (!room.started) {
				leave(p, room);
			}
		}
		p.online = false;
		return fields("1");
	}

	private List<String> confirmNotice(Player p, int id) {
		if (p == null || id < 1 || id > noticeTexts.length) {
			return fields("0");
		}
		p.confirmedNotices.add(id);
		return fields("1");
	}

	// --- rooms ---

	/** Room reply: code (0 waiting, 1 started), title, the asking player's seat, count, six names. */
	private List<String> roomReply(Room room, Player p) {
		List<String> r = fields(room.started ? "1" : "0", room.name, String.valueOf(room.seats.indexOf(p)),
				String.valueOf(room.seats.size()));
		for (int i = 0; i < 6; i++) {
			r.add(i < room.seats.size() ? room.seats.get(i).name : "");
		}
		return r;
	}

	private Room openRoom(String name) {
		Room room = rooms.get(name);
		return room == null || room.over ? null : room;
	}

	private void leaveOthers(Player p, Room keep) {
		for (Room room : new ArrayList<>(rooms.values())) {
			if (room != keep && !room.started) {
				leave(p, room);
			}
		}
	}

	private List<String> create(Player p, String name) {
		if (p == null || name == null || name.length() == 0) {
			return fields("e");
		}
		if (openRoom(name) != null) {
			return fields("2");
		}
		leaveOthers(p, null);
		Room room = new Room(name);
		room.seats.add(p);
		rooms.remove(name);
		rooms.put(name, room);
		return roomReply(room, p);
	}

	private List<String> queryRoom(Player p, String name) {
		Room room = openRoom(name);
		if (p == null || room == null || !room.seats.contains(p)) {
			return fields("3");
		}
		return roomReply(room, p);
	}

	private List<String> join(Player p, String name) {
		Room room = openRoom(name);
		if (p == null || room == null) {
			return fields("3");
		}
		if (room.seats.contains(p)) {
			return roomReply(room, p);
		}
		if (room.started) {
			return fields("1");
		}
		if (room.seats.size() >= 6) {
			return fields("2");
		}
		leaveOthers(p, room);
		room.seats.add(p);
		return roomReply(room, p);
	}

	private List<String> startRoom(Player p, String name, long now) {
		Room room = openRoom(name);
		if (p == null || room == null || !room.seats.contains(p) || !room.started && room.seats.indexOf(p) != 0) {
			return fields("e");
		}
		if (!room.started) {
			int n = room.seats.size();
			room.started = true;
			room.status = new int[n];
			room.lastSeen = new long[n];
			room.attacks = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				room.status[i] = 40;
				room.lastSeen[i] = now;
				room.attacks.add(new ArrayList<>());
			}
		}
		return roomReply(room, p);
	}

	/** Takes the player out of a room that has not started; an empty room is closed. */
	private boolean leave(Player p, Room room) {
		if (p == null || room == null || room.started || !room.seats.remove(p)) {
			return false;
		}
		if (room.seats.isEmpty()) {
			rooms.remove(room.name);
		}
		return true;
	}

	/** Room count, then player count and name of each room in batch set (20 rooms a batch). */
	private List<String> listRooms(int set) {
		List<Room> open = new ArrayList<>();
		for (Room room : rooms.values()) {
			if (!room.over) {
				open.add(room);
			}
		}
		List<String> r = fields(String.valueOf(open.size()));
		for (int i = set * 20; i < open.size() && i < set * 20 + 20; i++) {
			r.add(String.valueOf(open.get(i).seats.size()));
			r.add(open.get(i).name);
		}
		return r;
	}

	// --- match ---

	/**
	 * qgame: stores the seat's status (100 = finished) and an attack sent to seat aID; answers
	 * "0" and each seat's final place once every seat has finished, else "1", the six seats'
	 * statuses, the number of attacks waiting for this seat and (sender seat, size, type) for each.
	 */
	private List<String> queryGame(Player p, Map<String, String> q, long now) {
		Room room = rooms.get(q.get("rID"));
		int seat = room == null || !room.started ? -1 : room.seats.indexOf(p);
		if (seat < 0) {
			return fields("e");
		}
		int n = room.seats.size();
		room.lastSeen[seat] = now;
		int status = number(q.get("mystatus"), room.status[seat]);
		room.status[seat] = Math.max(room.status[seat] >= 100 ? 100 : 0, status);
		int target = number(q.get("aID"), -1);
		if (target >= 0 && target < n && target != seat && !room.over) {
			room.attacks.get(target).add(new int[] { seat, number(q.get("aSize"), 0), number(q.get("aType"), 0) });
		}
		for (int i = 0; i < n; i++) {
			if (room.status[i] < 100 && now - room.lastSeen[i] > SEAT_TIMEOUT_MS) {
				room.status[i] = 100;
			}
			if (room.status[i] >= 100 && !room.finishOrder.contains(i)) {
				room.finishOrder.add(i);
			}
		}
		List<String> r;
		if (room.finishOrder.size() == n) {
			room.over = true;
			r = fields("0");
			for (int i = 0; i < 6; i++) {
				r.add(i < n ? String.valueOf(n - room.finishOrder.indexOf(i)) : "");
			}
		} else {
			r = fields("1");
			for (int i = 0; i < 6; i++) {
				r.add(String.valueOf(i < n ? room.status[i] : 0));
			}
			List<int[]> waiting = room.attacks.get(seat);
			r.add(String.valueOf(waiting.size()));
			for (int[] a : waiting) {
				r.add(String.valueOf(a[0]));
				r.add(String.valueOf(a[1]));
				r.add(String.valueOf(a[2]));
			}
			waiting.clear();
		}
		while (r.size() < 10) {
			r.add("");
		}
		return r;
	}

	// --- scores and ranks ---

	private static long weekStart(long now) {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return c.getTimeInMillis();
	}

	/** Each player's best score (of this week only when weekly), best first, earlier first on ties. */
	private List<Score> ranking(boolean weekly, long now) {
		long from = weekly ? weekStart(now) : Long.MIN_VALUE;
		Map<String, Score> best = new LinkedHashMap<>();
		for (Score s : scores) {
			Score b = best.get(s.playerId);
			if (s.time >= from && (b == null || s.score > b.score)) {
				best.put(s.playerId, s);
			}
		}
		List<Score> list = new ArrayList<>(best.values());
		Collections.sort(list, (a, b) -> a.score != b.score ? b.score - a.score : Long.compare(a.time, b.time));
		return list;
	}

	/** Rank of entry i: one more than the number of players with a higher score. */
	private static int rank(List<Score> list, int i) {
		int higher = 0;
		while (higher < i && list.get(higher).score > list.get(i).score) {
			higher++;
		}
		return higher + 1;
	}

	/** Five (rank, name, score) triples from entry from on; missing entries are three empty fields. */
	private static List<String> triples(List<Score> list, int from) {
		List<String> r = new ArrayList<>();
		for (int i = from; i < from + 5; i++) {
			if (i >= 0 && i < list.size()) {
				r.add(String.valueOf(rank(list, i)));
				r.add(list.get(i).name);
				r.add(String.valueOf(list.get(i).score));
			} else {
				r.add("");
				r.add("");
				r.add("");
			}
		}
		return r;
	}

	private List<String> myRank(String id, boolean weekly, long now) {
		List<Score> list = ranking(weekly, now);
		int me = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).playerId.equals(id)) {
				me = i;
			}
		}
		if (me < 0) {
			return triples(list, list.size());
		}
		return triples(list, Math.max(0, Math.min(me - 2, list.size() - 5)));
	}

	private List<String> top5(boolean weekly, long now) {
		return triples(ranking(weekly, now), 0);
	}

	/** score: "1", the player's id (a new one when none was sent), total rank, then a notice. */
	private List<String> score(Map<String, String> q, String host, long now) {
		String name = q.get("name");
		int points = number(q.get("score"), -1);
		Player p = q.containsKey("pID") ? known(q.get("pID"), name) : nameFree(name, null) ? addPlayer(null, name) : null;
		if (p == null || points < 0) {
			return fields("0");
		}
		scores.add(new Score(p.id, name, points, now));
		List<Score> list = ranking(false, now);
		int me = 0;
		while (!list.get(me).playerId.equals(p.id)) {
			me++;
		}
		List<String> r = fields("1", p.id, String.valueOf(rank(list, me)));
		r.addAll(notice(p, host));
		return r;
	}

	// --- tournaments: one a week, Monday to Sunday; registration is by email ---

	private static String day(long t) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
	}

	private static long weekAfter(long weekStart, int weeks) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(weekStart);
		c.add(Calendar.DAY_OF_MONTH, 7 * weeks);
		return c.getTimeInMillis();
	}

	/** Name, registrations, first day and last day of the tournament of the week from start. */
	private List<String> tournamentDetails(long start) {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setMinimalDaysInFirstWeek(4);
		c.setTimeInMillis(start);
		return fields("\u7b2c" + c.get(Calendar.WEEK_OF_YEAR) + "\u5468\u8054\u8d5b",
				"\u5df2\u6ce8\u518c: " + registrations.size() + "\u4eba", day(start), day(weekAfter(start, 1) - 1));
	}

	private List<String> tournament(Map<String, String> q, long now) {
		String s = q.get("s");
		long week = weekStart(now);
		if ("c".equals(s)) {
			return tournamentDetails(week);
		}
		if ("u".equals(s)) {
			List<String> r = new ArrayList<>();
			for (int i = 1; i <= 2; i++) {
				r.add(day(weekAfter(week, i)).replace("-", ""));
				r.add(tournamentDetails(weekAfter(week, i)).get(0));
			}
			return r;
		}
		if ("ud".equals(s)) {
			for (int i = 1; i <= 2; i++) {
				if (day(weekAfter(week, i)).replace("-", "").equals(q.get("tID"))) {
					return tournamentDetails(weekAfter(week, i));
				}
			}
			return fields("none", "", "", "");
		}
		Player p = player(q);
		String email = q.get("e");
		String password = q.get("p");
		if (!("r".equals(s) || "rr".equals(s)) || p == null || email == null || email.length() == 0
				|| password == null || password.length() == 0) {
			return fields("e");
		}
		Registration holder = registrations.get(email);
		if (holder != null && ("r".equals(s) || !holder.playerId.equals(p.id))) {
			return fields("ie");
		}
		registrations.values().removeIf(reg -> reg.playerId.equals(p.id));
		registrations.put(email, new Registration(p.id, password));
		return fields("1");
	}

	// --- wire form ---

	private static List<String> fields(String... values) {
		List<String> r = new ArrayList<>();
		Collections.addAll(r, values);
		return r;
	}

	private static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	/** Each field followed by '`'; '`', '\' and non-ASCII characters as \\uXXXX. */
	static String join(List<String> reply) {
		StringBuilder sb = new StringBuilder();
		for (String f : reply) {
			for (char c : (f == null ? "" : f).toCharArray()) {
				if (c == '`' || c == '\\' || c < 32 || c > 126) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('`');
		}
		return sb.toString();
	}

	/** URL-decodes each value, then turns the client's \\uXXXX escapes back into characters. */
	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String v;
			try {
				v = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			} catch (Exception e) {
				v = pair.substring(eq + 1);
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < v.length(); i++) {
				if (v.charAt(i) == '\\' && i + 5 < v.length() && v.charAt(i + 1) == 'u') {
					try {
						sb.append((char) Integer.parseInt(v.substring(i + 2, i + 6), 16));
						i += 5;
						continue;
					} catch (NumberFormatException e) {
						// not an escape: kept as it is
					}
				}
				sb.append(v.charAt(i));
			}
			q.put(pair.substring(0, eq), sb.toString());
		}
		return q;
	}

	/** The notice image: a small PNG drawn here (a framed banner with three tiles). */
	private synchronized byte[] image() throws IOException {
		if (noticeImage == null) {
			BufferedImage img = new BufferedImage(96, 40, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x2C5146));
			g.fillRect(0, 0, 96, 40);
			g.setColor(Color.WHITE);
			g.drawRect(1, 1, 93, 37);
			Color[] tiles = { new Color(0xD03030), new Color(0x30A040), new Color(0x3050D0) };
			for (int i = 0; i < 3; i++) {
				g.setColor(new Color(0xF4F0E0));
				g.fillRoundRect(12 + i * 26, 8, 20, 24, 4, 4);
				g.setColor(tiles[i]);
				g.fillOval(16 + i * 26, 14, 12, 12);
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			noticeImage = out.toByteArray();
		}
		return noticeImage;
	}
}
