/*
 * Runs one-time start-up work when the servlet is initialised. It registers a QueryScriptUtil as
 * XmlQuery's "util" script object, then picks XmlQuery's database from the Hibernate dialect in
 * persistence.xml. Next it initialises RemoteSetting, sets up the template engines from
 * template.properties and the web root, and loads extensions from that root. Any failure stops
 * initialisation with a ServletException.
 */
package ime.servlet;

import ime.core.query.XmlQuery;
import ime.remoting.RemoteSetting;
import ime.server.ExtensionLoader;
import ime.server.QueryScriptUtil;
import ime.webui.TemplateEngine;
import ime.webui.template.TemplateEngineFactory;

import java.io.FileReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;

public class InitServlet extends HttpServlet implements Servlet 
{
	private static final long serialVersionUID = 1L;
    /**
     * Set from the servlet context's display name during init; it stays null until init has run.
     */
    public static String contextName = null;

	public void init() throws ServletException 
	{
		super.init();
		try
		{
			QueryScriptUtil util = new QueryScriptUtil();
			XmlQuery.addScriptObject("util", util);
		
		    SAXReader xreader = new SAXReader();
		    Document doc;
		    try (FileReader reader = new FileReader(getServletContext().getRealPath("/WEB-INF/classes/META-INF/persistence.xml")))
		    {
		    	doc = xreader.read(reader);
		    }
		    Map<String, String> nsMap = new HashMap<String, String>();
		    nsMap.put("ns", "http://java.sun.com/xml/ns/persistence");
		    // The "ns" prefix is bound to the persistence namespace because the file's elements
		    // are in it, and unprefixed XPath steps would not match them.
		    XPath xPath = doc.createXPath("/ns:persistence/ns:persistence-unit/ns:properties/ns:property[@name='hibernate.dialect']");
		    xPath.setNamespaceURIs(nsMap);
		    Element el = (Element)xPath.selectSingleNode(doc);
		    if (el != null)
		    {
		    	String dialect = el.attributeValue("value");
		    	// The dialect is matched by substring in this order. A dialect naming none of the
		    	// three, or a missing dialect property, leaves the database setting unchanged.
		    	if (dialect.indexOf("SQLServer") != -1)
		    		XmlQuery.setCurrentDatabase("SQLServer");
		    	else if (dialect.indexOf("MySQL") != -1)
		    		XmlQuery.setCurrentDatabase("MySQL");
		    	else if (dialect.indexOf("Oracle") != -1)
		    		XmlQuery.setCurrentDatabase("Oracle");
		    }
		    
		    RemoteSetting.initialize();
			
			contextName = this.getServletContext().getServletContextName();
			String path = this.getServletContext().getRealPath("/");
			// The resource URL's path is percent-encoded, so it is decoded into a file path, for
			// example "%20" back into a space.
			String propFile = URLDecoder.decode(this.getClass().getResource("/template.properties").getPath(), "UTF-8");
			TemplateEngine.init(propFile, path, contextName);
			// A second engine is registered under "root", with "/" passed for both path arguments
			// and the real web root as the last argument.
			TemplateEngineFactory.addTemplateEngine("root", new ime.webui.template.TemplateEngine(propFile, "/", "/", contextName, path));
		
			ExtensionLoader.getInstance().loadExtensions(path);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// 初始化未完成时不让应用带着未初始化的部分运行
			throw new ServletException(ex);
		}
	}
}
