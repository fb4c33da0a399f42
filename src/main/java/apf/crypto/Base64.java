package apf.crypto;

/**
 * Base64 解码（忽略换行等非 Base64 字符）。
 */
public class Base64
{
	public static byte[] decode(String text)
	{
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
