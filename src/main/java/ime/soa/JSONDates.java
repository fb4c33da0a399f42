/*
 * Serializes a JSONObject after rebuilding its objects and arrays at every depth with each Date
 * replaced by text from the given format. The input tree is left unchanged.
 */
package ime.soa;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按指定格式输出 JSON：复制整棵树，把其中每个 java.util.Date（含数组、嵌套对象内）格式化为文本。
 */
public class JSONDates {
	public static String toString(JSONObject json, SimpleDateFormat format) {
		return copy(json, format).toString();
	}

	private static Object copy(Object value, SimpleDateFormat format) {
		if (value instanceof Date) {
			return format.format((Date) value);
		} else if (value instanceof JSONObject) {
			JSONObject src = (JSONObject) value, ret = new JSONObject();
			for (String key : src.keySet()) ret.put(key, copy(src.opt(key), format));
			return ret;
		} else if (value instanceof JSONArray) {
			JSONArray src = (JSONArray) value, ret = new JSONArray();
			for (int i = 0; i < src.length(); i++) ret.put(copy(src.opt(i), format));
			return ret;
		}
		// Other leaves are returned as they are, unchanged; only containers are rebuilt.
		return value;
	}
}
