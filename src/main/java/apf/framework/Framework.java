/*
 * Resolves the web application's root directory once per JVM and derives the resource path and the
 * application name from it. The first call to instance() fixes the root, so the system property
 * must be set before then.
 */
package apf.framework;

import java.io.File;

/**
 * 应用框架：定位 Web 应用根目录。
 * 根目录取系统属性 apf.application.path，否则为类目录（.../WEB-INF/classes/）的上上级目录。
 */
public class Framework
{
	private static Framework instance;

	private String root;
	private String name;

	private Framework()
	{
		File dir;
		String path = System.getProperty("apf.application.path");
		if (path != null)
			dir = new File(path).getAbsoluteFile();
		else
		{
			try
			{
				// The code source URL becomes a file that is climbed two levels; a non-file URL or
				// a missing parent throws, and the catch below rewraps it.
				dir = new File(Framework.class.getProtectionDomain().getCodeSource().getLocation().toURI())
						.getParentFile().getParentFile();
			}
			catch (Exception e)
			{
				throw new IllegalStateException("无法确定应用根目录。", e);
			}
		}
		root = dir.getPath() + "/";
		name = dir.getName();
	}

	public static synchronized Framework instance()
	{
		if (instance == null)
			instance = new Framework();
		return instance;
	}

	/** 应用根目录（以 / 结尾） */
	public String getApplicationPath()
	{
		return root;
	}

	public String getAbsolutePath(String rel)
	{
		return root + rel;
	}

	/** 类资源目录 WEB-INF/classes/ */
	public String getResourcePath()
	{
		return root + "WEB-INF/classes/";
	}

	public String getApplicationName()
	{
		return name;
	}
}
