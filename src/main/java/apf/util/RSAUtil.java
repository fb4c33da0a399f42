/*
 * Loads a PKCS#8 RSA private key from a text file, decrypts PKCS#1-padded blocks with a key, and
 * converts bytes to and from uppercase hex.
 */
package apf.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import apf.crypto.Base64;

/**
 * RSA 私钥读取、解密，以及十六进制编码工具。
 */
public class RSAUtil
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** 读取 PKCS#8 私钥文件（Base64 文本或 PEM） */
	public static PrivateKey loadPrivateKey(String file) throws Exception
	{
		String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		// Removing the BEGIN/END marker lines leaves only Base64 text, and the MIME decoder skips
		// the line breaks.
		text = text.replaceAll("-----[A-Z ]+-----", "");
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(text)));
	}

	public static byte[] decrypt(Key key, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	public static String byte2hex(byte[] b)
	{
		return byte2hex(b, 0, b.length);
	}

	/** 大写十六进制 */
	public static String byte2hex(byte[] b, int off, int len)
	{
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++)
			sb.append(HEX[(b[i] >> 4) & 0xF]).append(HEX[b[i] & 0xF]);
		return sb.toString();
	}

	public static byte[] hex2byte(String hex)
	{
		// A string of odd length loses its last character; "FF" parses to 255, which is stored as
		// byte -1.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return b;
	}
}
