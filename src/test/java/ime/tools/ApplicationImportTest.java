/*
 * Tests the application import and export path: before each test the server is started, an admin
 * logs in and `app.xml` is imported through `InitializeImporter`, so every import inside a test is
 * a reimport. The helper `q` runs one query in its own session, and `counts()` turns row counts of
 * eight entity types into a snapshot string. Tests compare two snapshots to prove that a reimport
 * or a failed import adds and removes no rows. `export` and `exported()` drive the `/application`
 * servlet and read back the zip it writes under the server root. Other tests cover signatures on
 * download, refusal when not logged in or when the licence token is missing, and a round trip of
 * workflow definitions.
 */
package ime.tools;

import static org.junit.Assert.*;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;
import ime.TestServer;
import ime.core.Environment;
import ime.core.services.WorkshopService;
import ime.document.DocumentStorage;
import ime.security.LoginSession;
import ime.server.expression.Event;
import ime.workflow.definition.entity.ProcessDefinition;
import ime.workflow.services.WorkflowDefinitionService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** 应用的导入导出：InitializeImporter 与 ApplicationServlet（导入受许可令牌限制） */
public class ApplicationImportTest
{
	/** 数据中实体的服务扩展 */
	public static class Check implements Event.EventHandler
	{
		/**
		 * Empty body, so any event passed to this handler has no effect on what the tests assert.
		 */
		public void handleEvent(Event evt) {}
	}

	/**
	 * Runs before every test, so each test starts with `app.xml` already imported once.
	 */
	@Before
	public void login() throws Exception
	{
		// Started first so that the login and the import below run against the test server.
		TestServer.start();
		new LoginSession().login("admin", "admin123", "root");
		importFile(new SAXReader().read(getClass().getResource("app.xml")));
	}

	private static void importFile(Document doc) throws Exception
	{
		new InitializeImporter().importFile(doc, true);
	}

