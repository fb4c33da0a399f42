/*
 * Starts the shared TestServer once, maps a stub Jsp servlet on three JSP paths and a Probe
 * servlet on /probe, and registers Put as a DWR creator so batch calls can reach it. Each test
 * then drives the container over HTTP through TestServer: uploads, .jhtml paths forwarded to the
 * stub, session counting through ServerMonitor, DWR batches wrapped by RemoteTransaction, and
 * template output. All tests share the TestServer cookie store, so helpers that need a new session
 * clear it first. templatesRenderIntoAWrappedResponse writes its template files before it requests
 * /probe, which renders them.
 */
package ime.servlet;

import static org.junit.Assert.*;

import apf.util.EntityManagerUtil;
import ime.TestServer;
import ime.core.entity.Group;
import ime.dwr.TransactionRemoter;
import ime.security.LoginSession;
import ime.server.ISessionListener;
import ime.server.ServerMonitor;
import ime.web.util.WrapperResponse;
import ime.webui.TemplateEngine;
import ime.webui.template.TemplateEngineFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.directwebremoting.ServerContextFactory;
import org.directwebremoting.create.NewCreator;
import org.directwebremoting.extend.CreatorManager;
import org.dom4j.DocumentHelper;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

/** 容器中的上传、.jhtml、会话监视、DWR 事务批次与模板输出 */
public class WebToolsTest
{
	/** 代替容器的 JSP 引擎：输出转入的路径与 args */
	public static class Jsp extends HttpServlet
	{
		/**
		 * Prints the servlet path and the args request attribute joined by commas, so a test sees
		 * which JSP a forward or include reached and with what arguments. With no args attribute
		 * only the path and a colon are printed. During an include the servlet path stays that of
		 * the including request, so the include from Probe prints "/probe:".
		 */
		protected void service(HttpServletRequest q, HttpServletResponse r) throws java.io.IOException
		{
			String[] args = (String[]) q.getAttribute("args");
			r.getWriter().print(q.getServletPath() + ":" + (args == null ? "" : String.join(",", args)));
		}
	}

	/** act=end 结束本会话；否则两个模板引擎与一次 include 写入 WrapperResponse */
	public static class Probe extends HttpServlet
	{
		protected void service(HttpServletRequest q, HttpServletResponse r) throws java.io.IOException
		{
			try
			{
				HttpSession s = q.getSession();
				// With act=end the session is handed to LoginSession, and the online count is read
				// before and after invalidating it. The printed pair is the drop in the count and
				// whether a login remains, which the session test expects to be "1,false".
				if ("end".equals(q.getParameter("act")))
				{
					LoginSession.setHttpSession(s);
					int n = ServerMonitor.getInstance().getOnlineCount();
					s.invalidate();
					r.getWriter().print(n - ServerMonitor.getInstance().getOnlineCount() + "," + LoginSession.isLogined());
					return;
				}
				// Both engines and the include write into the same wrapper, not the real response,
				// so their output collects in order and is printed once inside brackets. With
				// engine.vm "A$x" and x=1, root.vm "B$math.add(1,2)" and the include printing
				// "/probe:", the result is "[A1B3/probe:]".
				WrapperResponse w = new WrapperResponse(r);
				org.apache.velocity.VelocityContext c = TemplateEngine.newContext();
				c.put("x", "1");
				TemplateEngine.mergeTemplate(TemplateEngine.getTemplate("engine.vm"), c, w);
				ime.webui.template.TemplateEngine root = TemplateEngineFactory.getTemplateEngine("root");
				root.mergeTemplate(root.getTemplate("root.vm"), root.newContext(), w);
				q.getRequestDispatcher("/web/inc.jsp").include(q, w);
				r.getWriter().print("[" + w.getContent("UTF-8") + "]");
			}
			catch (Exception e)
			{
				// The method declares only IOException, so template and dispatch failures are
				// wrapped to leave the servlet.
				throw new java.io.IOException(e);
			}
		}
	}

	/** DWR 批次中的写入：在 TransactionRemoter 绑定的上下文中新建组、计数 */
	public static class Put
	{
		/**
		 * Persists through EntityManagerUtil.currentContext(), so whether the row survives is
		 * decided by the commit or rollback of the surrounding RemoteTransaction batch, as the DWR
		 * test checks.
		 */
		public void group(String name)
		{
			Group g = new Group();
			g.setName(name);
			EntityManagerUtil.currentContext().getEntityManager().persist(g);
		}

