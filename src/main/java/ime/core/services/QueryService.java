/*
 * Runs XML-defined queries and raw SQL through the current session's EntityManager. For a uid, the
 * definition file is parsed and passed to XmlQuery, which builds the SQL and header, and the
 * native query is paged by rows. The three query methods each close the session context in
 * finally, even when building or running the query fails.
 */
package ime.core.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.query.XmlQuery;

import java.io.File;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 查询服务：执行工作台中以XML定义的查询（uid 即查询文件的 uid）
 */
public class QueryService
{
	/**
	 * 执行查询。第0行为表头（params["$head_type$"]为"json"时为JSON，否则为XML；startNo为0或
	 * params["$always_insert_head$"]为"true"时插入），其后每行一个按表头顺序的 Object[]；size 为 -1 时取全部
	 */
	public static List executeQuery(String uid, List<Map<String, String>> addCondition, Map<String, String> params, int startNo, int size) throws Exception
	{
		// Defaulted so the header flag lookups below work without params.
		if (params == null)
			params = new HashMap<String, String>();
		SessionContext ctx = null;
		try
		{
			ctx = EntityManagerUtil.currentContext();
			XmlQuery xmlQuery = XmlQuery.newInstance(uid, getDefinitionXml(uid), addCondition, params);
			List result = new ArrayList();
			// For example, startNo 20 gets no header unless forced; with a header the list holds
			// at most size + 1 entries.
			if (startNo == 0 || "true".equals(params.get("$always_insert_head$")))
				result.add("json".equals(params.get("$head_type$")) ? xmlQuery.getHeadJson() : xmlQuery.getHeadXml());
			return rows(xmlQuery.createQuery(ctx.getEntityManager(), false), startNo, size, result);
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * 查询的记录总数
	 */
	public static long getResultCount(String uid, List<Map<String, String>> addCondition, Map<String, String> params) throws Exception
	{
		SessionContext ctx = null;
		try
		{
			ctx = EntityManagerUtil.currentContext();
			XmlQuery xmlQuery = XmlQuery.newInstance(uid, getDefinitionXml(uid), addCondition, params);
			// The count query skips paging and ORDER BY; the number type depends on the driver, so
			// it is read through Number.
			return ((Number) xmlQuery.createQuery(ctx.getEntityManager(), true).getSingleResult()).longValue();
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * 查询定义文件的根元素
	 */
	public static Element getDefinitionXml(String uid) throws Exception
	{
		return new SAXReader().read(new File(WorkshopService.getQueryFile(uid))).getRootElement();
	}

	/**
	 * 直接执行SQL查询，返回各行（不含表头）
	 */
	public static List executeSQLQuery(String entities, String sql, int startNo, int size) throws Exception
	{
		SessionContext ctx = null;
		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			return rows(em.createNativeQuery(sql), startNo, size, new ArrayList());
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/** 取一页记录加到 result：每行为 Object[]，日期统一为 Timestamp，大文本转为字符串 */
	private static List rows(Query query, int startNo, int size, List result) throws Exception
	{
		// startNo is a zero-based offset; a negative size leaves the number of rows unlimited.
		query.setFirstResult(startNo);
		if (size >= 0)
			query.setMaxResults(size);
		for (Object row : query.getResultList())
		{
			// Single-column queries return bare values, which are wrapped so each row is an
			// Object[].
			Object[] values = row instanceof Object[] ? (Object[]) row : new Object[] { row };
			for (int i = 0; i < values.length; i++)
			{
				if (values[i] instanceof Clob)
					values[i] = ((Clob) values[i]).getSubString(1, (int) ((Clob) values[i]).length());
				else if (values[i] instanceof Date && !(values[i] instanceof Timestamp))
					values[i] = new Timestamp(((Date) values[i]).getTime());
			}
			result.add(values);
		}
		return result;
	}
}
