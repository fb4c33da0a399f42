/*
 * Checks that `ZipUtil.zip` stores entries under names relative to the source folder, without the
 * folder's own path. It also checks that `ZipUtil.unzip` writes the same file contents back,
 * nested folder included.
 */
package ime.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipsRelativeNamesAndUnzipsThem() throws Exception
	{
		File src = tmp.newFolder("src");
		new File(src, "a").mkdir();
		Files.write(new File(src, "a/b.xml").toPath(), "<b/>".getBytes());
		Files.write(new File(src, "top.txt").toPath(), "top".getBytes());
		// Placed outside src so the archive is not inside the folder being zipped.
		String zip = tmp.getRoot() + "/app.zip";
		ZipUtil.zip(src.getPath(), zip);
		try (ZipFile zf = new ZipFile(zip))
		{
			assertNotNull(zf.getEntry("a/b.xml"));
			assertNotNull(zf.getEntry("top.txt"));
			// Three entries against two files, so exactly one more entry than the files is
			// expected.
			assertEquals(3, Collections.list(zf.entries()).size());
		}
		File out = new File(tmp.getRoot(), "out");
		// The target folder "out" does not exist yet, so unzip has to create it and the subfolder
		// a.
		ZipUtil.unzip(zip, out.getPath());
		assertEquals("<b/>", new String(Files.readAllBytes(new File(out, "a/b.xml").toPath())));
		assertEquals("top", new String(Files.readAllBytes(new File(out, "top.txt").toPath())));
	}
}
