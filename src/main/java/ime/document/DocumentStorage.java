/*
 * Maps each storage name and relative path to a file under the application's documents directory,
 * and to the matching URL under the context path. toAbsolutePath reverses the mapping and accepts
 * only URLs that resolve inside that directory.
 */
package ime.document;

import apf.framework.Framework;

import ime.servlet.InitServlet;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 文档存储：各域（storageName）的文件存放在 Web 根目录的 documents/<storage>/ 下，由容器直接提供访问，
 * 其 URL 为 /<上下文名>/documents/<storage>/<相对路径>。
 */
public class DocumentStorage
{
	private static final String DOCUMENTS = "documents/";

	/** 文件的绝对路径：<应用根>documents/<storage>/<relPath>（storage 为空时即文档根目录下） */
	public static String getAbsolutePath(String storageName, String relPath)
	{
		return Framework.instance().getApplicationPath() + DOCUMENTS + subPath(storageName, relPath);
	}

	/** 按文件名散列出的两级子目录，如 /3f/a2 */
	public static String getFilePath(String fileName)
	{
		// The second and lowest bytes of the name's hashCode become two hex directories: a hash of
		// 0x1234 gives "/12/34".
		int h = fileName.hashCode();
		return String.format("/%02x/%02x", (h >>> 8) & 0xff, h & 0xff);
	}

	/** 文件的访问 URL 路径 */
	public static String getWebPath(String storageName, String relPath)
	{
		return webRoot() + subPath(storageName, relPath);
	}

	/** 由访问 URL 路径得到文件的绝对路径；不在文档存储内时返回 null */
	public static String toAbsolutePath(String webPath)
	{
		String prefix = webRoot();
		if (webPath == null || !webPath.startsWith(prefix))
			return null;
		// The remainder after the prefix is resolved and normalized against the documents root.
		// Paths that climb out, such as "../x", absolute remainders such as "/etc", and the root
		// itself all yield null.
		Path root = Paths.get(getAbsolutePath("", "")).normalize();
		Path file = root.resolve(webPath.substring(prefix.length())).normalize();
		return file.startsWith(root) && !file.equals(root) ? file.toString() : null;
	}

	private static String webRoot()
	{
		// Without a context name the prefix is just "/documents/".
		return (InitServlet.contextName == null ? "" : "/" + InitServlet.contextName) + "/" + DOCUMENTS;
	}

	private static String subPath(String storageName, String relPath)
	{
		return storageName == null || storageName.isEmpty() ? relPath : storageName + "/" + relPath;
	}
}
