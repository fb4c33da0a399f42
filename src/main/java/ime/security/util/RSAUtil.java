/*
 * Signs and verifies UTF-8 text with SHA1withRSA, using keys decoded from Base64 X.509 or PKCS#8
 * form. Signatures travel as hex text through the hex helpers of apf.util.RSAUtil. sign uses the
 * private key and verify uses the public key, so an instance needs only the key for the operation
 * it performs.
 */
package ime.security.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import apf.crypto.Base64;

/**
 * SHA1withRSA 签名与验证；签名以大写十六进制文本表示。
 */
public class RSAUtil
{
	private PublicKey publicKey;
	private PrivateKey privateKey;

	public RSAUtil(PublicKey publicKey, PrivateKey privateKey)
	{
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	/** X.509 公钥（Base64） */
	public static PublicKey getPublicKey(String base64) throws Exception
	{
		// The Base64 text must hold a DER X.509 SubjectPublicKeyInfo.
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64)));
	}

	/** PKCS#8 私钥（Base64） */
	public static PrivateKey getPrivateKey(String base64) throws Exception
	{
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(base64)));
	}

	public void setPrivateKey(PrivateKey privateKey)
	{
		this.privateKey = privateKey;
	}

	public String sign(String text) throws Exception
	{
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(privateKey);
		signature.update(text.getBytes(StandardCharsets.UTF_8));
		return byte2hex(signature.sign());
	}

	public boolean verify(String text, String sign) throws Exception
	{
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(publicKey);
		signature.update(text.getBytes(StandardCharsets.UTF_8));
		// The hex signature is turned back into bytes before checking; a signature from sign on
		// the same text verifies true.
		return signature.verify(apf.util.RSAUtil.hex2byte(sign));
	}

	public static String byte2hex(byte[] b)
	{
		return apf.util.RSAUtil.byte2hex(b);
	}
}