	/**
	 * Text starting with uppercase "SELECT" runs as native SQL and anything else as a JPQL/HQL
	 * query, so lowercase "select" stays JPQL. A one-row result is unwrapped: a count gives a Long
	 * and a two-column select gives an Object[]. Otherwise the whole list comes back, which may be
	 * empty.
	 */
	private static Object q(String hql)
	{
		SessionContext ctx = EntityManagerUtil.currentContext();
		try
		{
			List<?> list = (hql.startsWith("SELECT") ? ctx.getEntityManager().createNativeQuery(hql)
					: ctx.getEntityManager().createQuery(hql)).getResultList();
			return list.size() == 1 ? list.get(0) : list;
		}
		finally
		{
			// Closed in finally so the session is released even when the query throws.
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * Builds text such as "Group=N Resource=N …", so two snapshots are equal only if none of the
	 * eight counts changed.
	 */
	private static String counts()
	{
		StringBuilder sb = new StringBuilder();
		for (String e : Arrays.asList("Group", "Resource", "Dictionary", "ProcessDefinition", "Node", "SoftwareService",
				"BusinessServiceItem", "UsedService"))
			sb.append(e).append('=').append(q("select count(x) from " + e + " x")).append(' ');
		return sb.toString();
	}

	private static JSONObject export(String uid) throws Exception
	{
		// Logs in again because some tests clear the cookie store before calling this.
		TestServer.login();
		return new JSONObject(TestServer.post("/application", TestServer.form("act", "export", "app0", "impapp", "publish_uid", uid), null));
	}

	/**
	 * Reads every entry into a map from entry name to its bytes decoded as UTF-8; a repeated name
	 * keeps the last entry.
	 */
	private static Map<String, String> unzip(byte[] zip) throws Exception
	{
		Map<String, String> map = new HashMap<String, String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			map.put(e.getName(), new String(in.readAllBytes(), "UTF-8"));
		return map;
	}

	@Test
	public void importStoresPublishesAndIsIdempotent() throws Exception
	{
		assertEquals(1L, q("select count(g) from Group g where g.name = 'impapp' and g.parent.id = 16"));
		assertEquals("WorkflowRoot", q("select d.group.name from ProcessDefinition d where d.uid = 'IMPWFA'"));
		assertEquals(Arrays.asList("IMPNC", "IMPWFB"), Arrays.asList((Object[]) q(
				"select s.startTask.uid, s.subprocess.uid from SubProcessTask s where s.uid = 'IMPNB'")));
		assertEquals("impperms", q("select r.group.name from Resource r where r.name = 'view' and r.resourceType.id = 4"));
		assertEquals(3L, q("select count(d) from SoftwareServiceDetail d where d.serviceItem.service.name = 'impsvc'"));
		assertEquals(1L, q("select count(u) from UsedService u where u.service.name = 'impsvc'"));
		assertEquals("高", Environment.instance().getDictionary("imptype.level", "1", 1).getLabel());
		assertEquals(1L, ((Number) q("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'impent' AND COLUMN_NAME = 'level'")).longValue());
		assertTrue(FileUtil.getFileContent(new File(WorkshopService.getEntityFile("IMPENT"))).contains("dbcreated=\"true\""));
		assertTrue(new File(WorkshopService.getPageFile("IMPMENU")).exists());
		assertTrue(ime.core.dynamic.EntityManager.instance().getEntity("impent").hasEventListener("check"));

		// Importing the same file a second time must leave every counted table unchanged.
		String before = counts();
		importFile(new SAXReader().read(getClass().getResource("app.xml")));
		assertEquals(before, counts());
		// 重命名的下级菜单组按uid对应，不另建一个
		Document doc = new SAXReader().read(getClass().getResource("app.xml"));
		((Element) doc.selectSingleNode("//MenuGroup[@uid='IMPMG2']")).addAttribute("name", "impsub2");
		// The renamed menu group keeps uid IMPMG2, so the import renames the existing group
		// instead of inserting a second one.
		importFile(doc);
		assertEquals(before, counts());
		assertEquals("impsub2", q("select g.name from Group g where g.parent.name = 'impmg'"));
	}

	@Test
	public void failedImportRollsBack() throws Exception
	{
		String before = counts();
		try
		{
			// The dictionary type comes before the bad price "x", so equal counts afterwards show
			// that the earlier dictionary insert was rolled back as well.
			importFile(DocumentHelper.parseText("<import><dictionary><type name='impbad'/></dictionary><services>"
					+ "<software name='impbad' group='impbad' price='x'/></services></import>"));
			// Reached only if the import does not throw.
			fail();
		}
		catch (NumberFormatException e)
		{
		}
		assertEquals(before, counts());
	}

	private static Map<String, String> exported() throws Exception
	{
		// The zip is read from `export/app_impex.zip`, so it holds the output of
		// `export("impex")`.
		return unzip(Files.readAllBytes(Paths.get(TestServer.ROOT, "export/app_impex.zip")));
	}

	@Test
	public void exportZipsTheApplicationAndReimportsTheSame() throws Exception
	{
		// Puts a script and an xpt part under the application's folders so the export has to pack
		// them; xpt/part/impapp comes out as xpt/application/impapp in the zip.
		String js = DocumentStorage.getAbsolutePath("", "rootdm/applications/js/client/impapp/a.js");
		new File(js).getParentFile().mkdirs();
		FileUtil.saveFile(new File(js), "var a;");
		new File(TestServer.ROOT, "xpt/part/impapp").mkdirs();
		FileUtil.saveFile(new File(TestServer.ROOT, "xpt/part/impapp/p.xpt"), "<p/>");

		JSONObject r = export("impex");
		assertTrue(r.getBoolean("success"));
		assertEquals("IMPAPP", r.getString("uids"));
		Map<String, String> zip = exported();
		assertEquals("var a;", zip.get("js/client/impapp/a.js"));
		assertEquals("<p/>", zip.get("xpt/application/impapp/p.xpt"));
		String xml = zip.get("app_impex.xml");
		// The md5 in the reply must equal the hex MD5 of the exported XML's UTF-8 bytes.
		assertEquals(r.getString("md5"), apf.util.RSAUtil.byte2hex(java.security.MessageDigest.getInstance("MD5").digest(xml.getBytes("UTF-8"))));

		String before = counts();
		importFile(new SAXReader().read(new StringReader(xml)));
		assertEquals(before, counts());
		// Exports again after the reimport; whitespace before each tag is stripped before
		// comparing, so only layout may differ.
		export("impex");
		// 导出的XML空白有变，内容（含各节点编号）不变
		assertEquals(xml.replaceAll("\\s+<", "<"), exported().get("app_impex.xml").replaceAll("\\s+<", "<"));
	}

	@Test
	public void downloadAddsTheSignature() throws Exception
	{
		export("impdl");
		// The form value "s1;s2" is expected in sign/sign.dat as "s1\r\ns2", one line per part
		// split at the semicolon.
		Map<String, String> zip = unzip(TestServer.request("/application", TestServer.form("act", "download", "publish_uid", "impdl",
				"app_sign", "s1;s2").getBytes(), "application/x-www-form-urlencoded"));
		assertEquals("s1\r\ns2", zip.get("sign/sign.dat"));
		assertTrue(zip.containsKey("app_impdl.xml"));

		// 未登录时既不能导出也不能下载
		TestServer.cookies.getCookieStore().removeAll();
		// With the cookies cleared, both actions must fail with the not-logged-in error.
		for (String act : new String[] { "export", "download" })
		{
			JSONObject r = new JSONObject(TestServer.post("/application", TestServer.form("act", act, "app0", "impapp", "publish_uid", "impdl",
					"app_sign", "s1"), null));
			assertFalse(r.getBoolean("success"));
			assertEquals("您尚未登录或超时,请重新登陆之后再操作", r.getString("error"));
		}
	}

	@Test
	public void importIsRefusedWithoutTheLicenceToken() throws Exception
	{
		// Precondition: no token.key is on the classpath. A logged-in import therefore fails with
		// the missing-token error, while without a session the login error comes back instead.
		assertNull(getClass().getResource("/token.key"));
		for (boolean logged : new boolean[] { true, false })
		{
			// Cleared on every round so that only the logged round carries a session.
			TestServer.cookies.getCookieStore().removeAll();
			if (logged) TestServer.login();
			JSONObject r = new JSONObject(TestServer.post("/application", "act=import&token=x", null));
			assertFalse(r.getBoolean("success"));
			assertEquals(logged ? "服务器上令牌文件不存在，错误代码IX000010" : "您尚未登录或超时,请重新登陆之后再操作", r.getString("error"));
		}
	}

	@Test
	public void workflowDefinitionsRoundTrip() throws Exception
	{
		WorkflowDefinitionService service = new WorkflowDefinitionService();
		// Ordered by uid, so element 0 is IMPWFA.
		List<?> defs = (List<?>) q("from ProcessDefinition d where d.uid like 'IMPWF%' order by d.uid");
		String a = service.exportDefinition((ProcessDefinition) defs.get(0)).asXML();
		Document doc = DocumentHelper.createDocument(DocumentHelper.createElement("import"));
		// Both definitions are appended under the root, so the path below must match exactly two
		// nodes.
		new InitializeImporter().exportWorkflowDefinition(doc.getRootElement(), Arrays.asList("IMPWFA", "IMPWFB"));
		assertEquals(2, doc.selectNodes("import/workflow-definitions/definition/workflow/definition").size());

		String before = counts();
		importFile(doc);
		assertEquals(before, counts());
		// After reimport both definitions must still sit in group WorkflowRoot, and IMPNB must
		// still point at IMPWFB.
		assertEquals(Arrays.asList("WorkflowRoot", "WorkflowRoot"), q("select d.group.name from ProcessDefinition d where d.uid like 'IMPWF%' order by d.uid"));
		assertEquals("IMPWFB", q("select s.subprocess.uid from SubProcessTask s where s.uid = 'IMPNB'"));
		// The file written for IMPWFA is parsed and re-serialised before comparing, so it must
		// match the service export in content.
		assertEquals(a, DocumentHelper.parseText(FileUtil.getFileContent(new File(TestServer.ROOT, "WEB-INF/workflow/IMPWFA.xml"))).asXML());
	}
}
