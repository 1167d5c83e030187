// Stands in for the app's photo server (photoserver.example, photo-server.example, api.example).
package standins;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhotoServer {

	public static class Photo {
		public int id;
		/** conversation id, sent as photo_id_q */
		public int q;
		public String from;
		/** the phone it is delivered to, null when there is none */
		public String to;
		public byte[] data;
		public double lat, lon;
		public boolean seen;
	}

	/** registered phone id -> gcm id, in registration order */
	public final Map<String, String> phones = new LinkedHashMap<>();
	public final Map<Integer, Photo> photos = new LinkedHashMap<>();
	public final List<Integer> likes = new ArrayList<>();
	public final List<Integer> claims = new ArrayList<>();
	public final List<Integer> bans = new ArrayList<>();

	synchronized void serve(Req r) throws Exception {
		String phone = r.p("phone_id");
		Photo photo = r.p("photo_id") == null ? null : photos.get(Integer.valueOf(r.p("photo_id")));
		switch (r.path) {
		case "/reg":
			if (phone == null || r.p("gcm_id") == null) {
				r.json("{\"error\":\"phone_id and gcm_id needed\"}");
				return;
			}
			phones.put(phone, r.p("gcm_id"));
			r.json("{\"phone_id\":" + Req.q(phone) + "}");
			return;
		case "/push":
			push(r, phone);
			return;
		case "/new":
			StringBuilder b = new StringBuilder("[");
			for (Photo p : photos.values()) {
				if (phone == null || !phone.equals(p.to) || p.seen) continue;
				if (b.length() > 1) b.append(',');
				b.append("{\"photo_id_a\":").append(p.id).append(",\"photo_id_q\":").append(p.q)
						.append(",\"lat\":").append(p.lat).append(",\"lon\":").append(p.lon)
						.append(",\"photo_url\":\"/photo?id=").append(p.id).append("\"}");
			}
			r.json(b.append(']').toString());
			return;
		case "/setseen":
			if (photo == null || phone == null || !phone.equals(photo.to)) {
				r.json("{\"error\":\"no such photo\"}");
				return;
			}
			photo.seen = true;
			r.json("{\"photo_id\":" + photo.id + "}");
			return;
		case "/photo":
			photo = r.p("id") == null ? null : photos.get(Integer.valueOf(r.p("id")));
			if (photo == null) r.send(404, "text/plain", new byte[0]);
			else r.send(200, "image/png", photo.data);
			return;
		case "/like":
		case "/claim":
		case "/ban":
			if (photo == null) {
				r.json("{\"error\":\"no such photo\"}");
				return;
			}
			(r.path.equals("/like") ? likes : r.path.equals("/claim") ? claims : bans).add(photo.id);
			r.json("{\"" + (r.path.equals("/ban") ? "photo_id" : "photoid") + "\":" + photo.id + "}");
			return;
		default:
			r.send(404, "text/plain", new byte[0]);
		}
	}

	private void push(Req r, String phone) throws Exception {
		byte[] data = r.parts.get("photo");
		String reply = r.p("reply_photo_id");
		Photo answered = reply == null ? null : photos.get(Integer.valueOf(reply));
		String error = phone == null || !phones.containsKey(phone) ? "unknown phone"
				: data == null || data.length == 0 ? "empty photo"
				: reply != null && answered == null ? "no such photo" : null;
		if (error != null) {
			r.json("{\"error\":" + Req.q(error) + "}");
			return;
		}
		Photo p = new Photo();
		p.id = photos.size() + 1;
		p.from = phone;
		p.data = data;
		p.lat = Double.parseDouble(r.p("lat"));
		p.lon = Double.parseDouble(r.p("lon"));
		if (answered != null) {
			p.to = answered.from;
			p.q = answered.q;
		} else {
			p.q = p.id;
			for (String other : phones.keySet()) {
				if (!other.equals(phone)) {
					p.to = other;
					break;
				}
			}
		}
		photos.put(p.id, p);
		r.json("{\"photoid\":" + p.id + "}");
	}
}
