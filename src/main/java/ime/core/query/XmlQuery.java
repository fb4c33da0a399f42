/*
 * Builds a native SQL statement and a result header from a query definition element, all inside
 * the constructor. Each entity adds a FROM item and a select column per field. Relation and
 * principal fields add a LEFT JOIN plus a display column, and other fields add expression columns.
 * Condition elements, extra equality conditions and order elements fill WHERE and ORDER BY. Values
 * are gathered into parameters in the same order as their ? placeholders, so createQuery can bind
 * them by position. Identifier quoting follows the static database setting at the moment the
 * instance is built.
 */
package ime.core.query;

import ime.core.dynamic.DynamicEntity;
import ime.core.dynamic.EntityManager;
import ime.server.expression.ExpressionParser;
import ime.server.expression.ExpressionResult;
import ime.server.expression.IExpressionValueProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * XML定义的查询：把 &lt;xmlQuery&gt; 翻译成 SQL（条件中的 ${...} 值以参数绑定），并给出查询结果的表头。
 * 条件、排序和 other 字段的 expression 都是 SQL，其中的 别名.字段 翻译为带引号的 "别名"."字段"。
 */
public class XmlQuery
{
	private static Logger logger = Logger.getLogger(XmlQuery.class);
	/**
	 * Matches ${...} with no closing brace inside; group 1 is the expression text given to the
	 * expression parser.
	 */
	private static final Pattern EXP = Pattern.compile("\\$\\{([^}]*)\\}");
	/**
	 * The lookbehind rejects a match preceded by a word character, dot or quote, so already quoted
	 * names and later parts of a dotted chain are left alone; with UNICODE_CHARACTER_CLASS, \w
	 * also matches Chinese names.
	 */
	private static final Pattern REF = Pattern.compile("(?<![\\w.\"`])(\\w+)\\.(\\w+)", Pattern.UNICODE_CHARACTER_CLASS);
	/**
	 * Static and shared by every instance; a name here is consulted only when params has no
	 * non-empty value for it.
	 */
	private static Map<String, Object> scriptObjects = new HashMap<String, Object>();
	/**
	 * Read by quote each time it runs; any value other than MySQL gives double quotes.
	 */
	private static String currentDatabase = "H2";

	private String uid;
	private Map<String, String> params;
	/**
	 * translate accepts the alias values as qualifiers, while extra condition keys look up the
	 * entity name.
	 */
	private Map<String, String> aliases = new HashMap<String, String>();	//实体名 -> 别名
	/**
	 * Field order in the head matches select column order, which is how result rows line up with
	 * head fields.
	 */
	private Element head = DocumentHelper.createElement("head");
	private StringBuilder select = new StringBuilder();
	private StringBuilder from = new StringBuilder();
	private StringBuilder where = new StringBuilder();
	private StringBuilder order = new StringBuilder();
	private List<Object> parameters = new ArrayList<Object>();
	private int columns;	//已加入的查询列数
	/**
	 * Reset before each ${} evaluation and set by valueProvider, so it reflects only the current
	 * expression.
	 */
	private boolean missing;	//当前条件引用了没有值的参数

	/**
	 * 添加查询条件表达式中可调用的脚本对象，如 ${util.getUserDepartment('总部')}
	 */
	public static void addScriptObject(String name, Object obj)
	{
		scriptObjects.put(name, obj);
		logger.info("已注册查询脚本对象：" + name);
	}

	/**
	 * 设置当前数据库（MySQL 用 ` 引用标识符，其余用 "）
	 */
	public static void setCurrentDatabase(String database)
	{
		currentDatabase = database;
	}

	public static XmlQuery newInstance(String uid, Element queryEl, List<Map<String, String>> addCondition, Map<String, String> params) throws Exception
	{
		return new XmlQuery(uid, queryEl, addCondition, params);
	}

