// Stands in for the Google Maps geocoding and static map APIs (maps.googleapis.com).
package standins;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class MapsServer {

	/** city, lat, lon, region, region short name, country, country code */
	public static final String[][] PLACES = {
			{ "Moscow", "55.7558", "37.6173", "Moscow", "Moscow", "Russia", "RU" },
			{ "Saint Petersburg", "59.9343", "30.3351", "Saint Petersburg", "SPE", "Russia", "RU" },
			{ "Kyiv", "50.4501", "30.5234", "Kyiv City", "Kyiv City", "Ukraine", "UA" },
			{ "Berlin", "52.5200", "13.4050", "Berlin", "BE", "Germany", "DE" },
			{ "London", "51.5074", "-0.1278", "England", "England", "United Kingdom", "GB" },
			{ "New York", "40.7128", "-74.0060", "New York", "NY", "United States", "US" } };

	/** how many geocode and static map requests were answered */
	public int geocodes, maps;

	synchronized void serve(Req r) throws Exception {
		switch (r.path) {
		case "/maps/api/geocode/json":
			String[] ll = r.p("latlng") == null ? new String[0] : r.p("latlng").split(",");
			if (ll.length != 2) {
				r.json("{\"status\":\"INVALID_REQUEST\",\"results\":[]}");
				return;
			}
			// Only the nearest of the six places above comes back, with no formatted_address or
			// geometry, while the real geocoder resolves any point on land.
			String[] place = nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
			if (place == null) {
				r.json("{\"status\":\"ZERO_RESULTS\",\"results\":[]}");
				return;
			}
			geocodes++;
			r.json("{\"status\":\"OK\",\"results\":[{\"types\":[\"locality\",\"political\"],\"address_components\":["
					+ component(place[0], place[0], "\"locality\",\"political\"") + ","
					+ component(place[3], place[4], "\"administrative_area_level_1\",\"political\"") + ","
					+ component(place[5], place[6], "\"country\",\"political\"") + "]}]}");
			return;
		case "/maps/api/staticmap":
			String[] size = String.valueOf(r.p("size")).split("x");
			int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
			// Each map here is a flat fill with one blue dot in the middle, whatever center, zoom
			// or markers were asked for.
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0xEEEEE0));
			g.fillRect(0, 0, w, h);
			int d = Math.max(4, Math.min(w, h) / 8);
			g.setColor(Color.BLUE);
			g.fillOval((w - d) / 2, (h - d) / 2, d, d);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			maps++;
			r.send(200, "image/png", out.toByteArray());
			return;
		default:
			r.send(404, "text/plain", new byte[0]);
		}
	}

	/** The nearest place; null at sea, more than 3 degrees (some 300 km) from every place. */
	static String[] nearest(double lat, double lon) {
		String[] best = null;
		double bestD = Double.MAX_VALUE;
		for (String[] p : PLACES) {
			double dLat = lat - Double.parseDouble(p[1]);
			double dLon = (lon - Double.parseDouble(p[2])) * Math.cos(Math.toRadians(lat));
			if (dLat * dLat + dLon * dLon < bestD) {
				bestD = dLat * dLat + dLon * dLon;
				best = p;
			}
		}
		return bestD > 9 ? null : best;
	}

	private static String component(String longName, String shortName, String types) {
		return "{\"long_name\":" + Req.q(longName) + ",\"short_name\":" + Req.q(shortName) + ",\"types\":[" + types + "]}";
	}
}
