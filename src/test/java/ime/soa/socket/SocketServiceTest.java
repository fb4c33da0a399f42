/*
 * Tests the SOA socket transport at two levels. A NetServer on a free port, holding three Echo
 * services and one registered company key, checks framing, client signs, timestamps and login
 * tokens; each request is built by req and sent through call with the client-side codec. Another
 * test starts the webapp, drives its own NetServer listener on port 7832 with NetClient, then
 * stops and restarts it through the servlet context events. The static server lives for the whole
 * class and is stopped after all tests.
 */
package ime.soa.socket;

import static ime.soa.socket.message.SocketServiceRequest.VERSION_COMPACT;
import static ime.soa.socket.message.SocketServiceRequest.VERSION_FULL;
import static org.junit.Assert.*;

import apf.util.RSAUtil;
import ime.TestServer;
import ime.soa.ISOAService;
import ime.soa.SOAServiceManager;
import ime.soa.SystemManager;
import ime.soa.socket.codec.ServiceCodecFactory;
import ime.soa.socket.message.SocketServiceRequest;
import ime.soa.socket.message.SocketServiceResponse;
import ime.soa.sso.SSOService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.ServletContextEvent;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SOA over the MINA socket: the webapp's NetServer with NetClient, and a NetServer on an ephemeral port for the codec and the rules. */
public class SocketServiceTest
{
	/**
	 * CO is the company uid registered with KEY as its secret, and ZERO is the token sent where a
	 * request carries no earlier login token.
	 */
	static final String CO = "4A00000000000004", KEY = "socket-key", ZERO = "00000000000000000000000000000000";
	static int port;
	static NetServer server = new NetServer();

	/** A service answering with what it received; "login" logs admin in through SSOService. */
	static class Echo implements ISOAService
	{
		/**
		 * isMustLogined and isMustValidateClient return logined and validate, which select the
		 * login check and the client-sign check for each of the three registered services.
		 */
		String name; boolean logined, validate;
		Echo(String name, boolean logined, boolean validate) { this.name = name; this.logined = logined; this.validate = validate; }
		public String getServiceName() { return name; }
		public boolean isMustLogined() { return logined; }
		public boolean isMustValidateClient() { return validate; }
		public JSONObject doService(String method, JSONArray params) { return null; }
		public JSONObject doService(String method, JSONObject p) throws Exception
		{
			// Answers with the text param and the extra keys the server adds to the param object
			// ($request, companyUid, deviceUid, deviceType), so the reply shows what reached the
			// service for each request version.
			if ("login".equals(method)) return new JSONObject(SSOService.login("admin", "admin123", "root", p.getString("$requestIp")));
			return new JSONObject().put("text", p.opt("text")).put("token", ((SocketServiceRequest) p.get("$request")).getToken())
					.put("company", p.opt("companyUid")).put("device", p.opt("deviceUid")).put("type", p.opt("deviceType"));
		}
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Binding port 0 finds a free port, and the socket is closed before NetServer binds the
		// same port.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		server.start(port);
		for (Echo e : new Echo[] { new Echo("EchoOpen", false, false), new Echo("EchoSigned", false, true), new Echo("EchoLogged", true, false) })
			SOAServiceManager.getInstance().addService(e);
		// Registers CO with KEY so signed requests from that company can be checked.
		SystemManager.getInstance().addSystem(CO, KEY, null, null);
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Test
	public void webappNetServerAnswersNetClientAndStopsWithTheWebapp() throws Throwable
	{
		TestServer.start();
		// Opening and closing a socket checks that the webapp's listener is already accepting on
		// 7832.
		new Socket("127.0.0.1", 7832).close();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// NetClient prints its answer to System.out, so stdout is swapped for a buffer. The loop
		// waits up to 100 × 100 ms for the first newline, and stdout is restored in finally.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		Thread client = new Thread(() -> { try { NetClient.main(new String[0]); } catch (Throwable e) { e.printStackTrace(); } });
		client.setDaemon(true);
		try
		{
			client.start();
			for (int i = 0; i < 100 && !buf.toString("UTF-8").contains("\n"); i++) Thread.sleep(100);
		}
		finally { System.setOut(out); }
		// ClientIoHandler logs in to MMSService, which this platform does not hold
		String answer = buf.toString("UTF-8");
		assertTrue(answer, answer.startsWith("service response received : ") && answer.contains("\"errorCode\":\"SOA.NoSuchMethod\"")
				&& answer.contains("找不到相应的服务:MMSService.login"));

		// the webapp stopping stops the server; the client sees its session closed and main returns
		ServletContextEvent webapp = new ServletContextEvent(TestServer.context.getServletContext());
		// The NetServer is found among the context's event listeners so the test can fire
		// contextDestroyed and contextInitialized on it, as the container would.
		NetServer listener = (NetServer) Arrays.stream(TestServer.context.getEventListeners()).filter(l -> l instanceof NetServer).findFirst().get();
		listener.contextDestroyed(webapp);
		// The client thread should end within 15 s once its session closes, and after that a
		// connection to 7832 must be refused.
		client.join(15000);
		assertFalse(client.isAlive());
		try { new Socket("127.0.0.1", 7832).close(); fail("7832 still open"); } catch (ConnectException e) {}
		// and starts again at once, though the closed session still holds the port in TIME_WAIT
		listener.contextInitialized(webapp);
		new Socket("127.0.0.1", 7832).close();
	}

