package apf.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void xxteaDecryptsAKnownVector() throws Exception
	{
		// encrypted by the reference implementation (npm xxtea-node 1.1.5, encrypt of its README's example)
		byte[] data = Base64.decode("QncB1C0rHQoZ1eRiPM4dsZtRi9pNrp7sqvX76cFXvrrIHXL6");
		assertEquals("Hello World! 你好，中国！", new String(XXTEA.decrypt(data, "1234567890".getBytes("UTF-8")), "UTF-8"));
		assertThrows(IllegalArgumentException.class, () -> XXTEA.decrypt(data, "1234567891".getBytes("UTF-8")));
	}

	@Test
	public void rsaDecryptsSignsAndVerifies() throws Exception
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair kp = gen.generateKeyPair();
		java.util.Base64.Encoder b64 = java.util.Base64.getMimeEncoder();
		File pem = tmp.newFile("token.key");
		Files.write(pem.toPath(), ("-----BEGIN PRIVATE KEY-----\n" + b64.encodeToString(kp.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, kp.getPublic());
		byte[] token = cipher.doFinal("publish_uid=7;app_md5=AB".getBytes("UTF-8"));
		assertEquals("publish_uid=7;app_md5=AB",
				new String(apf.util.RSAUtil.decrypt(apf.util.RSAUtil.loadPrivateKey(pem.getPath()), token), "UTF-8"));

		ime.security.util.RSAUtil signer = new ime.security.util.RSAUtil(null, null);
		signer.setPrivateKey(ime.security.util.RSAUtil.getPrivateKey(b64.encodeToString(kp.getPrivate().getEncoded())));
		ime.security.util.RSAUtil verifier = new ime.security.util.RSAUtil(
				ime.security.util.RSAUtil.getPublicKey(b64.encodeToString(kp.getPublic().getEncoded())), null);
		String sign = signer.sign("sysid=1&数据");
		assertTrue(verifier.verify("sysid=1&数据", sign));
		assertFalse(verifier.verify("sysid=2&数据", sign));
	}
}
