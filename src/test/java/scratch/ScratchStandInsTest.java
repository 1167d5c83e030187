package scratch;

import static org.junit.Assert.*;

import com.facebook.Request;
import com.facebook.Session;
import com.perm.kate.api.Api;
import com.perm.kate.api.Auth;
import com.perm.kate.api.KException;
import com.perm.kate.api.Photo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standins.StandIns;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class ScratchStandInsTest {
	StandIns s;
	File png;
	byte[] pngBytes;

	@Before public void up() throws Exception {
		s = StandIns.start();
		png = File.createTempFile("p", ".png");
		BufferedImage img = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		img.setRGB(1, 1, 0xff0000);
		ImageIO.write(img, "png", png);
		pngBytes = Files.readAllBytes(png.toPath());
	}
	@After public void down() { s.stop(); png.delete(); }

	static String post(String url) throws Exception {
		return EntityUtils.toString(new DefaultHttpClient().execute(new HttpPost(url)).getEntity());
	}
	String push(String phone, File f, String reply) throws Exception {
		HttpPost p = new HttpPost("http://api.example/push?");
		MultipartEntity e = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		e.addPart("phone_id", new StringBody(phone));
		e.addPart("photo", new FileBody(f, "image/png"));
		e.addPart("lat", new StringBody("55.75"));
		e.addPart("lon", new StringBody("37.61"));
		if (reply != null) e.addPart("reply_photo_id", new StringBody(reply));
		p.setEntity(e);
		return EntityUtils.toString(new DefaultHttpClient().execute(p).getEntity());
	}
	static byte[] get(String url) throws Exception {
		return new URL(url).openStream().readAllBytes();
	}
	static String location(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	@Test public void photoServer() throws Exception {
		post("http://photoserver.example/reg?phone_id=A&gcm_id=ga");
		post("http://photoserver.example/reg?phone_id=B&gcm_id=gb");
		System.out.println(push("X", png, null));
		File empty = File.createTempFile("e", ".png");
		System.out.println(push("A", empty, null));
		assertEquals(1, new JSONObject(push("A", png, null)).getInt("photoid"));
		String n = post("http://photoserver.example/new?phone_id=B");
		System.out.println(n);
		JSONObject o = new JSONArray(n).getJSONObject(0);
		assertEquals(1, o.getInt("photo_id_q"));
		assertArrayEquals(pngBytes, get("http://photoserver.example" + o.getString("photo_url")));
		System.out.println(post("http://api.example/setseen?photo_id=1&phone_id=B"));
		assertEquals("[]", post("http://photoserver.example/new?phone_id=B"));
		assertEquals(2, new JSONObject(push("B", png, "1")).getInt("photoid"));
		assertEquals(3, new JSONObject(push("A", png, "2")).getInt("photoid"));
		System.out.println(post("http://photoserver.example/new?phone_id=A"));
		System.out.println(post("http://photoserver.example/new?phone_id=B"));
		assertEquals(1, s.photos.photos.get(3).q);
		System.out.println(post("http://photoserver.example/like?photo_id=3&phone_id=A"));
		System.out.println(post("http://photo-server.example/claim?photo_id=2&phone_id=A"));
		System.out.println(post("http://photo-server.example/ban?photo_id=1&phone_id=A"));
		System.out.println(post("http://photo-server.example/ban?photo_id=9&phone_id=A"));
		System.out.println(s.photos.likes + " " + s.photos.claims + " " + s.photos.bans + " " + s.photos.phones);
	}

	@Test public void maps() throws Exception {
		System.out.println(post("http://maps.googleapis.com/maps/api/geocode/json?latlng=55.9,37.4&language=en&sensor=true"));
		System.out.println(post("http://maps.googleapis.com/maps/api/geocode/json?latlng=40.0,-75.0&language=en&sensor=true"));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(get("http://maps.googleapis.com/maps/api/staticmap?center=55.7,37.6&zoom=6&size=390x309&markers=color:blue%7C55.7,37.6&language=en&sensor=false&key=K")));
		assertEquals(390, img.getWidth());
		assertEquals(309, img.getHeight());
		System.out.printf("%x %x%n", img.getRGB(195, 154), img.getRGB(0, 0));
	}

	@Test public void vk() throws Exception {
		String url = Auth.getUrl("12345", "wall,photos");
		System.out.println(url);
		String loc = location(url);
		System.out.println(loc);
		String[] tu = Auth.parseRedirectUrl(loc);
		Api api = new Api(tu[0], "12345");
		String upload = api.photosGetWallUploadServer(null, null);
		System.out.println(upload);
		HttpPost p = new HttpPost(upload);
		MultipartEntity e = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		e.addPart("photo", new FileBody(png, "image/png"));
		p.setEntity(e);
		String info = EntityUtils.toString(new DefaultHttpClient().execute(p).getEntity());
		System.out.println(info);
		JSONObject j = new JSONObject(info);
		ArrayList<Photo> photos = api.saveWallPhoto(j.getString("server"), j.getString("photo"), j.getString("hash"), null, null);
		System.out.println(photos.get(0).id);
		List<String> att = new ArrayList<>();
		att.add(photos.get(0).id);
		long id = api.createWallPost(Long.parseLong(tu[1]), null, att, null, false, false, false, null, null, null, null);
		assertEquals(1, id);
		assertArrayEquals(pngBytes, s.vk.photos.get(s.vk.posts.get(0).attachments.get(0)));
		try { new Api("bad", "1").photosGetWallUploadServer(null, null); fail(); } catch (KException k) { assertEquals(5, k.error_code); }
		try { Auth.parseRedirectUrl("http://oauth.vk.com/blank.html#error=x"); fail(); } catch (Exception x) { System.out.println(x); }
	}

	@Test public void twitter() throws Exception {
		Twitter t = new TwitterFactory().getInstance();
		t.setOAuthConsumer("ck", "cs");
		RequestToken rt = t.getOAuthRequestToken("tactrick-tw://callback");
		System.out.println(rt.getAuthenticationURL());
		String loc = location(rt.getAuthenticationURL());
		System.out.println(loc);
		String verifier = loc.substring(loc.indexOf("oauth_verifier=") + 15);
		AccessToken at = t.getOAuthAccessToken(rt, verifier);
		System.out.println(at.getToken() + " " + at.getUserId() + " " + at.getScreenName());
		twitter4j.Status st = t.updateStatus(new StatusUpdate("hello \"world\" привет").media(png));
		System.out.println(st.getId() + " " + st.getText());
		assertEquals("hello \"world\" привет", s.twitter.tweets.get(0).text);
		assertArrayEquals(pngBytes, s.twitter.tweets.get(0).media);
		Twitter bad = new TwitterFactory().getInstance();
		bad.setOAuthConsumer("ck", "cs");
		bad.setOAuthAccessToken(new AccessToken("nope", "x"));
		try { bad.updateStatus(new StatusUpdate("x").media(png)); fail(); } catch (TwitterException e) { System.out.println(e.getStatusCode() + " " + e.getErrorCode() + " " + e.getErrorMessage()); }
	}

	@Test public void facebook() throws Exception {
		Session se = Session.openActiveSession(null, "777");
		String id = Request.uploadPhoto(se, png);
		System.out.println(id + " " + s.facebook.tokens);
		assertArrayEquals(pngBytes, s.facebook.photos.get(id));
		java.lang.reflect.Field f = Session.class.getDeclaredField("accessToken");
		f.setAccessible(true);
		f.set(se, "bad");
		assertNull(Request.uploadPhoto(se, png));
	}
}
