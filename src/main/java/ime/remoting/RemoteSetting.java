/*
 * Loads remoting.properties from the classpath root as UTF-8 and copies enabled and message into
 * TransactionRemoter. If the file is missing, the defaults are kept.
 */
package ime.remoting;

import ime.dwr.TransactionRemoter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 远程调用设置：从类路径的 remoting.properties（UTF-8）读取 enabled、message，交给 TransactionRemoter
 */
public class RemoteSetting
{
	public static void initialize() throws Exception
	{
		InputStream in = RemoteSetting.class.getResourceAsStream("/remoting.properties");
		if (in == null)
			return;
		Properties props = new Properties();
		try
		{
			props.load(new InputStreamReader(in, "UTF-8"));
		}
		finally
		{
			in.close();
		}
		// Only "true", ignoring case and surrounding spaces, enables remoting; "yes" or "1"
		// disables it.
		TransactionRemoter.enabled = Boolean.parseBoolean(props.getProperty("enabled", "true").trim());
		TransactionRemoter.message = props.getProperty("message", TransactionRemoter.message);
	}
}
