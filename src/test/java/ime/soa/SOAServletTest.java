/*
 * Publishes a throwaway entity under a new application once, then exercises /soa over HTTP. The
 * tests cover SSOService, SYSService, TimeService and EntityService calls, error codes, signed
 * peer systems loaded from a rewritten soa.xml, XML and retName reply forms, and SOAService.call
 * inside the process. req builds the JSON request text, raw and soa post it as form pairs, and
 * signed adds the sysid, sign and timestamp pairs. Where no session may answer, fresh() clears the
 * TestServer cookie store first.
 */
package ime.soa;

import static org.junit.Assert.*;

import apf.util.BusinessException;
import apf.util.RSAUtil;
import ime.TestServer;
import ime.core.entity.Group;
import ime.core.services.GroupService;
import ime.core.services.WorkshopService;
import ime.security.LoginSession;
import ime.server.expression.Event;
import ime.soa.service.SOAService;

import java.io.File;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** SOA over HTTP: POST /ime/soa through the SOAServlet of web.xml, and SOAService.call in process. */
public class SOAServletTest
{
	/**
	 * E gets a nanoTime suffix so each run's entity and application names are new. OLD is a
	 * timestamp far enough in the past to fail the timestamp check.
	 */
	static final String E = "SoaE" + System.nanoTime(), OLD = "2000-01-01 00:00:00";

	/** the handler named by the entity's service extension */
	public static class Twice implements Event.EventHandler
	{
		public void handleEvent(Event evt)
		{
			// Reads the numeric arg n and writes twice its value back into the same args map under
			// r, which the SOA reply returns. With n=21, r is 42.
			evt.getArgs().put("r", 2 * ((Number) evt.getArgs().get("n")).intValue());
		}
	}

	/** publishes entity E (title, d datetime) under a new application, with the extension event "twice" */
	@BeforeClass
	public static void publishEntity() throws Exception
	{
		// Creates the application group and adds the entity node under it. It then writes the
		// entity XML and the service extension declaring event "twice" with Twice as handler, and
		// publishes last so both files are in place when publishing reads them.
		TestServer.start();
		String uid = "u" + E;
		Group app = new Group(), g = new Group();
		app.setName(E + "App");
		app = new GroupService().createGroup(16, app);
		g.setName(E);
		g.setPrivateValue("<Entity label=\"e\" uid=\"" + uid + "\"/>");
		WorkshopService.createNode(1, app.getId(), g);
		save(WorkshopService.getEntityFile(uid), "<Entity name=\"" + E + "\" uid=\"" + uid
				+ "\"><property name=\"title\"/><property name=\"d\" type=\"datetime\"/></Entity>");
		save(WorkshopService.getEntityExtFile(uid), "<EntityService><event name=\"twice\" class=\"" + Twice.class.getName() + "\"/></EntityService>");
		new WorkshopService().publishApplications(List.of(app.getId()));
	}

	static void save(String path, String text) throws Exception
	{
		// The entity files belong to a new uid, so their directories are created first.
		new File(path).getParentFile().mkdirs();
		Files.writeString(new File(path).toPath(), text);
	}

	static String req(String service, String method, Object... args)
	{
		// Args become a JSON array in the given order. For example, req("TimeService", "sync", t)
		// sends args [t].
		return new JSONObject().put("service", service).put("method", method).put("args", new JSONArray(args)).toString();
	}

