package ime;

import static org.junit.Assert.*;

import apf.util.BusinessException;
import ime.security.LoginSession;
import ime.server.jcl.proxy.ProxyProviderFactory;
import ime.server.work.Work;
import ime.server.work.Work.WorkState;
import ime.server.work.WorkManager;
import ime.tools.LiveUpdate;
import ime.web.util.ImageUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

public class LibraryToolsTest
{
	static
	{
		System.setProperty("java.awt.headless", "true");
	}

	/** 等待 go 放行；被中断时以异常结束 */
	static class Job extends Work
	{
		CountDownLatch go = new CountDownLatch(1);

		Job(String name)
		{
			super(name);
		}

		protected void doWork()
		{
			setWorkProgress(10, 5);
			try
			{
				go.await();
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException("stopped");
			}
		}

		WorkState state()
		{
			return getWorkInfo().workState;
		}
	}

	static void until(BooleanSupplier done) throws Exception
	{
		for (int i = 0; !done.getAsBoolean(); i++)
		{
			assertTrue(i < 1000);
			Thread.sleep(10);
		}
	}

	@Test
	public void worksRunQueueAndStop() throws Exception
	{
		WorkManager manager = WorkManager.getInstance();
		Job a = new Job("a"), b = new Job("b"), c = new Job("c");
		new LoginSession();
		try
		{
			manager.addWork(a);
			fail();
		}
		catch (BusinessException e)
		{
			assertEquals("NOT_LOGIN", e.getErrorCode());
		}
		new LoginSession().login("admin", "admin123", "root");
		manager.setRunSize(2);
		try
		{
			manager.addWork(a);
			manager.addWork(b);
			manager.addWork(c);
			until(() -> a.state() == WorkState.Processing && b.state() == WorkState.Processing && a.getWorkInfo().progressValue == 5);
			assertEquals(WorkState.Starting, c.state());
			assertEquals("等待调度", c.getWorkInfo().info);
			assertEquals("系统管理员", a.getWorkInfo().creater);
			assertEquals(1L, a.getWorkInfo().createrId);
			assertEquals(10, a.getWorkInfo().progressTotal);

			a.go.countDown();
			until(() -> a.state() == WorkState.Stoped && c.state() == WorkState.Processing);
			assertNotNull(a.getWorkInfo().finishTime);
			manager.stopWork(b.getWorkId());
			until(() -> b.state() == WorkState.Error);
			assertEquals("stopped", b.getWorkInfo().info);
			c.go.countDown();
			until(() -> c.state() == WorkState.Stoped);
			assertTrue(manager.getWorkList().contains(c));
		}
		finally
		{
			manager.setRunSize(20);
			new LoginSession();
		}
	}

	static File image(File dir, String name, int w, Color color) throws Exception
	{
		BufferedImage img = new BufferedImage(w, w, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, w);
		g.dispose();
		File file = new File(dir, name);
		ImageIO.write(img, name.substring(name.indexOf('.') + 1), file);
		return file;
	}

	/** 各像素中绿色分量的最大值（红底上只有水印带来绿色） */
	static int green(File file, int x0, int x1) throws Exception
	{
		BufferedImage img = ImageIO.read(file);
		int max = 0;
		for (int x = x0; x < x1; x++)
			for (int y = x0; y < x1; y++)
				max = Math.max(max, (img.getRGB(x, y) >> 8) & 0xff);
		return max;
	}

	@Test
	public void imageAndTextWatermarksOnPngAndJpg() throws Exception
	{
		File dir = Files.createTempDirectory("img").toFile();
		String mark = image(dir, "mark.png", 10, Color.GREEN).getPath();
		for (String ext : new String[] { "png", "jpg" })
		{
			String src = image(dir, "src." + ext, 40, Color.RED).getPath();
			File out = new File(dir, "image." + ext);
			ImageUtils.pressImage(mark, src, out.getPath(), 20, 20, 1f);
			assertTrue(ext, green(out, 22, 28) > 200);
			assertTrue(ext, green(out, 0, 15) < 60);

			out = new File(dir, "text." + ext);
			ImageUtils.pressText("W", src, out.getPath(), 0, 38, "Dialog", Font.BOLD, Color.WHITE, 40, 1f);
			assertTrue(ext, green(out, 0, 40) > 200);
			assertTrue(ext, green(new File(src), 0, 40) < 60);
		}
	}

	@Test
	public void proxyForwardsCalls()
	{
		List<String> target = new ArrayList<String>();
		@SuppressWarnings("unchecked")
		List<String> proxy = (List<String>) ProxyProviderFactory.create().createProxy(target, null, new Class[] { List.class }, getClass().getClassLoader());
		proxy.add("item");
		assertEquals(List.of("item"), target);
		assertEquals(1, proxy.size());
		assertThrows(IndexOutOfBoundsException.class, () -> proxy.get(5));
		Runnable lambda = () -> target.clear();
		((Runnable) ProxyProviderFactory.create().createProxy(lambda, null, new Class[] { Runnable.class }, getClass().getClassLoader())).run();
		assertTrue(target.isEmpty());
	}

	@Test
	public void liveUpdateListsTheFolderWithoutWebInfJspAndXml() throws Exception
	{
		File dir = Files.createTempDirectory("live").toFile();
		for (String name : new String[] { "index.html", "a.jsp", "b.xml", "WEB-INF/c.class", "css/s.css" })
		{
			File file = new File(dir, name);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), name.getBytes());
		}
		File out = new File(dir.getParentFile(), dir.getName() + ".update.xml");
		System.setProperty("LiveUpdateFile", out.getPath());
		System.setProperty("CheckPath", dir.getPath());
		LiveUpdate.main(new String[0]);
		Element top = new SAXReader().read(out).getRootElement().element("directory");
		assertEquals("index.html", top.element("file").attributeValue("name"));
		assertEquals(1, top.elements("file").size());
		assertEquals(1, top.elements("directory").size());
		assertEquals("s.css", top.element("directory").element("file").attributeValue("name"));
		assertTrue(top.element("file").attributeValue("lastModified").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// the README's command on a machine whose default charset is not UTF-8 still writes the UTF-8 it declares
		Files.write(new File(dir, "说明.html").toPath(), new byte[0]);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1", "-DLiveUpdateFile=" + out,
				"-DCheckPath=" + dir, "-cp", System.getProperty("java.class.path"), LiveUpdate.class.getName()).inheritIO().start();
		assertEquals(0, p.waitFor());
		assertNotNull(new SAXReader().read(out).selectSingleNode("//file[@name='说明.html']"));
	}
}
