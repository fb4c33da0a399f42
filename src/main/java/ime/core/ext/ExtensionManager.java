/*
 * Keeps one eagerly created, process-wide map from name to extension; concurrent access is safe,
 * re-adding a name replaces the earlier extension, and unknown names return null.
 */
package ime.core.ext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 已加载扩展的登记表（按名称）。
 */
public class ExtensionManager
{
	private static ExtensionManager _instance = new ExtensionManager();
	private final Map<String, IExtension> extensions = new ConcurrentHashMap<String, IExtension>();

	public static ExtensionManager getInstance()
	{
		return _instance;
	}

	public void addExtension(String name, IExtension extension)
	{
		extensions.put(name, extension);
	}

	public IExtension getExtension(String name)
	{
		return extensions.get(name);
	}
}
