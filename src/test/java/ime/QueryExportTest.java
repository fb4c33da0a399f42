package ime;

import static ime.TestServer.*;
import static org.junit.Assert.*;

import ime.core.entity.Dictionary;
import ime.core.entity.Group;
import ime.core.services.DictionaryService;
import ime.core.services.DynamicEntityService;
import ime.core.services.GroupService;
import ime.core.services.WorkshopService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** QueryServlet, XmlQuery and ExportServlet on an entity, a query and dictionaries made here. */
public class QueryExportTest
{
	static final String E = "QueryE" + System.nanoTime() % 1000000, U = E.toLowerCase();
	static String ssoid, disposition, contentType;

	@BeforeClass
	public static void setUp() throws Exception
	{
		start();
		ssoid = login();
		long app = new GroupService().createGroup(16, group(E + "app", null)).getId();
		write(WorkshopService.getEntityFile(U), "<Entity name='" + E + "' uid='" + U + "'><property name='name' label='名称'/>"
				+ "<property name='level' label='级别' dictionary='" + E + ".level'/><property name='amount' type='long' currency='true' label='金额'/>"
				+ "<property name='day' type='date' label='日期'/><property name='owner' type='principal' label='负责人'/>"
				+ "<property name='parent' type='relation' relation='" + E + "' label='上级'/><property name='kind'/>"
				+ "<property name='sub' label='子类' dictionary='!rela:kind:" + E + ".?'/><property name='dept'/></Entity>");
		WorkshopService.createNode(1, app, group(E, "<Entity uid='" + U + "'/>"));
		new WorkshopService().publishApplications(List.of(app));
		write(WorkshopService.getQueryFile(U), "<xmlQuery uid='" + U + "'><entity name='" + E + "' alias='c'><field name='name' label='客户'/>"
				+ "<field name='level'/><field name='amount'/><field name='day'/><field name='owner'/><field name='parent'/><field name='kind'/>"
				+ "<field name='sub'/></entity><other><field alias='twice' label='双倍' expression='c.amount * 2'/></other>"
				+ "<condition>c.level = ${level}</condition><condition>c.dept = ${util.getUserDepartment('')}</condition>"
				+ "<order>c.id desc</order></xmlQuery>");
		long type = new GroupService().createGroup(7, group(E, null)).getId();
		dict(type, "level", "1", "一级", "2", "二级");
		dict(type, "k", "x", "叉");
		Object a = DynamicEntityService.createEntity(E, Map.of("name", "A", "level", "1", "amount", "100", "dept", "总部"), null).get("id");
		DynamicEntityService.createEntity(E, Map.of("name", "B", "level", "2", "amount", "12345", "day", "2024-05-06", "owner", "1",
				"parent", "" + a, "kind", "k", "sub", "x", "dept", "总部"), null);
		DynamicEntityService.createEntity(E, Map.of("name", "C", "level", "1", "dept", "分部"), null);
	}

	static Group group(String name, String privateValue)
	{
		Group g = new Group();
		g.setName(name);
		g.setPrivateValue(privateValue);
		return g;
	}

	static void dict(long type, String entry, String... valueLabels) throws Exception
	{
		long id = new GroupService().createGroup(type, group(entry, null)).getId();
		for (int i = 0; i < valueLabels.length; i += 2)
		{
			Dictionary d = new Dictionary();
			d.setStringValue(valueLabels[i]);
			d.setLabel(valueLabels[i + 1]);
			new DictionaryService().createDictionaryValue(id, d);
		}
	}

	static void write(String path, String text) throws Exception
	{
		new File(path).getParentFile().mkdirs();
		Files.writeString(new File(path).toPath(), text);
	}

	static String query(String uid, String params, int startNo, int size, String sso) throws Exception
	{
		return post("/query", form("query", uid, "params", params, "startNo", "" + startNo, "size", "" + size, "seqNo", "7")
				+ (sso == null ? "" : "&ssoid=" + sso), null);
	}

	static JSONArray rows(String params) throws Exception
	{
		return new JSONObject(query(U, params, 0, -1, ssoid)).getJSONArray("resultSet");
	}

