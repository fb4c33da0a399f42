/*
 * Treats null, empty and whitespace-only text alike: "  \t" counts as null.
 */
package ime.server.util;

/**
 * 字符串工具。
 */
public class StringUtil
{
	/** null 或空白 */
	public static boolean isNull(String text)
	{
		return text == null || text.trim().length() == 0;
	}
}