	private XmlQuery(String uid, Element queryEl, List<Map<String, String>> addCondition, Map<String, String> params) throws Exception
	{
		this.uid = uid;
		this.params = params != null ? params : new HashMap<String, String>();
		// Counts lookup joins across all entities, so join aliases j0, j1, ... stay distinct in
		// one statement.
		int join = 0;
		for (Element entityEl : queryEl.elements("entity"))
		{
			String name = entityEl.attributeValue("name");
			// Without an alias attribute, the entity name itself is used as the alias.
			String alias = entityEl.attributeValue("alias", name);
			// Throws for an unknown entity before anything is added for it.
			DynamicEntity entity = entity(name);
			aliases.put(name, alias);
			separate(from, ", ").append(quote(name)).append(' ').append(quote(alias));
			Element headEntity = head.addElement("entity").addAttribute("name", name);
			for (Element fieldEl : entityEl.elements("field"))
			{
				String field = fieldEl.attributeValue("name");
				DynamicEntity.Property prop = entity.getPropertyDefinition(field);
				// A type attribute in the definition takes precedence over the property's own
				// type.
				String type = fieldEl.attributeValue("type", prop == null ? null : prop.type);
				Element headField = headEntity.addElement("field").addAttribute("name", field).addAttribute("type", type)
						.addAttribute("label", fieldEl.attributeValue("label", prop == null ? null : prop.label));
				if (prop != null && prop.currency)
					headField.addAttribute("currency", "true");
				String column = quote(alias) + "." + quote(field);
				// Selected as "alias"."field", for example "o"."status" AS "f0".
				addColumn(column);
				if ("relation".equals(type) || "principal".equals(type))
				{
					//关联字段多取一列：关联实体第一个属性的值 / 用户名
					String joinAlias = quote("j" + join++);
					if ("principal".equals(type))
					{
						// Principal values are matched on ime_principal.id, and the user name is
						// the extra column.
						from.append(" LEFT JOIN ime_principal ").append(joinAlias).append(" ON ").append(joinAlias).append(".id = ").append(column);
						addColumn(joinAlias + ".name");
					}
					else
					{
						// The related entity must exist; its first property becomes the display
						// column, joined on its "id".
						DynamicEntity related = entity(prop.relation);
						from.append(" LEFT JOIN ").append(quote(prop.relation)).append(' ').append(joinAlias).append(" ON ")
								.append(joinAlias).append('.').append(quote("id")).append(" = ").append(column);
						addColumn(joinAlias + "." + quote(related.getProperties().get(0).name));
					}
				}
			}
		}
		Element otherEl = queryEl.element("other");
		if (otherEl != null)
		{
			Element headOther = head.addElement("other");
			for (Element fieldEl : otherEl.elements("field"))
			{
				headOther.addElement("field").addAttribute("alias", fieldEl.attributeValue("alias")).addAttribute("label", fieldEl.attributeValue("label"));
				// Other expressions are translated and wrapped in parentheses but not scanned for
				// ${}, so they add no parameters.
				addColumn("(" + translate(fieldEl.attributeValue("expression")) + ")");
			}
		}
		for (Element conditionEl : queryEl.elements("condition"))
			addCondition(conditionEl.getTextTrim());
		if (addCondition != null)
		{
			for (Map<String, String> map : addCondition)
			{
				for (Map.Entry<String, String> entry : map.entrySet())
				{
					// A key such as Order$status gives entity Order and field status; with no '$',
					// Math.max keeps the prefix empty instead of failing on index -1.
					int i = entry.getKey().indexOf('$');
					String alias = aliases.get(entry.getKey().substring(0, Math.max(i, 0)));
					if (alias == null)
						throw new Exception("查询" + uid + "中没有该字段：" + entry.getKey());
					// Each extra condition is an equality whose value is bound as the given
					// string.
					separate(where, " AND ").append(quote(alias)).append('.').append(quote(entry.getKey().substring(i + 1))).append(" = ?");
					parameters.add(entry.getValue());
				}
			}
		}
		for (Element orderEl : queryEl.elements("order"))
			separate(order, ", ").append(translate(orderEl.getTextTrim()));
	}

	/**
	 * 表头XML：&lt;head&gt;&lt;entity name&gt;&lt;field name type label [currency]/&gt;&lt;/entity&gt;&lt;other&gt;&lt;field alias label/&gt;&lt;/other&gt;&lt;/head&gt;
	 */
	public String getHeadXml()
	{
		return head.asXML();
	}

	/**
	 * 表头JSON：每个字段一个对象，entity 为实体名（other 字段为 "other"），其余同表头XML的属性
	 */
	public String getHeadJson()
	{
		JSONArray array = new JSONArray();
		for (Element group : head.elements())
		{
			for (Element field : group.elements())
			{
				JSONObject obj = new JSONObject();
				obj.put("entity", "other".equals(group.getName()) ? "other" : group.attributeValue("name"));
				for (Attribute attr : field.attributes())
					obj.put(attr.getName(), attr.getValue());
				array.put(obj);
			}
		}
		return array.toString();
	}

	/**
	 * 建立本查询（count 为真时为记录数查询）的 SQL 查询并绑定参数
	 */
	public Query createQuery(javax.persistence.EntityManager em, boolean count)
	{
		// For a count, the select list and ORDER BY are dropped, giving SELECT COUNT(*) FROM ...
		// WHERE ....
		StringBuilder sql = new StringBuilder("SELECT ").append(count ? "COUNT(*)" : select).append(" FROM ").append(from);
		if (where.length() > 0)
			sql.append(" WHERE ").append(where);
		if (!count && order.length() > 0)
			sql.append(" ORDER BY ").append(order);
		logger.debug(sql);
		Query query = em.createNativeQuery(sql.toString());
		// JPA positional parameters start at 1, and parameters is in the same order as the ? marks
		// in WHERE.
		for (int i = 0; i < parameters.size(); i++)
			query.setParameter(i + 1, parameters.get(i));
		return query;
	}