	/** POSTs the form to ExportServlet, keeps the Content-Disposition and returns the body */
	static byte[] export(String... pairs) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url("/export")).openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(form(pairs).getBytes());
		disposition = con.getHeaderField("Content-Disposition");
		contentType = con.getContentType();
		return con.getInputStream().readAllBytes();
	}

	static String line(Row row)
	{
		StringBuilder sb = new StringBuilder();
		for (Cell cell : row)
			sb.append(new DataFormatter().formatCellValue(cell)).append('|');
		return sb.toString();
	}

	@Test
	public void queryServletPagesForSessionOrSsoid() throws Exception
	{
		cookies.getCookieStore().removeAll();
		assertTrue(query(U, "", 0, 1, null).contains("NOT_LOGIN"));
		JSONObject r = new JSONObject(query(U, "", 0, 1, ssoid));
		assertEquals("OK", r.get("status"));
		assertEquals("7", r.get("seqNo"));
		assertEquals(2, r.getInt("totalRow"));
		assertEquals(2, r.getJSONArray("resultSet").length());
		assertEquals("B", r.getJSONArray("resultSet").getJSONArray(1).get(0));
		r = new JSONObject(query(U, "", 1, 1, null));	// the session is logged in by the ssoid now
		assertFalse(r.has("totalRow"));
		assertEquals(1, r.getInt("startRow"));
		assertEquals("A", r.getJSONArray("resultSet").getJSONArray(1).get(0));
		assertEquals("error", new JSONObject(query("none" + U, "", 0, 1, null)).get("status"));
	}

	@Test
	public void xmlQueryHeadOtherFieldsAndBoundOptionalConditions() throws Exception
	{
		JSONArray rs = rows("level:");	// empty level: condition left out; C is of another department than the user
		JSONArray head = rs.getJSONArray(0);
		assertEquals("客户", head.getJSONObject(0).get("label"));
		assertEquals("级别", head.getJSONObject(1).get("label"));
		assertEquals("string", head.getJSONObject(1).get("type"));
		assertEquals("true", head.getJSONObject(2).get("currency"));
		assertEquals("relation", head.getJSONObject(5).get("type"));
		assertEquals("other", head.getJSONObject(8).get("entity"));
		assertEquals(3, rs.length());
		JSONArray b = rs.getJSONArray(1);
		assertEquals("B 2 12345 1 系统管理员 A k x 24690", b.get(0) + " " + b.get(1) + " " + b.get(2) + " " + b.get(4) + " " + b.get(5)
				+ " " + b.get(7) + " " + b.get(8) + " " + b.get(9) + " " + b.get(10));
		assertEquals(200, rs.getJSONArray(2).getInt(10));
		assertEquals("A", rows("level:1").getJSONArray(1).get(0));
		assertEquals(2, rows("level:1").length());
		assertEquals(1, rows("level:1' OR '1'='1").length());
	}

	@Test
	public void exportQueryXlsWithLabelsDictionariesCurrencyDatesAndChosenFields() throws Exception
	{
		login();
		HSSFSheet s = new HSSFWorkbook(new ByteArrayInputStream(export("type", "query", "queryUID", U, "addtionalCondition", E + "$name:B",
				"field", String.join(",", E + "$name", E + "$level", E + "$amount", E + "$day", E + "$owner", E + "$parent", E + "$sub"))))
				.getSheetAt(0);
		assertEquals("inline; filename=export.xls", disposition);
		assertEquals(1, s.getLastRowNum());
		assertEquals("名称|级别|金额|日期|负责人|上级|子类|", line(s.getRow(0)));
		assertEquals("B|二级|123.45|2024-05-06|系统管理员|A|叉|", line(s.getRow(1)));
	}

	@Test
	public void exportOf60000SqlRowsIsCsvWithTheHeadOfTheQuery() throws Exception
	{
		String[] form = { "type", "query", "queryUID", U, "field", E + "$name," + E + "$level," + E + "$amount",
				"querySql", "SELECT CASE WHEN X = 1 THEN '5\" 屏,黑' ELSE 'r' || X END, '1', X FROM SYSTEM_RANGE(1, 60000)" };
		// a user without the designer's right runs no SQL of his own
		post("/soa", "{service:'SSOService',method:'login',args:['guest','guest','root']}", "text/plain");
		assertTrue(new String(export(form), "UTF-8").contains("权限不足"));
		login();
		String[] lines = new String(export(form), "GB2312").split("\r\n");
		assertEquals("attachment; filename=export.csv", disposition);
		assertEquals(60001, lines.length);
		assertEquals("名称,级别,金额", lines[0]);
		assertEquals("\"5\"\" 屏,黑\",一级,0.01", lines[1]);
		assertEquals("r60000,一级,600.0", lines[60000]);
	}

	@Test
	public void exportReportAsXlsOrWordOrAnswersBadXml() throws Exception
	{
		String xml = "<report title='月报'><row><cell>a</cell><cell>b&amp;c</cell></row></report>";
		HSSFSheet s = new HSSFWorkbook(new ByteArrayInputStream(export("type", "report", "xml", xml))).getSheetAt(0);
		assertEquals("attachment; filename=report.xls", disposition);
		assertEquals("月报|", line(s.getRow(0)));
		assertEquals("a|b&c|", line(s.getRow(1)));
		String doc = new String(export("type", "report", "fileType", "doc", "xml", xml), "UTF-8");
		assertEquals("attachment; filename=report.doc", disposition);
		assertTrue(doc, doc.contains("<h1>月报</h1>") && doc.contains("<td>a</td><td>b&amp;c</td>"));
		assertEquals("<?xml version=\"1.1\" encoding=\"utf-8\"?>\r\n<report><row>", new String(export("type", "report", "xml", "<report><row>"), "UTF-8"));
		assertTrue(contentType, contentType.startsWith("text/plain"));
	}
}
