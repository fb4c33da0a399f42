/*
 * Reads WEB-INF/extensions.xml under the web root. For each extension element in document order,
 * it instantiates the class, registers it with ExtensionManager by name and then calls handleLoad.
 * A missing file means no extensions.
 */
package ime.server;

import ime.core.ext.ExtensionManager;
import ime.core.ext.IExtension;

import java.io.File;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 读取 WEB-INF/extensions.xml（&lt;extensions&gt;&lt;extension name class/&gt;&lt;/extensions&gt;），
 * 创建并登记各扩展，再调用其 handleLoad()。
 */
public class ExtensionLoader
{
	private static Logger logger = Logger.getLogger(ExtensionLoader.class);
	private static ExtensionLoader _instance = new ExtensionLoader();

	public static ExtensionLoader getInstance()
	{
		return _instance;
	}

	public void loadExtensions(String webRoot) throws Exception
	{
		File file = new File(webRoot, "WEB-INF/extensions.xml");
		if (!file.exists())
			return;
		Document doc = new SAXReader().read(file);
		for (Element el : doc.getRootElement().elements("extension"))
		{
			// The class needs a no-argument constructor and must implement IExtension. Any failure
			// stops loading, and extensions after it are skipped.
			IExtension ext = (IExtension) Class.forName(el.attributeValue("class")).getDeclaredConstructor().newInstance();
			ExtensionManager.getInstance().addExtension(el.attributeValue("name"), ext);
			ext.handleLoad();
			logger.info("已加载扩展：" + el.attributeValue("name"));
		}
		// The count is the number of extension elements, which equals the number loaded once the
		// loop has finished.
		logger.info("扩展加载完成：" + doc.getRootElement().elements("extension").size() + " 个");
	}
}
