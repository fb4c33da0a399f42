/*
 * Reads and writes files as UTF-8, computes a file's MD5 as hex, copies files and directory trees
 * with overwrite, and deletes recursively. checkPath confirms that a path stays inside a given
 * directory.
 */
package ime.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import apf.util.RSAUtil;

/**
 * 文件工具：读写、MD5、复制与删除（UTF-8）。
 */
public class FileUtil
{
	public static String getFileContent(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** 文件的 MD5（十六进制） */
	public static String getFileMD5(File file) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), md))
		{
			byte[] buf = new byte[8192];
			// The bytes are only read; DigestInputStream feeds each one into md as it passes.
			while (in.read(buf) != -1)
				;
		}
		return RSAUtil.byte2hex(md.digest());
	}

	public static void copyFile(File from, File to) throws IOException
	{
		if (to.getParentFile() != null)
			to.getParentFile().mkdirs();
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** 递归复制目录 */
	public static void copyDirectiory(String from, String to) throws IOException
	{
		new File(to).mkdirs();
		File[] files = new File(from).listFiles();
		// A source that is not a readable directory yields null; the target directory has still
		// been created.
		if (files == null)
			return;
		for (File f : files)
		{
			if (f.isDirectory())
				copyDirectiory(f.getPath(), to + "/" + f.getName());
			else
				copyFile(f, new File(to, f.getName()));
		}
	}

	/** 递归删除文件或目录 */
	public static void deleteFile(File file)
	{
		// Children are deleted before their parent, since a non-empty directory cannot be removed;
		// failures are ignored.
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				deleteFile(f);
		file.delete();
	}

	/** path 须在目录 dir 之内（不能以绝对路径或 .. 离开），否则抛出异常；返回 path */
	public static String checkPath(String dir, String path)
	{
		// Both paths are made absolute against the working directory, normalized and compared by
		// name elements. /data/../etc/x becomes /etc/x and is rejected, and /data2/x does not
		// start with /data.
		if (!Paths.get(path).toAbsolutePath().normalize().startsWith(Paths.get(dir).toAbsolutePath().normalize()))
			throw new IllegalArgumentException("路径不在目录" + dir + "之内：" + path);
		return path;
	}

	public static void saveFile(File file, String content) throws IOException
	{
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
