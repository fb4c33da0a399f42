/*
 * Serves two kinds of file download, chosen by the "type" parameter. For "report", posted XML is
 * parsed with external entities and external DTD loading turned off, then passed to WordExporter
 * or ExcelExporter, which stream a .doc or .xls. For "query", a stored query runs through
 * QueryService; users holding AppWorkshop.edit may instead supply raw SQL. The rows are written as
 * an HSSF workbook, or as CSV at 60000 rows or more. Both row writers walk the query's head XML to
 * map each field to a column of the row arrays, then translate dictionary codes, currency and
 * dates cell by cell. The three "rela" maps belong to the servlet instance and are shared across
 * requests, hence ConcurrentHashMap.
 */
package ime.servlet;

import apf.framework.Framework;
import apf.util.BusinessException;

import ime.core.Environment;
import ime.core.dynamic.DynamicEntity;
import ime.core.dynamic.EntityManager;
import ime.core.entity.Dictionary;
import ime.core.query.XmlQuery;
import ime.core.services.QueryService;
import ime.export.tool.ExcelExporter;
import ime.export.tool.WordExporter;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.services.PrincipalService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ExportServlet extends HttpServlet implements Servlet
{
	private static Logger logger = Logger.getLogger(ExportServlet.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Keyed by the full provider string followed by the linked property's value. An entry found
	 * here is used as the resolved provider instead of filling the template.
	 */
	private Map<String, String> relaDataProvider = new ConcurrentHashMap<String, String>();
	/**
	 * Cache of the property name parsed out of a "!rela:" provider string, keyed by the whole
	 * provider string.
	 */
	private Map<String, String> relaProperty = new ConcurrentHashMap<String, String>();
	/**
	 * Cache of the template part parsed out of a "!rela:" provider string, keyed like
	 * relaProperty. It holds "?" when the string has no template.
	 */
	private Map<String, String> relaTemplate = new ConcurrentHashMap<String, String>();
	
	/**
	 * 初始化
	 */
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	/**
	 * 服务
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// Any other value, including a missing parameter, matches neither branch and leaves the
		// response empty.
		String type = request.getParameter("type");
		try
		{
			if ("query".equals(type))
			{
				//本地查询结果
				exportQuery(request, response);
			}
			else if ("report".equals(type))
			{
				exportReport(request, response);
			}
		}
		catch (Exception ex)
		{
			// Every failure below ends here, including the ServletExceptions rethrown by the
			// export methods. The message and then the stack trace are written into the body as
			// text/html, after anything an exporter had already written.
			response.setContentType("text/html;charset=utf-8");
			response.getWriter().write(String.valueOf(ex.getMessage()));
			ex.printStackTrace(response.getWriter());
		}
	}

	/**
	 * 解析XML文本，不加载外部实体
	 */
	private Document parseXml(String text) throws Exception
	{
		// Each call builds its own reader, so the features set here apply only to this parse.
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new StringReader(text));
	}

	/**
	 * 导出报表
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void exportReport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		String xml = request.getParameter("xml");
		String fileType = request.getParameter("fileType");
		// The download headers are set before parsing, so even the plain-text fallback below is
		// sent with this attachment disposition.
		if ("doc".equals(fileType))
			response.setHeader("Content-Disposition", "attachment; filename=report.doc");
		else
			response.setHeader("Content-Disposition", "attachment; filename=report.xls");
		
		Document document = null;
		try
		{
			// Text without an XML declaration gets a version 1.1, UTF-8 declaration and CRLF
			// prepended. For example, "<report/>" becomes that declaration line followed by
			// "<report/>".
			if (!xml.startsWith("<?xml"))
				xml = "<?xml version=\"1.1\" encoding=\"utf-8\"?>\r\n" + xml;
			document = parseXml(xml);
		}
		catch (Exception ex1)
		{
			logger.error(ex1.getMessage(), ex1);
			try
			{
				// After a failed first parse, the text is written to uploads/export.xml under the
				// framework's absolute path, replacing any earlier copy. A write failure is only
				// logged, so the second parse attempt still runs.
				try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(Framework.instance().getAbsolutePath("/uploads/export.xml")), "UTF-8"))
				{
					out.write(xml);
				}
			}
			catch (Exception ex2)
			{
				logger.error(ex2.getMessage(), ex2);
			}
		}
		if (document == null)
		{
			try
			{
				// Second attempt: the string is encoded as UTF-8 and decoded as GBK, then encoded
				// as GBK and decoded as UTF-8, and the result is parsed again.
				xml = new String(xml.getBytes("UTF-8"), "GBK");
				xml = new String(xml.getBytes("GBK"), "UTF-8");
				document = parseXml(xml);
			}
			catch (Exception ex3)
			{
				logger.error(ex3.getMessage(), ex3);
				//原样返回请求内容，按纯文本输出，不当作页面解释
				response.setContentType("text/plain;charset=utf-8");
				// The echo uses the raw request parameter, not the re-encoded string, with the
				// same declaration prefix.
				response.getWriter().write("<?xml version=\"1.1\" encoding=\"utf-8\"?>\r\n" + request.getParameter("xml"));
				response.flushBuffer();
				return;
			}
		}
		try
		{
			// The exporters write straight to the response stream. Their failures are logged and
			// rethrown as ServletException, which service then catches.
			if ("doc".equals(fileType))
			{
				WordExporter word = new WordExporter();
				word.export(document, response.getOutputStream());
			}
			else
			{
				ExcelExporter excel = new ExcelExporter();
				excel.export(document, response.getOutputStream());
			}
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
			throw new ServletException(ex.getMessage());
		}
	}
	
	private void exportQuery(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			// The session is bound to LoginSession right after this line, before any query runs.
			// The currentPrincipalId and currentDomainId calls made later in this request come
			// after that binding.
			String fileName = request.getParameter("fileName");
			
			// 设置session
			LoginSession.setHttpSession(request.getSession());
			// 输出excel格式，用字符串拼起来的Map：conditionStr
			String queryUID = request.getParameter("queryUID");
			// condition is a "key:value;key:value" string read by parseMap. addtionalCondition
			// holds several such groups separated by "#" and stays null when absent.
			String condition = request.getParameter("condition");
			String fields = request.getParameter("field");
			
			String entities = request.getParameter("entities");
			String querySql = request.getParameter("querySql");
			String addtionalCondition = request.getParameter("addtionalCondition");
			Map<String, String> conditionMap;
			if (condition != null)
				conditionMap = parseMap(condition);
			else
				conditionMap = new HashMap<String, String>();
			List<Map<String, String>> addConditionMap = null;
			if (addtionalCondition != null)
				addConditionMap = parseMapArray(addtionalCondition);
			// field is a comma-separated list of names in the form the row writers compare,
			// "entity$field" or "other$alias", for example "order$code,order$customer".
			if (fields != null) 
			{//当客户端确定导出字段时，fields非空
				exportQuery(response, entities, queryUID, fields.split(","), conditionMap, addConditionMap, querySql, fileName);
			}
			else 
			{
				exportQuery(response, entities, queryUID, null, conditionMap, addConditionMap, querySql, fileName);//空则导出所有字段
			}
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
			throw new ServletException(ex.getMessage());
		}
	}

	/**
	 * 用;分隔的Map字串转换成Map
	 * @param code
	 * @return
	 */
	private Map<String, String> parseMap(String code) 
	{
		// Example: "status:1;owner:abc" gives {status=1, owner=abc}. An item without exactly one
		// colon, such as "time:10:30" or "flag", is dropped, and a repeated key keeps its last
		// value.
		Map<String, String> map = new HashMap<String, String>();
		String[] items = code.split(";");
		for (int i = 0; i < items.length; i++) 
		{
			String[] parts = items[i].split(":");
			if (parts.length == 2) 
			{
				map.put(parts[0], parts[1]);
			}
		}
		return map;
	}

	/**
	 * 用#分隔的多个Map字串（每个用;分隔）转换成Map列表
	 * @param code
	 * @return
	 */
	private List<Map<String, String>> parseMapArray(String code) 
	{
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		// Example: "a:1;b:2#c:3" gives [{a=1,b=2},{c=3}]. Every group adds a map, even an empty
		// one when none of its items parse.
		String[] groups = code.split("#");
		for (int j = 0; j < groups.length; j++) 
		{
			Map<String, String> map = new HashMap<String, String>();
			String[] items = groups[j].split(";");
			for (int i = 0; i < items.length; i++) {
				String[] parts = items[i].split(":");
				if (parts.length == 2) {
					map.put(parts[0], parts[1]);
				}
			}
			result.add(map);
		}
		return result;
	}

	/**
	 * 取字典标签
	 * @param entityName
	 * @param dataProvider
	 * @param value
	 * @param record
	 * @param fieldMap
	 * @return
	 * @throws Exception
	 */
	private String getDictionaryLabel(String entityName, String dataProvider, Object value, Object[] record, Map<String, Integer> fieldMap) throws Exception
	{
		//处理联动字段的情况
		StringBuilder sb = new StringBuilder();
		// A linked provider depends on another property of the same record. The text after the
		// first six characters is "property[:template]". For example, "!rela:type:dict_?" gives
		// property "type" and template "dict_?"; if the record's type column holds "A", the
		// provider used below becomes "dict_A".
		if (dataProvider.indexOf("!rela:") != -1)
		{//联动字段
			String template = null;
			String property = relaProperty.get(dataProvider);
			if (property == null)
			{
				// substring(6) takes the six-character "!rela:" marker to be at the very start of
				// the string.
				property = dataProvider.substring(6);
				int index = property.indexOf(":");
				if (index != -1)
				{
					template = property.substring(index+1);
					property = property.substring(0, index);
				}
				else
					template = "?";
				//先存模板：其他线程见到属性时模板已在
				relaTemplate.put(dataProvider, template);
				relaProperty.put(dataProvider, property);
			}
			sb.setLength(0);
			sb.append(entityName).append("$").append(property);
			// The key is built the same way the row writers fill fieldMap. If that property is not
			// among the query's columns, or its value is null, the raw value is returned without a
			// dictionary lookup.
			Integer fieldIndex = fieldMap.get(sb.toString());
			if (fieldIndex == null) return value.toString();
			Object propValue = record[fieldIndex];
			if (propValue == null)
				return value.toString();
			
			StringBuilder key = new StringBuilder();
			key.append(dataProvider).append(propValue);
			String relaProvider = relaDataProvider.get(key.toString());
			if (relaProvider == null)
			{
				// When the property came from the cache, template is still null here and is read
				// from relaTemplate. The "?" fallback makes the linked value itself the provider.
				if (template == null) template = relaTemplate.get(dataProvider); 
				if (template == null) template = "?";
				relaProvider = template.replace("?", propValue.toString());
			}
			dataProvider = relaProvider;
		}
		// The lookup uses the current login's domain id. When no entry matches, the raw value's
		// text is returned.
		Dictionary dict = Environment.instance().getDictionary(dataProvider, value.toString(), LoginSession.currentDomainId());
		if (dict != null)
			return dict.getLabel();
		else
			return value.toString();
	}
	/**
	 * 
	 * @param response
	 * @param queryUID
	 * @param condition
	 * @throws Exception
	 */
	private void exportQuery(HttpServletResponse response, String entities, String queryUID, String[] fields, Map<String, String> condition, List<Map<String, String>> addCondition, String querySql, String fileName) throws Exception
	{
		// startNo is the index of the first data row. It is 1 when row 0 of the result carries the
		// head XML.
		int startNo = 0;
		String headXml = null;
		List result;
		if (querySql == null)
		{//querySql为空表示XmlDefinedQuery
			// For an XML-defined query, element 0 of the result is the head XML string, not a row.
			result = QueryService.executeQuery(queryUID, addCondition, condition, 0, -1);
			startNo = 1;
			headXml = (String)result.get(0);
		}
		else	
		{//querySql表示directed SQL，只有拥有应用设计权限的登录用户可以执行
			// Raw SQL runs only after the current principal passes the AppWorkshop.edit check.
			// queryUID is still needed, because the column headings come from that query's
			// definition, which must be an xmlQuery element.
			if (!Service.hasPermission(PrincipalService.getPrincipal(LoginSession.currentPrincipalId()), "AppWorkshop.edit"))
				throw new BusinessException("NoPermission", "权限不足：AppWorkshop.edit");
			result = QueryService.executeSQLQuery(entities, querySql, 0, -1);
			Element queryEl = QueryService.getDefinitionXml(queryUID);
			String queryType = queryEl.getName();
			if (!queryType.equals("xmlQuery"))
			{
				throw new Exception("非法的查询定义。");
			}
			XmlQuery xmlQuery = XmlQuery.newInstance(null, queryEl, addCondition, condition);
			headXml = xmlQuery.getHeadXml();
		}
		logger.info("querySql = " + querySql);
		logger.info("headXml = " + headXml);
		// On the XML-query path the count includes the head row. Below 60000 the output is an .xls
		// workbook, a format that holds at most 65536 rows per sheet; otherwise it is CSV. Both
		// use the "fileName" parameter when it is non-empty.
		if (result.size() < 60000)
		{
			if (fileName == null || fileName.length() == 0)
				fileName = "export.xls";
			StringBuilder sb = new StringBuilder();
			sb.setLength(0);
			sb.append("inline; filename=").append(fileName);
			response.setHeader("Content-disposition", sb.toString());
			response.setContentType("application/msexcel; charset=gb2312");
			exportQueryExcel(result, headXml, response, fields, startNo);
		}
		else
		{
			if (fileName == null || fileName.length() == 0)
				fileName = "export.csv";
			StringBuilder sb = new StringBuilder();
			sb.setLength(0);
			sb.append("attachment; filename=").append(fileName);
			response.setHeader("Content-disposition", sb.toString());
			// The GB2312 charset is set before exportQueryCsv calls getWriter, so the writer
			// encodes the text in that charset.
			response.setContentType("text/plain; charset=gb2312");
			exportQueryCsv(result, headXml, response, fields, startNo);
		}
	}

	/**
	 * 
	 * @param result
	 * @param headXml
	 * @param response
	 * @param fields
	 * @param startNo
	 * @throws Exception
	 */
	private void exportQueryExcel(List result, String headXml, HttpServletResponse response, String[] fields, int startNo) throws Exception
	{
		// The head XML lists field elements in column order. Each one's parent element names the
		// entity, or is "other" for fields keyed by their alias.
		SAXReader xreader = new SAXReader();
		Document doc = xreader.read(new StringReader(headXml));
		List headList = doc.selectNodes("descendant::field");
		// headers maps each head field to its index in the record arrays, or to -1 when no sheet
		// column is written. Example with fields a (string), r (relation) and b: the record
		// columns are a=0, r_id=1, r_label=2, b=3, so headers is [0, 2, 3] and r exports its
		// label, not its id.
		int[] headers = new int[headList.size()];
		Map<Integer, String[]> dictMap = new HashMap<Integer, String[]>();	//to cache all dictionaries for dictionary type fields
		Map<Integer, String> currencyMap = new HashMap<Integer, String>();  //to cache currency fields
		Map<String, Integer> fieldMap = new HashMap<String, Integer>();		//字段位置Map
		Map<String, Boolean> exportFieldMap = new HashMap<String, Boolean>();
		// When fields is null the map stays empty and every field except attachments is exported.
		if (fields != null)
		{
			for (int i = 0 ; i < fields.length ; i++)
			{
				//装载导出字段至Map中
				exportFieldMap.put(fields[i], true);
			}
	    }

		int rowIndex = 0;
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		HSSFRow row = sheet.createRow(rowIndex);
		//head
		StringBuilder sb = new StringBuilder();
		int dataIndex = 0;
		int colIndex = 0;
		// dataIndex counts record columns and colIndex counts sheet columns. They drift apart
		// whenever a field is skipped or takes two record columns.
		for (int i = 0; i < headList.size(); i++)
		{
			Element headEl = (Element) headList.get(i);
			Element parentEl = headEl.getParent();
			String parentName = parentEl.attributeValue("name");	//父（实体）名称
			String name = headEl.attributeValue("name");	//字段名称
			String type = headEl.attributeValue("type");
			String label = headEl.attributeValue("label");
			sb.setLength(0);
			if (parentEl.getName().equals("other"))
				sb.append("other").append("$").append(headEl.attributeValue("alias"));
			else
				sb.append(parentName).append("$").append(name);
			String fullName = sb.toString();	//组合名称
			Boolean isExport = exportFieldMap.get(fullName);
			// Attachment fields take one record column but never get a sheet column.
			if ("attachments".equals(type))
			{
				fieldMap.put(fullName, dataIndex);
				dataIndex++;
				headers[i] = -1;
				continue;
			}
			
			//如果是关联字段，则自动增加一个表示该关联字段关联ID的字段
			if ("relation".equals(type))
			{
				// Relation fields take two record columns, the id first. The id is reachable only
				// through fieldMap, and fullName switches to the "_label" key for the second
				// column.
				sb.setLength(0);
				sb.append(parentName).append("$").append(name).append("_id");
				fieldMap.put(sb.toString(), dataIndex);
				dataIndex++;
				sb.setLength(0);
				sb.append(parentName).append("$").append(name).append("_label");
				//以便后面处理
				fullName = sb.toString();
				fieldMap.put(sb.toString(), dataIndex);
			}
			else if ("principal".equals(type))
			{
				// Same two-column layout as relations, with "_name" as the second column.
				sb.setLength(0);
				sb.append(parentName).append("$").append(name).append("_id");
				fieldMap.put(sb.toString(), dataIndex);
				dataIndex++;
				sb.setLength(0);
				sb.append(parentName).append("$").append(name).append("_name");
				//以便后面处理
				fullName = sb.toString();
				fieldMap.put(sb.toString(), dataIndex);
			}
			else if ("long".equals(type))
			{
				//处理币种字段的类型（除100）
				if ("true".equals(headEl.attributeValue("currency")))
					currencyMap.put(dataIndex, fullName);
				// Currency fields are keyed in currencyMap by record index. Their values are
				// divided by 100 when rows are written, so 12345 becomes 123.45.
				fieldMap.put(fullName, dataIndex);
			}
			else
			{
				//归档字段定位
				fieldMap.put(fullName, dataIndex);
			}
			
			//未选中导出的字段不输出该列，但仍占用数据位置
			if (fields!=null && (isExport==null||isExport==false))
			{
				// This skip comes after fieldMap is filled, so a linked dictionary can still read
				// the value of a property that is not exported.
				dataIndex++;
				headers[i] = -1;	//无需导出
				continue;
			}
			
			// When the parent entity is known, its definition supplies the dictionary provider and
			// the display label. Otherwise the label falls back to the head's label, then its
			// alias, then the field name.
			DynamicEntity dynamicEntity = EntityManager.instance().getEntity(parentName);
			//加入关联字段名称
			if (dynamicEntity != null)
			{
				String dataProvider = dynamicEntity.getDictionary(name);
				if (dataProvider != null && dataProvider.length() > 0)
				{
					String[] dict = new String[2];
					dict[0] = parentName;			//实体名
					dict[1] = dataProvider;	//数据提供者
					// dictMap is keyed by record index, matching headers, so rows look it up with
					// headers[j].
					dictMap.put(dataIndex, dict);
				}
				DynamicEntity.Property prop = dynamicEntity.getPropertyDefinition(name);
				if (prop != null)
					label = prop.label;				 //取真实的Label
			}
			headers[i] = dataIndex;	
			if (label == null)
			{
				label = headEl.attributeValue("alias");
				if (label == null)
					label = name;
			}
			HSSFCell cell = row.createCell(colIndex);
			cell.setCellValue(new HSSFRichTextString(label));			
			colIndex++;
			dataIndex++;
		}
			
		//set cell style
		HSSFCellStyle dateTimeStyle = wb.createCellStyle();
		HSSFDataFormat dateTimeFormat = wb.createDataFormat();
		// Only these two date styles are created, and every date cell in the sheet shares them.
		dateTimeStyle.setDataFormat(dateTimeFormat.getFormat("yyyy-MM-dd HH:mm"));
		HSSFCellStyle dateStyle = wb.createCellStyle();
		HSSFDataFormat dateOnlyFormat = wb.createDataFormat();
		dateStyle.setDataFormat(dateOnlyFormat.getFormat("yyyy-MM-dd"));
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

		//填充记录
		for (int i = startNo; i < result.size(); i++)
		{
			//以存放字段值的数组形式读取
			Object[] record = (Object[]) result.get(i);
			rowIndex++;
			row = sheet.createRow(rowIndex);
			colIndex = 0;
			for (int j = 0; j < headers.length; j++)
			{
				// Skipped fields take no sheet column, so colIndex advances only for exported ones
				// and cells stay aligned with the header row.
				if (headers[j] < 0)
				{
					continue;
				}
				HSSFCell cell = row.createCell(colIndex);
				Object value = record[headers[j]];
				// A null value leaves an empty cell but still takes up its column.
				if (value == null)
				{
					colIndex++;
					continue;
				}
				String[] dict = dictMap.get(headers[j]);
				if (dict != null)
					value = getDictionaryLabel(dict[0], dict[1], value, record, fieldMap);
				if (value instanceof Date)
				{//处理日期
					String date = timeFormat.format((Date) value);
					// A date whose time part formats as "00:00" in the server's default time zone
					// gets the date-only style; any other time keeps its hours and minutes.
					if ("00:00".equals(date))
					{
						cell.setCellValue((Date)value);
						cell.setCellStyle(dateStyle);
					}
					else
					{
						cell.setCellValue((Date)value);
						cell.setCellStyle(dateTimeStyle);
					}
				}
				else
				{
					//处理币种字段
					if (currencyMap.containsKey(headers[j]))
					{
						// Currency values are parsed from their text, so a non-numeric value
						// throws NumberFormatException and ends the export.
						value = Double.valueOf(value.toString()) / 100;
					}
					// Every non-date value, numbers included, is stored as a string cell.
					cell.setCellValue(new HSSFRichTextString(value.toString()));
					cell.setCellType(HSSFCell.CELL_TYPE_STRING);
				}
				colIndex++;
			}
		}
		// The workbook is built fully in memory and written to the response once, at the end.
		wb.write(response.getOutputStream());
	}
	

	private void exportQueryCsv(List result, String headXml, HttpServletResponse response, String[] fields, int startNo) throws Exception 
	{

		SAXReader xreader = new SAXReader();
		Document doc = xreader.read(new StringReader(headXml));
		List headList = doc.selectNodes("descendant::field");
		// The header mapping repeats exportQueryExcel field for field; only the output format
		// differs.
		int headers[] = new int[headList.size()];
		Map<Integer, String[]> dictMap = new HashMap<Integer, String[]>();	//to cache all dictionaries for dictionary type fields
		Map<Integer, String> currencyMap = new HashMap<Integer, String>();  //to cache currency fields
		Map<String, Integer> fieldMap = new HashMap<String, Integer>();		//字段位置Map
		Map<String, Boolean> exportFieldMap = new HashMap<String, Boolean>();
		if ( fields != null ) 
		{
			for ( int i = 0 ; i < fields.length ; i ++ )
			{
				exportFieldMap.put(fields[i], true);
			}
	    }
		int rowIndex = 0;
		int colIndex = 0;
		int dataIndex = 0;
		//head
		StringBuilder sb = new StringBuilder();
		StringBuilder sb_csv = new StringBuilder();	//以，分隔
        PrintWriter out = response.getWriter();
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
        
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		//命名head部分
        sb_csv.setLength(0);
        for (int i = 0; i < headList.size(); i++) 
		{
			Element headEl = (Element) headList.get(i);
			Element parentEl = headEl.getParent();
			String parentName = parentEl.attributeValue("name");	//父（实体）名称
			String name = headEl.attributeValue("name");	//字段名称
			String type = headEl.attributeValue("type");
			String label = headEl.attributeValue("label");
			sb.setLength(0);
			if (parentEl.getName().equals("other"))
				sb.append("other").append("$").append(headEl.attributeValue("alias"));
			else
				sb.append(parentName).append("$").append(name);
			String fullName = sb.toString();	//组合名称
			Boolean isExport = exportFieldMap.get(fullName);
			if ("attachments".equals(type))
			{
				fieldMap.put(fullName, dataIndex);
				dataIndex++;
				headers[i] = -1;
				continue;
			}
			
			//如果是关联字段，则自动增加一个表示该关联字段关联ID的字段
			if ("relation".equals(type))
			{
				sb.setLength(0);
				sb.append(parentName).append("$").append(name).append("_id");
				fieldMap.put(sb.toString(), dataIndex);
				dataIndex++;
				sb.setLength(0);
				sb.append(parentName).append("$").append(name).append("_label");
				//以便后面处理
				fullName = sb.toString();
				fieldMap.put(sb.toString(), dataIndex);
			}
			else if ("principal".equals(type))
			{
				sb.setLength(0);
				sb.append(parentName).append("$").append(name).append("_id");
				fieldMap.put(sb.toString(), dataIndex);
				dataIndex++;
				sb.setLength(0);
				sb.append(parentName).append("$").append(name).append("_name");
				//以便后面处理
				fullName = sb.toString();
				fieldMap.put(sb.toString(), dataIndex);
			}
			else if ("long".equals(type))
			{
				//处理币种字段的类型（除100）
				if ("true".equals(headEl.attributeValue("currency")))
					currencyMap.put(dataIndex, fullName);
				fieldMap.put(fullName, dataIndex);
			}
			else
			{
				//归档字段定位
				fieldMap.put(fullName, dataIndex);
			}
		
			//未选中导出的字段不输出该列，但仍占用数据位置
			if (fields!=null && (isExport==null||isExport==false))
			{
				dataIndex++;
				headers[i] = -1;	//无需导出
				continue;
			}
			
			DynamicEntity dynamicEntity = EntityManager.instance().getEntity(parentName);
			//加入关联字段名称
			if (dynamicEntity != null)
			{
				String dataProvider = dynamicEntity.getDictionary(name);
				if (dataProvider != null && dataProvider.length() > 0)
				{
					String[] dict = new String[2];
					dict[0] = parentName;			//实体名
					dict[1] = dataProvider;	//数据提供者
					dictMap.put(dataIndex, dict);
				}
				DynamicEntity.Property prop = dynamicEntity.getPropertyDefinition(name);
				if (prop != null)
					label = prop.label;				 //取真实的Label
			}
			headers[i] = dataIndex;	
			if (label == null)
			{
				label = headEl.attributeValue("alias");
				if (label == null)
					label = name;
			}
			sb_csv.append(csvValue(label)).append(",");
			colIndex++;
			dataIndex++;
		}
		//将标题写入结果中
		if (sb_csv.lastIndexOf(",") != -1)
			sb_csv.deleteCharAt(sb_csv.lastIndexOf(","));
		// Each line ends with CRLF, and the trailing comma is cut off before it.
		sb_csv.append("\r\n"); //每条记录占一行
        out.write(sb_csv.toString());
		//填充记录
		for (int i = startNo; i < result.size(); i++)
		{
			//以存放字段值的数组形式读取
			Object[] record = (Object[]) result.get(i);
			rowIndex++;
			sb_csv.setLength(0);
			colIndex = 0;
			for (int j = 0; j < headers.length; j++)
			{
				if (headers[j] < 0)
				{
					continue;
				}
				Object value = record[headers[j]];
				if (value != null)
				{
					String[] dict = dictMap.get(headers[j]);
					if (dict != null)
						value = getDictionaryLabel(dict[0], dict[1], value, record, fieldMap);
					if (value instanceof Date)
					{//处理日期
						String date = timeFormat.format((Date) value);
						if ("00:00".equals(date))
						{
							// CSV writes dates as text, using the same "00:00" test as the
							// workbook to pick date-only or date-time.
							value = dateOnlyFormat.format((Date)value);
						}
						else
						{
							value = dateTimeFormat.format((Date)value);
						}
					}
					else
					{
						//处理币种字段
						if (currencyMap.containsKey(headers[j]))
						{
							value = Double.valueOf(value.toString()) / 100;
						}
					}
				}
				// A null value becomes a single space, so its column still appears; every other
				// value goes through csvValue.
				sb_csv.append(value == null?" ":csvValue(value.toString())).append(",");	//若为空则以空格代替
				colIndex++;
			}
			// When any column was written, the last appended character is always the separator.
			// lastIndexOf therefore finds that trailing comma even if a quoted value contains
			// commas.
			if (sb_csv.lastIndexOf(",") != -1)
				sb_csv.deleteCharAt(sb_csv.lastIndexOf(","));

			sb_csv.append("\r\n"); //每条记录占一行
			// Each line is written as soon as it is built, so only one row's text is held at a
			// time.
			out.write(sb_csv.toString());
		}
		out.flush();
	}

	/**
	 * CSV字段：含逗号、引号或换行时加引号，内部引号双写
	 */
	private static String csvValue(String value)
	{
		// Example: ab,"c" becomes "ab,""c""". A value with no comma, quote, CR or LF is returned
		// unchanged, as is null.
		if (value == null || value.indexOf(',') == -1 && value.indexOf('"') == -1 && value.indexOf('\r') == -1 && value.indexOf('\n') == -1)
			return value;
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
}
