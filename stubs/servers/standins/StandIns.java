// Stands in for the servers the app talks to: one HTTP server on 127.0.0.1:80 that answers each host by its stand-in.
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandIns {

	interface Handler {
		void serve(Req r) throws Exception;
	}

	public final PhotoServer photos = new PhotoServer();
	public final MapsServer maps = new MapsServer();
	public final VkServer vk = new VkServer();
	public final TwitterServer twitter = new TwitterServer();
	public final FacebookServer facebook = new FacebookServer();

	private final Map<String, Handler> hosts = new HashMap<>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private HttpServer server;

	public static StandIns start() throws IOException {
		StandIns s = new StandIns();
		s.hosts.put("photoserver.example", s.photos::serve);
		s.hosts.put("photo-server.example", s.photos::serve);
		s.hosts.put("api.example", s.photos::serve);
		s.hosts.put("maps.googleapis.com", s.maps::serve);
		s.hosts.put("api.vk.com", s.vk::serve);
		s.hosts.put("oauth.vk.com", s.vk::serve);
		s.hosts.put("api.twitter.com", s.twitter::serve);
		s.hosts.put("graph.facebook.com", s.facebook::serve);
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		s.server.createContext("/", ex -> {
			try {
				String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
				Handler h = s.hosts.get(host);
				Req r = new Req(ex);
				if (h == null) r.send(404, "text/plain", ("no server for " + host).getBytes());
				else h.serve(r);
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		});
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}
}