	@Test
	public void fullAndCompactRequestsInGbkSplitAcrossReads() throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			// cut inside the header, then inside the body: the decoder waits for the rest both times
			JSONObject full = call(s, req(VERSION_FULL, "EchoOpen", "echo", "中文正文", ZERO, new Date(), null), 3, 90);
			assertEquals("OK", full.getString("status"));
			JSONObject ret = full.getJSONObject("returnValue");
			assertEquals("中文正文", ret.getString("text"));
			assertEquals(CO, ret.getString("company"));
			assertEquals("0B00000000154285", ret.getString("device"));
			assertEquals(2, ret.getInt("type"));
			assertEquals(ZERO, ret.getString("token"));

			// compact before any login: no token, company or device travels
			ret = call(s, req(VERSION_COMPACT, "EchoOpen", "echo", "精简", ZERO, new Date(), null)).getJSONObject("returnValue");
			assertEquals("精简", ret.getString("text"));
			assertFalse(ret.has("token") || ret.has("company") || ret.has("device"));
		}
	}

	@Test
	public void clientSignAndTimestamp() throws Exception
	{
		// An hour old, which is enough to fail the timestamp check.
		Date old = new Date(System.currentTimeMillis() - 3600 * 1000L);
		try (Socket s = new Socket("127.0.0.1", port))
		{
			assertEquals("OK", call(s, req(VERSION_FULL, "EchoSigned", "echo", "x", ZERO, new Date(), KEY)).getString("status"));
			assertEquals("InvalidSign", call(s, req(VERSION_FULL, "EchoSigned", "echo", "x", ZERO, new Date(), "wrong")).getString("errorCode"));
			assertEquals("TimestampIsOut", call(s, req(VERSION_FULL, "EchoSigned", "echo", "x", ZERO, old, KEY)).getString("errorCode"));
			// login is not held to the timestamp
			assertEquals("OK", call(s, req(VERSION_FULL, "EchoSigned", "login", "x", ZERO, old, KEY)).getString("status"));
			SocketServiceRequest unknown = req(VERSION_FULL, "EchoSigned", "echo", "x", ZERO, new Date(), KEY);
			// Changing the company after signing names a company that SystemManager does not know,
			// which is answered with INVALIDATED_REQUEST.
			unknown.setCompanyUid("4A00000000000005");
			assertEquals("INVALIDATED_REQUEST", call(s, unknown).getString("errorCode"));
		}
	}

	@Test
	public void loginTokenAndCompactRequestReusingTheLogin() throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			// An arbitrary token and ZERO are both refused. The token from the login call then
			// lets the next full request through.
			assertEquals("NOT_LOGIN", call(s, req(VERSION_FULL, "EchoLogged", "echo", "x", "41234567890123452123456789012345", new Date(), null)).getString("errorCode"));
			assertEquals("NOT_LOGIN", call(s, req(VERSION_FULL, "EchoLogged", "echo", "x", ZERO, new Date(), null)).getString("errorCode"));
			String token = call(s, req(VERSION_FULL, "EchoLogged", "login", "x", ZERO, new Date(), null)).getJSONObject("returnValue").getString("token");
			assertEquals("OK", call(s, req(VERSION_FULL, "EchoLogged", "echo", "x", token, new Date(), null)).getString("status"));

			// A compact request on the same socket after login gets the token, company, device and
			// type of that login, so the connection keeps them.
			JSONObject ret = call(s, req(VERSION_COMPACT, "EchoLogged", "echo", "x", ZERO, new Date(), null)).getJSONObject("returnValue");
			assertEquals(token, ret.getString("token"));
			assertEquals(CO, ret.getString("company"));
			assertEquals("0B00000000154285", ret.getString("device"));
			assertEquals(2, ret.getInt("type"));
		}
	}

	/** A request signed with key (any sign when key is null). */
	static SocketServiceRequest req(byte version, String service, String method, String text, String token, Date time, String key) throws Exception
	{
		// The sign is the MD5 of body + company uid + device uid + request id + the hex of the
		// encoded timestamp + key. With key null the string ends in "null", and the services that
		// skip the client check ignore the sign.
		SocketServiceRequest r = new SocketServiceRequest();
		r.setVersion(version);
		r.setBody(new JSONObject().put("service", service).put("method", method).put("param", new JSONObject().put("text", text)).toString());
		r.setCompanyUid(CO);
		r.setDeviceUid("0B00000000154285");
		r.setDeviceType((byte) 2);
		// The request id is a fixed 14-digit prefix plus a random 10 to 98, so each reply can be
		// matched to its request.
		r.setRequestId("21234567890123" + (10 + (int) (Math.random() * 89)));
		r.setTimestamp(time);
		r.setToken(token);
		String signed = r.getBody() + CO + r.getDeviceUid() + r.getRequestId() + RSAUtil.byte2hex(SocketServiceRequest.encodeDate(time)) + key;
		r.setSign(RSAUtil.byte2hex(MessageDigest.getInstance("MD5").digest(signed.getBytes("utf-8"))));
		return r;
	}

	/** Encodes through the client codec, writes the bytes cut at the given offsets, decodes the answer through the client codec. */
	static JSONObject call(Socket s, SocketServiceRequest r, int... cuts) throws Exception
	{
		// A standalone ProtocolCodecSession runs the client codec without a MINA connection. The
		// encoder's output queue gives the frame bytes to send, and the reply frame is fed back
		// through the decoder.
		ProtocolCodecSession cs = new ProtocolCodecSession();
		ServiceCodecFactory codec = new ServiceCodecFactory(false);
		codec.getEncoder(cs).encode(cs, r, cs.getEncoderOutput());
		IoBuffer b = (IoBuffer) cs.getEncoderOutputQueue().poll();
		byte[] bytes = new byte[b.remaining()];
		b.get(bytes);
		s.setTcpNoDelay(true);
		OutputStream os = s.getOutputStream();
		int from = 0;
		// Each segment up to the next cut is flushed and followed by a 300 ms pause so that it
		// arrives as its own read. Cuts must be ascending and lie within the frame.
		for (int cut : cuts)
		{
			os.write(bytes, from, cut - from);
			os.flush();
			Thread.sleep(300);
			from = cut;
		}
		os.write(bytes, from, bytes.length - from);
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] frame = new byte[4];
		in.readFully(frame);
		// Header bytes 2 and 3 hold the total frame length, high byte first. For example, 0x01
		// 0x2C gives 300, so 296 more bytes are read after the first four.
		frame = Arrays.copyOf(frame, (frame[2] & 255) << 8 | frame[3] & 255);
		in.readFully(frame, 4, frame.length - 4);
		codec.getDecoder(cs).decode(cs, IoBuffer.wrap(frame), cs.getDecoderOutput());
		SocketServiceResponse resp = (SocketServiceResponse) cs.getDecoderOutputQueue().poll();
		// The response must echo the request id it answers.
		assertEquals(r.getRequestId(), resp.getRequestId());
		return new JSONObject(resp.getBody());
	}
}
