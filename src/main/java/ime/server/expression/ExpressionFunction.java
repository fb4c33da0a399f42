/*
 * Static functions callable from expressions, each taking its arguments as a positional list. The
 * numeric ones convert arguments through NumberUtil.toNumber, while case, dateFormat and dictLabel
 * compare, format or look up their arguments. A wrong argument count throws an exception rather
 * than returning a value.
 */
package ime.server.expression;

import ime.core.Environment;
import ime.core.entity.Dictionary;
import ime.core.utils.NumberUtil;
import ime.core.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 表达式函数集合类
 */
public class ExpressionFunction
{
	public static Date now(List param){
		return new Date();
	}
	
	public static double toFixed(List param) throws Exception{
		Double num = NumberUtil.toNumber(param.get(0));
		// One argument rounds to 2 places, and a second sets the places, so toFixed(3.14159, 3)
		// asks NumberUtil for 3.
		if(param.size() == 1)
			return NumberUtil.toFixed(num,2);
		else if(param.size() == 2)
			return NumberUtil.toFixed(num,NumberUtil.toNumber(param.get(1)).intValue());
		else
			throw new Exception("toFix()函数参数个数不符");
	}

	public static Object eval(String script) throws Exception{
		// Parses the text as a JSON object; text that is not a JSON object throws.
		return new JSONObject(script);
	}
	
	public static double max(List param) throws Exception{
		if(param.size() == 0)
			throw new Exception("max()函数至少需要一个参数");

		// Starts from the first argument, so max(4, 9, 2) holds 4, replaces it with 9, keeps 9
		// against 2, and returns 9.
		double result = NumberUtil.toNumber(param.get(0));
		for(int i=1;i < param.size(); i++){
			double num = NumberUtil.toNumber(param.get(i));
			if(result < num){
				result = num;
			}
		}
		return result;
	}
	
	public static double min(List param) throws Exception{
		if(param.size() == 0)
			throw new Exception("min()函数至少需要一个参数");

		double result = NumberUtil.toNumber(param.get(0));
		for(int i=1;i < param.size(); i++){
			double num = NumberUtil.toNumber(param.get(i));
			if(result > num){
				result = num;
			}
		}
		return result;
	}
	
	public static Object doCase(List param) throws Exception{
		if(param.size() < 2)
			throw new Exception("case()函数参数个数不符");

		Object checkValue = param.get(0);
		int i = 1;
		// Arguments after the first are key/value pairs compared by their toString text, so
		// case(2, 1, "a", 2, "b", "z") matches key 2 and returns "b".
		for(; (i + 1) < param.size(); i+=2){
			if(i == (param.size() - 1)){
				return param.get(i);
			}else{
				if(param.get(i) != null && checkValue != null && param.get(i).toString().equals(checkValue.toString())){
					return param.get(i + 1);
				}
			}
		}
		// An odd trailing argument is the default: with no match, the loop leaves i on it and it
		// is returned. Without a default the result is null.
		if(i < param.size())
			return param.get(i);
		return null;
	}
	
	public static String upcase(List param){
		if(param.size() == 0)
			return "";
		return ((String)param.get(0)).toUpperCase();
	}
	
	public static String upcaseRMB(List param) throws Exception{
		if(param.size() == 0)
			return "零元整";
		return StringUtil.upcaseRMB(NumberUtil.toNumber(param.get(0)));
	}
	
	public static String toEnglish(List param) throws Exception{
		if(param.size() == 0)
			return "";
		
		double num = NumberUtil.toNumber(param.get(0));
		// A second argument whose text is "true", in any letter case, upper-cases the words.
		if(param.size() >= 2 && Boolean.valueOf(param.get(1).toString()) == true)
			return NumberUtil.toEnglish(num,true).toUpperCase();
		else
			return NumberUtil.toEnglish(num,true);
	}
	
	public static String dateFormat(List param) throws Exception{
		if(param.size() < 2)
			throw new Exception("dateFormat()函数参数个数不符");

		if(param.get(0) == null)
			return "";
		
		String formatString = (String)param.get(1);
		if(formatString != null){
			// Maps uppercase tokens onto SimpleDateFormat letters, so "YYYY-MM-DD HH:MI" becomes
			// "yyyy-MM-dd HH:mm"; MM and HH pass through unchanged.
			formatString = formatString.replace("MI", "mm");
			formatString = formatString.replace("YYYY", "yyyy");
			formatString = formatString.replace("DD", "dd");
		}
		
		if(param.get(0) instanceof java.util.Date){
			Date dt = (Date)param.get(0);
			SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
			if(param.size() >= 3 && Boolean.valueOf(param.get(2).toString()) == true)
				return dateFormat.format(dt).toUpperCase();
			else
				return dateFormat.format(dt);
		}else if(param.get(0) instanceof java.lang.String){
			// A value that is already a string is returned as it is, and the pattern is ignored.
			return (String)param.get(0);
		}else{
			return "";
		}
	}
	
	public static String dictLabel(List param) throws Exception{
		if(param.size() < 2)
			throw new Exception("dictLabel()函数参数个数不符");

		// Looks up the entry by the type in the first argument and the code in the second; a null
		// code skips the lookup.
		Dictionary dictItem = param.get(1) == null ? null : Environment.instance().getDictionary(param.get(0).toString(), param.get(1).toString(), 1L);
		if(dictItem != null)
			return dictItem.getLabel();
		else
			return param.get(1) == null ? "" : param.get(1).toString();
	}
}
