/*
 * Decrypts XXTEA data as little-endian 32-bit words: bytes and key are packed into ints, the
 * rounds run in reverse, and the last word is checked as the plaintext length before that many
 * bytes are unpacked.
 */
package apf.crypto;

/**
 * XXTEA（corrected block TEA）解密，小端字序，密钥补零或截断为 16 字节。
 * 数据格式与常见的 Java 实现（xxtea-java 的 encrypt）相同：加密前在末尾追加一个字保存明文长度。
 */
public class XXTEA
{
	private static final int DELTA = 0x9E3779B9;

	public static byte[] decrypt(byte[] data, byte[] key)
	{
		if (data.length == 0)
			return data;
		byte[] k = new byte[16];
		// Shorter keys are followed by zero bytes, and bytes past the 16th are dropped.
		System.arraycopy(key, 0, k, 0, Math.min(key.length, 16));
		int[] v = decrypt(toIntArray(data), toIntArray(k));
		int n = (v.length - 1) << 2;
		int m = v[v.length - 1];
		// With 8 input bytes, v holds 2 words and n is 4, so only lengths 1 to 4 pass.
		if (m < n - 3 || m > n)
			throw new IllegalArgumentException("XXTEA 解密失败：数据或密钥无效。");
		byte[] result = new byte[m];
		for (int i = 0; i < m; i++)
			result[i] = (byte)(v[i >>> 2] >>> ((i & 3) << 3));
		return result;
	}

	private static int[] decrypt(int[] v, int[] k)
	{
		int n = v.length - 1;
		if (n < 1)
			return v;
		int p, z, e, y = v[0];
		// One data word plus the length word gives n = 1, so q = 6 + 52/2 = 32 rounds.
		int q = 6 + 52 / (n + 1);
		int sum = q * DELTA;
		while (sum != 0)
		{
			e = sum >>> 2 & 3;
			for (p = n; p > 0; p--)
			{
				z = v[p - 1];
				y = v[p] -= mx(sum, y, z, p, e, k);
			}
			z = v[n];
			y = v[0] -= mx(sum, y, z, 0, e, k);
			sum -= DELTA;
		}
		return v;
	}

	private static int mx(int sum, int y, int z, int p, int e, int[] k)
	{
		return (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
	}

	private static int[] toIntArray(byte[] data)
	{
		int[] result = new int[(data.length + 3) >>> 2];
		for (int i = 0; i < data.length; i++)
			result[i >>> 2] |= (0xff & data[i]) << ((i & 3) << 3);
		return result;
	}
}