	/** POSTs the form pairs to /soa, as client ip (x-forwarded-for) when ip is not null */
	static String raw(String ip, String... pairs) throws Exception
	{
		// Opens its own connection so the x-forwarded-for header can be set. The body is the form
		// text from TestServer.form, encoded as UTF-8.
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url("/soa")).openConnection();
		c.setDoOutput(true);
		if (ip != null) c.setRequestProperty("x-forwarded-for", ip);
		c.getOutputStream().write(TestServer.form(pairs).getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	static JSONObject soa(String... pairs) throws Exception
	{
		return new JSONObject(raw(null, pairs));
	}

	static String error(JSONObject ret)
	{
		return ret.getString("errorCode");
	}

	static String login() throws Exception
	{
		// Logs admin in through SSOService and returns the ssoid, which later requests can send in
		// the ssoid form field.
		return soa("req", req("SSOService", "login", "admin", "admin123", "root")).getJSONObject("returnValue").getString("ssoid");
	}

	static void fresh()
	{
		TestServer.cookies.getCookieStore().removeAll();
	}

	@Test
	public void ssoService() throws Exception
	{
		fresh();
		JSONObject login = new JSONObject(TestServer.post("/soa", req("SSOService", "login", "admin", "admin123", "root"), "application/json"))
				.getJSONObject("returnValue");
		// On the JSON-body path the reply's token equals its ssoid, and admin's principal id is 1.
		assertEquals(login.getString("ssoid"), login.getString("token"));
		assertEquals(1, login.getLong("principalId"));
		assertTrue(soa("req", req("SSOService", "auth", "admin", "admin123", "root")).getBoolean("returnValue"));
		assertEquals("LOGIN_FAILED", error(soa("req", req("SSOService", "auth", "admin", "bad", "root"))));
		// the user comes back as JSON text
		JSONObject user = new JSONObject(soa("req", req("SSOService", "findUser", "admin", "root")).getString("returnValue"));
		assertEquals("系统管理员", user.getString("name"));
		assertEquals("2024-01-01 00:00:00", user.getString("createDate"));
		// getPrincipal answers signed peer systems only (see signedSystems)
		String pr = req("SSOService", "getPrincipal", "guest", "root");
		// Without a signed sysid, getPrincipal is refused both with the public ssoid and with an
		// ordinary login ssoid.
		assertEquals("SOA.NoPermission", error(soa("ssoid", "ime_public_ssoid", "req", pr)));
		assertEquals("SOA.NoPermission", error(soa("ssoid", login.getString("ssoid"), "req", pr)));
		assertTrue(soa("req", req("SSOService", "hasPermission", "admin", "root", "AppWorkshop.edit")).getBoolean("returnValue"));
		assertFalse(soa("req", req("SSOService", "hasPermission", "guest", "root", "AppWorkshop.edit")).getBoolean("returnValue"));
		assertEquals("SOA.NoSuchMethod", error(soa("req", req("SSOService", "logout"))));
	}

	/** reference XXTEA encoder: the format apf.crypto.XXTEA.decrypt reads (length as the last word) */
	static String encrypt(String text) throws Exception
	{
		byte[] data = text.getBytes("UTF-8"), key = "XXTEA_KEY_PLACEHOLDER".getBytes();
		int n = (data.length + 3) >>> 2, q = 6 + 52 / (n + 1), sum = 0, y, z;
		int[] v = new int[n + 1], k = new int[4];
		for (int i = 0; i < data.length; i++) v[i >>> 2] |= (data[i] & 0xff) << ((i & 3) << 3);
		for (int i = 0; i < 16; i++) k[i >>> 2] |= (key[i] & 0xff) << ((i & 3) << 3);
		v[n] = data.length;
		z = v[n];
		while (q-- > 0)
		{
			sum += 0x9E3779B9;
			int e = sum >>> 2 & 3;
			for (int p = 0; p <= n; p++)
			{
				// y is the next word, wrapping to v[0] after the length word, and z is the word
				// just updated. Each word is therefore mixed with both neighbours and with a key
				// word chosen by p and e.
				y = v[p < n ? p + 1 : 0];
				z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
			}
		}
		byte[] out = new byte[v.length * 4];
		for (int i = 0; i < out.length; i++) out[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
		return Base64.getEncoder().encodeToString(out);
	}

	@Test
	public void sysServiceSetsPropertySeenInLoginInfo() throws Exception
	{
		String value = "值" + System.nanoTime();
		// The decrypted payload is the key, a tab-CR-LF separator, then the value. Text without
		// that separator makes setProperty answer false.
		assertTrue(soa("req", req("SYSService", "setProperty", encrypt("soa.test\t\r\n" + value))).getBoolean("returnValue"));
		assertFalse(soa("req", req("SYSService", "setProperty", encrypt("no separator"))).getBoolean("returnValue"));
		try
		{
			// Logging in builds the login info, where the property set above must appear. new
			// LoginSession() in finally leaves the thread logged out for later tests.
			new LoginSession().login("admin", "admin123", "root");
			assertEquals(value, LoginSession.getLoginInfo().get("soa.test"));
		}
		finally
		{
			new LoginSession();
		}
	}

	@Test
	public void timeServiceSync() throws Exception
	{
		// Sends a client time one minute ahead. The reply is that time minus the server's time, so
		// request latency brings it a little under 60000 ms, and the test accepts 50000 to 60000.
		long diff = soa("req", req("TimeService", "sync", System.currentTimeMillis() + 60000)).getLong("returnValue");
		assertTrue(diff > 50000 && diff <= 60000);
	}

	@Test
	public void entityServiceWithSsoid() throws Exception
	{
		String ssoid = login(), nope = req("EntityService", "nope");
		fresh();
		// A valid ssoid sent from another client IP through x-forwarded-for is refused with
		// NOT_LOGIN, and so is an unknown ssoid. fresh() before each call makes sure no earlier
		// session cookie answers instead.
		assertEquals("NOT_LOGIN", error(new JSONObject(raw("10.9.8.7", "ssoid", ssoid, "req", nope))));
		fresh();
		assertEquals("NOT_LOGIN", error(soa("ssoid", "unknown", "req", nope)));
		fresh();
		// With the right ssoid and no cookies, createEntity succeeds. The calls after it pass no
		// ssoid, so they rely on the login this request left in the session.
		JSONObject row = soa("ssoid", ssoid, "req", req("EntityService", "createEntity", E, new JSONObject().put("title", "a")))
				.getJSONObject("returnValue");
		assertEquals("a", row.getString("title"));
		String id = String.valueOf(row.getLong("id"));
		row = soa("req", req("EntityService", "modifyEntity", E, new JSONObject().put("id", id).put("title", "b"))).getJSONObject("returnValue");
		assertEquals("b", row.getString("title"));
		// removeEntity answers with a null returnValue, and modifying the same id afterwards gives
		// Entity.NotFound.
		assertTrue(soa("req", req("EntityService", "removeEntity", Long.valueOf(id), E)).isNull("returnValue"));
		assertEquals("Entity.NotFound", error(soa("req", req("EntityService", "modifyEntity", E, new JSONObject().put("id", id)))));
		JSONObject n = new JSONObject().put("n", 21);
		// customerService runs the extension event named by its second arg. "twice" is declared in
		// the extension file and handled by Twice, so n=21 comes back as r=42. An undeclared event
		// gives Entity.NoEvent.
		assertEquals(42, soa("req", req("EntityService", "customerService", E, "twice", n)).getJSONObject("returnValue").getInt("r"));
		assertEquals("Entity.NoEvent", error(soa("req", req("EntityService", "customerService", E, "thrice", n))));
		assertEquals("SOA.NoSuchMethod", error(soa("req", nope)));
		assertEquals("SOA.NoSuchMethod", error(soa("req", req("NoService", "x"))));
		// a service's int result comes back as the number
		SOAServiceAdapter length = new SOAServiceAdapter("StringLength", "hello", false, false);
		length.setAppendSystemId(false);
		SOAServiceManager.getInstance().addService(length);
		assertEquals(5, soa("req", req("StringLength", "length")).getInt("returnValue"));
	}

	static String md5(String text) throws Exception
	{
		// Hex form of the MD5 digest of the UTF-8 text, the form the sign field carries.
		return RSAUtil.byte2hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
	}

	static JSONObject signed(String sysid, String key, String req, String ts, String... more) throws Exception
	{
		// Signs key + sysid + req + timestamp + key and sends the sysid, sign, timestamp and req
		// pairs, followed by any extra pairs. For example, signed("md5", "k1", hp, now) signs
		// "k1md5" + hp + now + "k1".
		List<String> pairs = new ArrayList<String>(List.of("sysid", sysid, "sign", md5(key + sysid + req + ts + key), "timestamp", ts, "req", req));
		pairs.addAll(List.of(more));
		return soa(pairs.toArray(new String[0]));
	}

	static Signature rsa(KeyPair kp, String text) throws Exception
	{
		// With text null the Signature is set to verify with the public key, and the caller feeds
		// the data. Otherwise it is set to sign the text with the private key, ready for sign().
		Signature s = Signature.getInstance("SHA1withRSA");
		if (text == null) s.initVerify(kp.getPublic());
		else
		{
			s.initSign(kp.getPrivate());
			s.update(text.getBytes("UTF-8"));
		}
		return s;
	}

	static void assertSigned(KeyPair kp, JSONObject ret) throws Exception
	{
		Signature s = rsa(kp, null);
		s.update(ret.getString("signedValue").getBytes("UTF-8"));
		assertTrue(s.verify(RSAUtil.hex2byte(ret.getString("sign"))));
	}

	@Test
	public void signedSystems() throws Exception
	{
		File soaXml = new File(TestServer.ROOT, "WEB-INF/classes/soa.xml");
		byte[] old = Files.readAllBytes(soaXml.toPath());
		// soa.xml is replaced only while SystemManager loads it and is restored in finally, so the
		// loaded systems stay in memory while the file on disk is unchanged for other tests.
		// System md5 allows the local client, and far allows only another IP.
		Files.writeString(soaXml.toPath(), "<soa><system sysid=\"md5\" secretKey=\"k1\" allowedIP=\"127.0.0.1\"/>"
				+ "<system sysid=\"far\" signKey=\"k2\" allowedIP=\"10.0.0.1\"/></soa>");
		try
		{
			SystemManager.getInstance().load();
		}
		finally
		{
			Files.write(soaXml.toPath(), old);
		}
		fresh();
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String hp = req("SSOService", "hasPermission", "admin", "root", "AppWorkshop.edit");
		// Each failing call changes one input: the wrong key gives InvalidSign, the OLD timestamp
		// gives TimestampIsOut, an unknown sysid gives InvalidSystemID, and an IP that is not
		// allowed gives InvalidIP.
		assertTrue(signed("md5", "k1", hp, now).getBoolean("returnValue"));
		assertEquals("InvalidSign", error(signed("md5", "k2", hp, now)));
		assertEquals("TimestampIsOut", error(signed("md5", "k1", hp, OLD)));
		assertEquals("InvalidSystemID", error(signed("none", "k1", hp, now)));
		assertEquals("InvalidIP", error(signed("far", "k2", hp, now)));
		// login is not held to the timestamp; it logs this session in
		assertTrue(signed("md5", "k1", req("SSOService", "login", "admin", "admin123", "root"), OLD).getJSONObject("returnValue").has("ssoid"));
		String create = req("EntityService", "createEntity", E, new JSONObject().put("title", "s").put("d", "2024-05-06 07:08:09"));
		// The datetime property comes back in the same text form it was sent in.
		assertEquals("2024-05-06 07:08:09", signed("md5", "k1", create, now).getJSONObject("returnValue").getString("d"));
		// a signed peer system with the public ssoid gets the principal; its password stays out of the log
		String pr = req("SSOService", "getPrincipal", "guest", "root");
		// An appender on the ime.SOA logger captures what the call logs, so the test can check
		// that the password value in the reply never reaches the log.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger("ime.SOA").addAppender(appender);
		try
		{
			JSONObject user = new JSONObject(signed("md5", "k1", pr, now, "ssoid", "ime_public_ssoid").getString("returnValue"));
			assertEquals("081AC2A7A30186706FEBE4932FD5F5C3", user.getString("password"));
		}
		finally
		{
			Logger.getLogger("ime.SOA").removeAppender(appender);
		}
		assertFalse(log.toString(), log.toString().contains("081AC2A7A30186706FEBE4932FD5F5C3"));
		assertEquals("SOA.UserNotFound", error(signed("md5", "k1", req("SSOService", "getPrincipal", "nobody", "root"), now, "ssoid", "ime_public_ssoid")));
		// an MD5 system's results are signed with its key
		SystemManager.getInstance().addSystem("md5r", "k3", null, "", "", 0, "MD5", true);
		JSONObject ret = signed("md5r", "k3", create, now);
		assertEquals(md5("k3" + ret.getString("signedValue") + "k3"), ret.getString("sign"));

		// a SHA1WithRSA system acting as admin, whose results are signed
		fresh();
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Base64.Encoder b64 = Base64.getEncoder();
		// The RSA system is registered with its Base64 public and private keys. The client signs
		// sysid + req + timestamp with SHA1withRSA and sends the hex signature, and each reply is
		// verified against the same key pair, the TimestampIsOut error reply included.
		SystemManager.getInstance().addSystem("rsa", b64.encodeToString(kp.getPublic().getEncoded()),
				b64.encodeToString(kp.getPrivate().getEncoded()), "", "", 1, "SHA1WithRSA", true);
		ret = soa("sysid", "rsa", "timestamp", now, "sign", RSAUtil.byte2hex(rsa(kp, "rsa" + create + now).sign()), "req", create);
		assertSigned(kp, ret);
		assertEquals("2024-05-06 07:08:09", new JSONObject(ret.getString("signedValue")).getString("d"));
		ret = soa("sysid", "rsa", "timestamp", OLD, "sign", RSAUtil.byte2hex(rsa(kp, "rsa" + create + OLD).sign()), "req", create);
		assertEquals("TimestampIsOut", error(ret));
		assertSigned(kp, ret);
	}

	@Test
	public void xmlRetNameAndEncode() throws Exception
	{
		String x = "<request><service>SSOService</service><method>hasPermission</method>"
				+ "<args>admin</args><args>root</args><args>AppWorkshop.edit</args></request>";
		// reqtype=xml takes an XML request with repeated args elements and answers in XML.
		// encode=UTF-8 URL-encodes that reply, so decoding it gives the plain XML back. retName
		// wraps the JSON reply as a JavaScript var assignment.
		String xml = raw(null, "reqtype", "xml", "req", x);
		assertTrue(xml, xml.startsWith("<response>") && xml.contains("<status>OK</status>") && xml.contains("<returnValue>true</returnValue>"));
		String encoded = raw(null, "reqtype", "xml", "encode", "UTF-8", "req", URLEncoder.encode(x, "UTF-8"));
		assertFalse(encoded.contains("<"));
		assertEquals(xml, URLDecoder.decode(encoded, "UTF-8"));
		assertEquals("var x = {\"status\":\"OK\", \"returnValue\":true};", raw(null, "retName", "x", "req", req("SSOService", "auth", "admin", "admin123", "root")));
	}

	@Test
	public void soaServiceCallInProcess() throws Exception
	{
		String create = req("EntityService", "createEntity", E, new JSONObject().put("title", "p"));
		try
		{
			// With the thread logged out, the in-process call fails with NOT_LOGIN. After login
			// the same request returns the created row as JSON text, and an unknown service
			// returns null rather than an error code.
			new LoginSession();
			try
			{
				new SOAService().call(create);
				fail();
			}
			catch (BusinessException e)
			{
				assertEquals("NOT_LOGIN", e.getErrorCode());
			}
			new LoginSession().login("admin", "admin123", "root");
			assertEquals("p", new JSONObject(new SOAService().call(create)).getString("title"));
			assertNull(new SOAService().call(req("NoService", "x")));
		}
		finally
		{
			new LoginSession();
		}
	}
}
