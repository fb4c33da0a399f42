/*
 * Packs a directory tree into a ZIP whose entry names are relative to that directory, and unpacks
 * such a ZIP into a target directory. zip walks the tree recursively through addEntries, while
 * unzip streams entries in archive order and passes each resolved path to FileUtil.checkPath
 * before writing.
 */
package ime.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * ZIP 压缩与解压（条目名为相对目录的路径）。
 */
public class ZipUtil
{
	/** 压缩目录的内容 */
	public static void zip(String dir, String zipFile) throws IOException
	{
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile)))
		{
			addEntries(out, new File(dir), "");
		}
	}

	private static void addEntries(ZipOutputStream out, File dir, String prefix) throws IOException
	{
		// listFiles gives null when dir is not a readable directory, so a missing source yields an
		// empty archive rather than an exception.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files)
		{
			String name = prefix + f.getName();
			if (f.isDirectory())
			{
				// Directories get their own entry ending in "/" so empty ones survive; e.g.
				// a/b.txt produces "a/" then "a/b.txt".
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addEntries(out, f, name + "/");
			}
			else
			{
				out.putNextEntry(new ZipEntry(name));
				Files.copy(f.toPath(), out);
				out.closeEntry();
			}
		}
	}

	/** 解压到目录，拒绝离开该目录的条目 */
	public static void unzip(String zipFile, String dir) throws IOException
	{
		Path root = new File(dir).toPath();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile)))
		{
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				Path target = root.resolve(entry.getName());
				FileUtil.checkPath(dir, target.toString());
				if (entry.isDirectory())
					Files.createDirectories(target);
				else
				{
					Files.createDirectories(target.getParent());
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