		/**
		 * Counts groups with exactly this name. The DWR test uses it after each batch to tell a
		 * committed name (1) from a rolled-back or refused one (0).
		 */
		public long count(String name)
		{
			return EntityManagerUtil.currentContext().getEntityManager().createQuery("select count(g) from Group g where g.name = :n", Long.class)
					.setParameter("n", name).getSingleResult();
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
		ServletHolder jsp = new ServletHolder(new Jsp()); // 只占用本测试的 JSP 路径，不与其他测试的映射冲突
		for (String path : new String[] { "/web/page.jsp", "/web/inc.jsp", "/home.jsp" })
			TestServer.context.addServlet(jsp, path);
		TestServer.context.addServlet(new ServletHolder(new Probe()), "/probe");
		TestServer.request("/dwr/engine.js", null, null); // DwrServlet 在首个请求时初始化
		// Adds a creator under the script name "Put" to the running DWR container's
		// CreatorManager, so batches can call Put.group and Put.count. This needs the DWR
		// container that the request above brings up.
		NewCreator creator = new NewCreator();
		creator.setClass(Put.class.getName());
		creator.setJavascript("Put");
		ServerContextFactory.get(TestServer.context.getServletContext()).getContainer().getBean(CreatorManager.class).addCreator(creator);
	}

	/**
	 * Clears the cookies so the login opens a new session, then posts the SSOService login form to
	 * /soa. The reply text is returned, and the session cookie stays in TestServer.cookies for the
	 * requests that follow.
	 */
	static String login() throws Exception
	{
		TestServer.cookies.getCookieStore().removeAll();
		return TestServer.post("/soa", TestServer.form("req", "{service:'SSOService',method:'login',args:['admin','admin123','root']}"), null);
	}

	/**
	 * Builds a one-part multipart body by hand with boundary "part", field f and the given file
	 * name. It posts the body to /upload, and the query string selects type, subpath and an
	 * optional deleteFile.
	 */
	static String upload(String query, String name, String text) throws Exception
	{
		String body = "--part\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + name + "\"\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n--part--\r\n";
		return TestServer.post("/upload?" + query, body, "multipart/form-data; boundary=part");
	}

	/**
	 * TestServer.request takes the path without the /ime prefix. For example,
	 * "/ime/web/page-a-b.jhtml" is requested as "/web/page-a-b.jhtml".
	 */
	static String get(String webPath) throws Exception
	{
		return new String(TestServer.request(webPath.substring("/ime".length()), null, null), "UTF-8");
	}

	@Test
	public void uploadStoresServesAndDeletes() throws Exception
	{
		login();
		String reply = upload("type=attachments&subpath=/web", "a.txt", "hello");
		String url = DocumentHelper.parseText(reply).getRootElement().element("file").attributeValue("url");
		assertTrue(url, url.startsWith("/ime/documents/rootdm/attachments/web/"));
		assertEquals("hello", get(url));

		// The second upload names the first file's URL in deleteFile. With subpath .hash the file
		// lands under two two-character directories. Afterwards the old URL no longer serves
		// "hello".
		reply = upload("type=report_templates&subpath=.hash&deleteFile=" + url, "b.txt", "hashed");
		String hashed = DocumentHelper.parseText(reply).getRootElement().element("file").attributeValue("url");
		assertTrue(hashed, hashed.matches("/ime/documents/rootdm/report_templates/\\w\\w/\\w\\w/\\w+\\.txt"));
		assertEquals("hashed", get(hashed));
		assertFalse(get(url), get(url).contains("hello"));

		reply = upload("type=bogus", "c.txt", "x");
		assertTrue(reply, reply.contains("500") && reply.contains("bogus")); // 文件类型错误
	}

	@Test
	public void jhtmlForwardsToTheNamedJspWithArgs() throws Exception
	{
		// The .jhtml name is split on '-'. The first part names the JSP in the same directory, and
		// every part, the first included, becomes the args attribute. So page-a-b reaches
		// /web/page.jsp with "page,a,b".
		assertEquals("/web/page.jsp:page,a,b", get("/ime/web/page-a-b.jhtml"));
		assertEquals("/home.jsp:home,x", get("/ime/home-x.jhtml"));
	}

	@Test
	public void sessionsAreCountedAndClosingEndsTheLogin() throws Exception
	{
		List<String> events = new ArrayList<String>();
		// Records session ids with '+' on creation and '-' on destruction, so the test can check
		// that the destroyed session is the one the login created.
		ISessionListener listener = new ISessionListener()
		{
			public void sessionCreated(HttpSession session) { events.add("+" + session.getId()); }
			public void sessionDestroyed(HttpSession session) { events.add("-" + session.getId()); }
		};
		ServerMonitor.addSessionListener(listener);
		try
		{
			// The server is shared by all tests, so counts are compared with the value before the
			// login, not with fixed numbers.
			int before = ServerMonitor.getInstance().getOnlineCount();
			assertTrue(login().contains("\"OK\""));
			assertEquals(before + 1, ServerMonitor.getInstance().getOnlineCount());
			assertEquals(1, events.size());
			// /probe?act=end runs in the login session, because the cookie from login() is still
			// in the store.
			assertEquals("1,false", get("/ime/probe?act=end"));
			assertEquals(before, ServerMonitor.getInstance().getOnlineCount());
			assertEquals(events.get(0).replace('+', '-'), events.get(1));
		}
		finally
		{
			// Removed in finally so the listener stops collecting events for later tests even when
			// an assertion fails.
			ServerMonitor.removeSessionListener(listener);
		}
	}

