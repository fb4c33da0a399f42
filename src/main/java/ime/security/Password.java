/*
 * Hashes the text's UTF-8 bytes with the named MessageDigest algorithm and returns uppercase hex,
 * for example 32 characters for MD5's 16 bytes.
 */
package ime.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * 密码摘要工具：按指定算法（如MD5）求摘要，返回大写十六进制串。
 */
public class Password
{
	public static String encode(String text, String algorithm) throws NoSuchAlgorithmException
	{
		byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().withUpperCase().formatHex(digest);
	}
}
