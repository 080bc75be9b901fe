package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for every server the app names (the Tuita site and API, the sign-in server, the app
 * store and the file hosts), JDK only. It listens on one loopback address (127.0.0.1:80 unless
 * -Dstub.ip and -Dstub.port say otherwise); stubs/hosts maps the code's .example names to it, and each request
 * is routed by its Host header and path. State lives in memory for the life of the process.
 *
 * Run: java -cp <classes> stub.StubServer
 */
public class StubServer {

	/** Serves one request. */
	public interface Route {
		void serve(Call call) throws Exception;
	}

	private static class Entry {
		final String host;
		final String path;
		final Route route;

		Entry(String host, String path, Route route) {
			this.host = host;
			this.path = path;
			this.route = route;
		}

		/** A host starting with "*" matches by suffix; a path ending with "*" by prefix. */
		boolean matches(String h, String p) {
			boolean hostOk = host.startsWith("*") ? h.endsWith(host.substring(1)) : h.equals(host);
			boolean pathOk = path.endsWith("*") ? p.startsWith(path.substring(0, path.length() - 1))
					: p.equals(path);
			return hostOk && pathOk;
		}
	}

	private final List<Entry> mRoutes = new ArrayList<Entry>();
	private HttpServer mServer;

	/** Accounts, sessions and nicknames, shared by the sign-in server and the Tuita site. */
	public final Accounts accounts = new Accounts();

	public StubServer() {
		new WoaSite(this);
		new TuitaSite(this);
		new SocialApi(this);
		new PhotoSite(this);
		new AudioSite(this);
		new SettingsApi(this);
		new AppStore(this);
	}

	public synchronized void route(String host, String path, Route route) {
		mRoutes.add(new Entry(host, path, route));
	}

	private synchronized Route find(String host, String path) {
		for (Entry e : mRoutes)
			if (e.matches(host, path))
				return e.route;
		return null;
	}

	public void start(int port) throws Exception {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.ip", "127.0.0.1")), port), 50);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) {
		Call call = null;
		try {
			call = new Call(ex);
			Route r = find(call.host, call.path);
			if (r == null)
				call.status(404, "no route for " + call.host + call.path);
			else
				r.serve(call);
		} catch (Throwable t) {
			t.printStackTrace();
			if (call != null)
				call.status(500, String.valueOf(t));
		} finally {
			ex.close();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("stub.port", 80);
		new StubServer().start(port);
		System.out.println("stub server listening on " + System.getProperty("stub.ip", "127.0.0.1") + ":" + port);
	}
}