	/**
	 * Builds a DWR plaincall body: header lines, then cN-scriptName, cN-methodName, cN-id and,
	 * when the call has a third part, one string parameter per call. A call is written
	 * "Script.method" or "Script.method:arg" and split on '.' or ':'. For example,
	 * "Put.group:kept" gives script Put, method group and param0 "string:kept". The URL names
	 * RemoteTransaction with the first call's method.
	 */
	static String dwr(String... calls) throws Exception
	{
		TestServer.cookies.getCookieStore().removeAll(); // 无 Cookie 时 DWR 不做跨域会话检查
		StringBuilder b = new StringBuilder("callCount=" + calls.length + "\npage=/ime/\nscriptSessionId=dwrSession/page\nbatchId=1\ninstanceId=0\n");
		for (int i = 0; i < calls.length; i++)
		{
			String[] c = calls[i].split("[.:]");
			b.append("c" + i + "-scriptName=" + c[0] + "\nc" + i + "-methodName=" + c[1] + "\nc" + i + "-id=" + i + "\n");
			if (c.length > 2)
				b.append("c" + i + "-param0=string:" + c[2] + "\n");
		}
		return TestServer.post("/dwr/call/plaincall/RemoteTransaction." + calls[0].split("[.:]")[1] + ".dwr", b.toString(), "text/plain");
	}

	@Test
	public void dwrBatchCommitsOrRollsBackAndCanBeRefused() throws Exception
	{
		// Only the reply's leading allowScriptTagRemoting text is checked here. Whether "kept" was
		// stored is checked by the count batch below.
		String reply = dwr("RemoteTransaction.begin", "Put.group:kept", "RemoteTransaction.commit");
		assertTrue(reply, reply.startsWith("throw 'allowScriptTagRemoting is false.';"));
		dwr("RemoteTransaction.begin", "Put.group:dropped", "RemoteTransaction.rollback");
		// Reply ids follow call order. Call 0 counts "kept" and must answer 1, and call 1 counts
		// "dropped" and must answer 0, which gives the fragments "\"0\",1)" and "\"1\",0)".
		reply = dwr("Put.count:kept", "Put.count:dropped");
		assertTrue(reply, reply.contains("\"0\",1)") && reply.contains("\"1\",0)"));

		// The static switch and message are shared, so they are saved and restored in finally.
		// Without that, a failing assertion could leave remote transactions disabled for the tests
		// that follow.
		String message = TransactionRemoter.message;
		TransactionRemoter.enabled = false;
		TransactionRemoter.message = "remote calls closed";
		try
		{
			reply = dwr("RemoteTransaction.begin", "Put.group:refused", "RemoteTransaction.commit");
		}
		finally
		{
			TransactionRemoter.enabled = true;
			TransactionRemoter.message = message;
		}
		// Three matches of the handleException pattern for batch 1, one per call of the refused
		// batch, split the reply into four pieces.
		assertEquals(reply, 4, reply.split("handleException\\(\"1\",\"\\d\",\\{.*message:\"remote calls closed\"").length);
		assertTrue(dwr("Put.count:refused").contains("\"0\",0)"));
	}

	@Test
	public void templatesRenderIntoAWrappedResponse() throws Exception
	{
		// Writes engine.vm under applications/webui/templates and root.vm at the server root
		// before the request that renders them.
		File templates = new File(TestServer.ROOT, "applications/webui/templates");
		templates.mkdirs();
		Files.write(new File(templates, "engine.vm").toPath(), "A$x".getBytes());
		Files.write(new File(TestServer.ROOT, "root.vm").toPath(), "B$math.add(1,2)".getBytes());
		assertEquals("[A1B3/probe:]", get("/ime/probe"));

		// evaluate renders a template string directly: #set assigns '#' to $m, and $m$n then
		// prints "#七".
		org.apache.velocity.VelocityContext c = TemplateEngineFactory.getTemplateEngine("root").newContext();
		c.put("n", "七");
		assertEquals("#七", TemplateEngineFactory.getTemplateEngine("root").evaluate(c, "#set($m = '#')$m$n"));
	}
}