	/**
	 * 加入一个条件：${...} 换成参数；引用了无值参数的条件不加入，其余无值（null）的表达式按 SQL NULL 处理
	 */
	private void addCondition(String text) throws Exception
	{
		// The condition is built in local buffers, so a skipped condition leaves where and
		// parameters untouched.
		StringBuilder sql = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		Matcher m = EXP.matcher(text);
		int last = 0;
		while (m.find())
		{
			sql.append(translate(text.substring(last, m.start())));
			missing = false;
			ExpressionResult result = new ExpressionParser(valueProvider).calculate(m.group(1));
			// For example, "o.dept = ${dept}" with dept empty or absent drops the whole condition.
			if (missing)
				return;
			// A result that is not CALCULATED, or a null value, is written as the literal NULL,
			// with no placeholder.
			Object value = result == null || result.getState() != ExpressionResult.CALCULATED ? null : result.getValue();
			if (value == null)
				sql.append("NULL");
			else
			{
				sql.append('?');
				values.add(value);
			}
			last = m.end();
		}
		// The text after the last ${} is translated too; a condition without any ${} is only
		// translated.
		sql.append(translate(text.substring(last)));
		separate(where, " AND ").append('(').append(sql).append(')');
		// Values are appended after the condition joins where, so placeholder order is preserved.
		parameters.addAll(values);
	}

	/** 加入一个查询列，以序号为列名（关联的名称列等可能与字段同名） */
	private void addColumn(String sql)
	{
		// Columns are named "f0", "f1", ... in the order added, so a related name column cannot
		// clash with a field name.
		separate(select, ", ").append(sql).append(" AS ").append(quote("f" + columns++));
	}

	/** 别名.字段 → "别名"."字段" */
	private String translate(String text)
	{
		// Matcher.appendReplacement takes a StringBuffer here; quoteReplacement keeps $ and \ in
		// the quoted text literal.
		Matcher m = REF.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			// Only known aliases are rewritten: o.name becomes "o"."name", while 1.5 is matched
			// but left as is because 1 is not an alias.
			String ref = aliases.containsValue(m.group(1)) ? quote(m.group(1)) + "." + quote(m.group(2)) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(ref));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private DynamicEntity entity(String name) throws Exception
	{
		DynamicEntity entity = EntityManager.instance().getEntity(name);
		if (entity == null)
			throw new Exception("查询" + uid + "中的实体不存在：" + name);
		return entity;
	}

	private static String quote(String name)
	{
		String q = "MySQL".equals(currentDatabase) ? "`" : "\"";
		// The quote character inside a name is doubled, so my"x becomes "my""x" and MySQL names
		// use backticks the same way.
		return q + name.replace(q, q + q) + q;
	}

	private static StringBuilder separate(StringBuilder sb, String separator)
	{
		// Adds the separator only once something is already present, so the first item has no
		// leading separator.
		return sb.length() > 0 ? sb.append(separator) : sb;
	}

	/** 表达式取值：查询参数（空串视为无值），其次脚本对象 */
	private IExpressionValueProvider valueProvider = new IExpressionValueProvider()
	{
		public ExpressionResult getVariableValue(String name, ExpressionParser parser)
		{
			// params takes precedence; an empty string counts as no value, so the script object of
			// the same name is used instead.
			Object value = params.get(name);
			if ("".equals(value))
				value = null;
			if (value == null && scriptObjects.containsKey(name))
				value = new ScriptObject(scriptObjects.get(name));
			if (value == null)
			{
				// Flags the current condition for omission through the outer instance's missing
				// field.
				missing = true;
				return ExpressionResult.InvalideResult;
			}
			return new ExpressionResult(ExpressionResult.CALCULATED, value, "");
		}

		public ExpressionResult getFunctionValue(String name, List param, ExpressionParser parser)
		{
			// A bare function call does not set missing, so the condition is kept.
			return ExpressionResult.InvalideResult;
		}
	};

	/** 脚本对象：表达式中按方法名和参数个数调用其公共方法 */
	private static class ScriptObject implements IExpressionValueProvider
	{
		private Object target;

		ScriptObject(Object target)
		{
			this.target = target;
		}

		public ExpressionResult getVariableValue(String name, ExpressionParser parser)
		{
			return ExpressionResult.InvalideResult;
		}

		public ExpressionResult getFunctionValue(String name, List param, ExpressionParser parser)
		{
			// The first public method with a matching name and argument count is invoked, with the
			// parser's arguments passed unconverted; a failure is logged and gives an invalid
			// result.
			for (Method method : target.getClass().getMethods())
			{
				if (method.getName().equals(name) && method.getParameterCount() == param.size())
				{
					try
					{
						return new ExpressionResult(ExpressionResult.CALCULATED, method.invoke(target, param.toArray()), "");
					}
					catch (Exception e)
					{
						logger.error(e.getMessage(), e);
						return ExpressionResult.InvalideResult;
					}
				}
			}
			return ExpressionResult.InvalideResult;
		}
	}
}
