package ime.server.expression;

import static org.junit.Assert.*;

import ime.core.entity.Dictionary;
import ime.core.entity.Group;
import ime.core.services.DictionaryService;
import ime.core.services.GroupService;
import ime.security.LoginSession;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class ExpressionParserTest
{
	/** 变量取自 vars，函数 twice(x) 由取值器计算 */
	static Object calc(String expression, Map<String, Object> vars) throws Exception
	{
		return new ExpressionParser(new IExpressionValueProvider()
		{
			public ExpressionResult getVariableValue(String name, ExpressionParser parser)
			{
				// An unknown name gives InvalideResult, but a key mapped to null is a defined
				// variable whose value is null.
				return vars.containsKey(name) ? new ExpressionResult(ExpressionResult.CALCULATED, vars.get(name), "") : ExpressionResult.InvalideResult;
			}

			public ExpressionResult getFunctionValue(String name, List param, ExpressionParser parser)
			{
				// Answers twice(x) with the first argument doubled, as a double.
				return new ExpressionResult(ExpressionResult.CALCULATED, 2 * ((Number) param.get(0)).doubleValue(), "");
			}
		}).calculate(expression).getValue();
	}

	static Object calc(String expression) throws Exception
	{
		return calc(expression, new HashMap<String, Object>());
	}

	@Test
	public void operatorsPrecedenceAndSyntaxErrors() throws Exception
	{
		// assertEquals compares boxed objects, so whole results must come back as Integer and
		// fractional ones as Double. twice(qty + 1) returns 8.0 here and is expected as Integer 8.
		assertEquals(7, calc("1 + 2 * 3"));
		assertEquals(9, calc("(1 + 2) * 3"));
		assertEquals(2.5, calc("10 / 4"));
		assertEquals(3, calc("-2 + 5"));
		assertEquals(-6, calc("3 * (-2)"));
		assertEquals(1, calc("8 - 4 - 3"));
		assertEquals(true, calc("1 < 2 && 2 >= 2"));
		assertEquals(true, calc("1 > 2 || !false"));
		// Numbers negate by truth: 0 is false and any other number is true.
		assertEquals(true, calc("!0"));
		assertEquals(false, calc("!5"));
		assertEquals(false, calc("3 != 3"));
		assertEquals(true, calc("'ab' == \"ab\""));
		assertEquals("abcd", calc("'ab' + 'cd'"));
		// Each bad input must throw exactly java.lang.Exception, not a subclass. Division by zero
		// counts as an error, and so does a comma outside a call.
		for (String bad : new String[] { "(1 + 2", "1 +", "'abc", "1, 2", "max(1 2)", "2 / 0", "a b" })
		{
			try
			{
				calc(bad);
				fail(bad);
			}
			catch (Exception e)
			{
				assertEquals(bad, Exception.class, e.getClass());
			}
		}
	}

	@Test
	public void functionsVariablesAndLogin() throws Exception
	{
		Group type = new Group();
		type.setName("exprType");
		// dictLabel looks values up by the path "type.entry", so this builds exprType/level, with
		// the single value H, under group 7.
		type = new GroupService().createGroup(7, type);
		Group entry = new Group();
		entry.setName("level");
		entry = new GroupService().createGroup(type.getId(), entry);
		Dictionary dict = new Dictionary();
		dict.setLabel("高级");
		dict.setStringValue("H");
		new DictionaryService().createDictionaryValue(entry.getId(), dict);

		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("qty", 3);
		vars.put("order", new JSONObject("{\"total\": 12.5}"));
		vars.put("day", new Date(0));
		vars.put("cur", "US$");
		assertEquals(37.5, calc("qty * order.total", vars));
		assertEquals(8, calc("twice(qty + 1)", vars));
		assertEquals(5, calc("max(1, 5, 3)"));
		assertEquals(-2, calc("min(4, -2)"));
		assertEquals(3.14, calc("toFixed(3.14159, 2)"));
		assertEquals("b", calc("case(2, 1, 'a', 2, 'b', 'z')"));
		assertEquals("z", calc("case(9, 1, 'a', 'z')"));
		assertEquals("AB", calc("upcase('ab')"));
		assertEquals("壹佰贰拾叁元肆角伍分", calc("upcaseRMB(123.45)"));
		// Through the parser, toEnglish returns upper case, unlike NumberUtil.toEnglish.
		assertEquals("TWELVE DOLLARS", calc("toEnglish(12, true)"));
		assertEquals("1970", calc("dateFormat(day, 'YYYY')", vars));
		assertEquals("高级", calc("dictLabel('exprType.level', 'H')"));
		// An unknown value returns itself, and a null value returns "".
		assertEquals("M", calc("dictLabel('exprType.level', 'M')"));
		// eval replaces each ${...} with the value of its expression, escaped for JSON, so a value
		// holding a quote still parses.
		assertEquals("4", ((JSONObject) calc("eval('{\"n\": \"${qty + 1}\"}')", vars)).getString("n"));
		assertEquals("US$", ((JSONObject) calc("eval('{\"price\": \"${cur}\"}')", vars)).getString("price"));
		vars.put("size", "5\" 屏");
		assertEquals("5\" 屏", ((JSONObject) calc("eval('{\"s\": \"${size}\"}')", vars)).getString("s"));
		vars.put("none", null);
		assertEquals(true, calc("none != 'a'", vars));
		assertEquals("", calc("dictLabel('exprType.level', none)", vars));

		// user and loginInfo need a login bound to the thread.
		new LoginSession().login("admin", "admin123", "root");
		try
		{
			assertEquals("系统管理员", calc("user.name"));
			assertEquals(1L, calc("loginInfo.principalId"));
		}
		finally
		{
			new LoginSession(); // 解除本线程的登录
		}
	}
}
