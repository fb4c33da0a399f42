package ime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;

/**
 * The exploded webapp (laid out by the war plugin before the tests) in an embedded Jetty 9.4 on 127.0.0.1,
 * started once for all tests; cookies are kept so that calls share one HTTP session.
 */
public class TestServer
{
	public static final String ROOT = System.getProperty("apf.application.path");
	public static final CookieManager cookies = new CookieManager();
	public static WebAppContext context;
	private static Server server;
	private static int port;

	public static synchronized void start() throws Exception
	{
		if (server != null) return;
		CookieHandler.setDefault(cookies);
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		context = new WebAppContext(ROOT, "/ime");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static String url(String path)
	{
		return "http://127.0.0.1:" + port + "/ime" + path;
	}

	/** POSTs the body (form pairs when contentType is null) and returns the reply as UTF-8 text. */
	public static String post(String path, String body, String contentType) throws Exception
	{
		return new String(request(path, body.getBytes("UTF-8"), contentType == null ? "application/x-www-form-urlencoded" : contentType), "UTF-8");
	}

	/** logs the current HTTP session in as admin through POST /soa and returns its ssoid */
	public static String login() throws Exception
	{
		return new JSONObject(post("/soa", "{service:'SSOService',method:'login',args:['admin','admin123','root']}", "text/plain"))
				.getJSONObject("returnValue").getString("ssoid");
	}

	public static String form(String... pairs) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			sb.append(i > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		return sb.toString();
	}

	public static byte[] request(String path, byte[] body, String contentType) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
		if (body != null)
		{
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream os = con.getOutputStream()) { os.write(body); }
		}
		InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (is != null) try (InputStream in = is) { in.transferTo(bos); }
		return bos.toByteArray();
	}
}
