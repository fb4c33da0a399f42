package ime.webui;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.io.VelocityWriter;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.util.SimplePool;

/**
 * 模板引擎方法
 * 
 *
 */
public class TemplateEngine {
	private static Logger logger = Logger.getLogger(TemplateEngine.class);
	private static VelocityEngine velocity = new VelocityEngine();
	public static final String DEFAULT_OUTPUT_ENCODING = "utf-8";
	//VelocityWriter对象池
	private static SimplePool writerPool = new SimplePool(40);
	//站点顶层url访问目录
	private static String rootUrl;
	//当前应用工程访问目录
	private static String appUrl;
	//当前应用工程模板访问目录
	private static String templateRootUrl;
	private static DateTool dateTool = new DateTool();

	/**
	 * 初始化
	 * @param propFile String
	 * @param rootPath String
	 * @param contextName String
	 * @throws Exception
	 */
	public static void init(String propFile,String rootPath,String contextName) throws Exception {
		// init must run before any other method; until then the URLs are null. For contextName
		// "shop": rootUrl "/shop/", appUrl "/shop/applications/webui/", templateRootUrl
		// "/shop/applications/webui/templates/".
		StringBuilder sb=new StringBuilder();
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(propFile)) { props.load(in); }
		// Set after load, so this loader path always overrides any value from propFile.
		props.put("file.resource.loader.path",sb.append(rootPath).append("/applications/webui/templates/").toString());
		velocity.init(props);
		sb.setLength(0);
		rootUrl=sb.append("/").append(contextName).append("/").toString();
		sb.setLength(0);
		appUrl=sb.append(rootUrl).append("applications/webui/").toString();
		sb.setLength(0);
		templateRootUrl=sb.append(rootUrl).append("applications/webui/templates/").toString();
	}
	/**
	 * 获取应用顶级根目录
	 * @return String
	 */
	public static String getRootUrl(){
		return rootUrl;
	}
	
	/**
	 * 获取应用目录
	 * @return String
	 */
	public static String getAppUrl(){
		return appUrl;
	}
	/**
	 * 获取模板目录
	 * @return String
	 */
	public static String getTemplateRootUrl(){
		return templateRootUrl;
	}
	
	/**
	 * 获取模板引擎实例
	 * @return VelocityEngine
	 */
	public static VelocityEngine getEngine(){
		return velocity;
	}
	
	/**
	 * 根据模板名字获取模板实例
	 * @param name String
	 * @return Template
	 * @throws Exception
	 */
	public static Template getTemplate(String name) throws Exception {
		return velocity.getTemplate(name);
	}
	
	/**
	 * 创建包含DateTool工具的上下文
	 * @return VelocityContext
	 */
	public static VelocityContext newContext(){
		VelocityContext context=new VelocityContext();
		// Every context shares one DateTool instance under the key "date", so templates reach it
		// as $date.
		context.put("date", dateTool);
		return context;
	}
	
	/**
	 * 根据模板名和编码获取模板实例
	 * @param name String
	 * @param encoding String
	 * @return Template
	 * @throws Exception
	 */
	public static Template getTemplate(String name, String encoding)
			throws Exception {
		return velocity.getTemplate(name, encoding);
	}

	/**
	 * 获取响应回来的Writer
	 * @param response HttpServletResponse
	 * @return Writer
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	protected static Writer getResponseWriter(HttpServletResponse response)
			throws UnsupportedEncodingException, IOException {
		Writer writer = null;
		try {
			writer = response.getWriter();
		} catch (IllegalStateException e) {
			// 输出流已被使用时，改用OutputStream包装
			String encoding = response.getCharacterEncoding();
			// Without a response charset the fallback writes utf-8.
			if (encoding == null) {
				encoding = DEFAULT_OUTPUT_ENCODING;
			}
			writer = new OutputStreamWriter(response.getOutputStream(),
					encoding);
		}
		return writer;
	}
	
	/**
	 * 模板与上下文数据的合并，结果写入响应。
	 * @param template Template
	 * @param context Context
	 * @param response HttpServletResponse
	 * @throws Exception
	 */
	public static void mergeTemplate(Template template, Context context,
			HttpServletResponse response) throws Exception {
		VelocityWriter vw = null;
		// The response writer is fetched before borrowing from the pool, so a failure here leaves
		// the pool untouched.
		Writer writer = getResponseWriter(response);
		try {
			// We get a writer ...
			vw = (VelocityWriter) writerPool.get();
			if (vw == null) {
				// ... if none is available create a new one.
				vw = new VelocityWriter(writer, 4096,
						true);
			} else {
				// ... otherwise recycle the pooled writer.
				vw.recycle(writer);
			}
			template.merge(context, vw);
		} finally {
			if (vw != null) {
				try {
					// Flush and return the writer to the pool.
					vw.flush();
					// Detaching the response writer keeps pooled writers from holding a finished
					// response; the pool keeps at most 40 idle writers.
					vw.recycle(null);
					writerPool.put(vw);
				} catch (Exception e) {
					// Release errors are only logged at debug level; an exception from merge still
					// propagates.
					logger
							.debug(
									"TemplateEngine: Trouble releasing VelocityWriter: "
											+ e.getMessage());
				}
			}
		}
	}
}
