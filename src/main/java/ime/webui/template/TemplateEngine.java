package ime.webui.template;

import apf.framework.Framework;

import ime.web.util.ColorTool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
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
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.NumberTool;
import org.apache.velocity.util.SimplePool;

/**
 * Provides a simple interface for getting Templates and getting resulting Strings
 */
public class TemplateEngine{
	private static Logger logger = Logger.getLogger(TemplateEngine.class);
    private VelocityEngine velocity;

    public static final String DEFAULT_OUTPUT_ENCODING = "utf-8";
    
    /** pool of reusable VelocityWriters */
    private SimplePool writerPool = new SimplePool(40);

    private String rootUrl;
    private String appUrl;
    private String templateUrl;
    
    private DateTool dateTool = new DateTool();
    private MathTool mathTool = new MathTool();
    private NumberTool numberTool = new NumberTool();
    private ColorTool colorTool = new ColorTool();

    /**
     * Create a TemplateEngine
     * 
     * @param propFile
     *            The location of the properties file
     * @param appUrl
     *            The url to this application for generating links
     * @param templateUrl
     *            The folder for the templates, resolved by the Framework
     */
    public TemplateEngine(String propFile, String appUrl, String templateUrl)
            throws Exception {
        velocity = new VelocityEngine();

        Properties props = new Properties();
        // Entries read from the file are kept, but the resource loader path set next always
        // replaces any path the file gives.
        try (FileInputStream in = new FileInputStream(propFile)) { props.load(in); }
        props.put("file.resource.loader.path", 
        		Framework.instance().getAbsolutePath(templateUrl));
        // Velocity reads its settings at init, so the properties must be complete before this
        // call.
        velocity.init(props);

        StringBuilder sb = new StringBuilder();
        // With an application name of "shop", the root URL is "/shop/".
        this.rootUrl = sb.append("/").append(Framework.instance().getApplicationName())
        		.append("/").toString();
        this.appUrl = appUrl;
        this.templateUrl = templateUrl;
    }

    /**
     * Create a TemplateEngine
     * 
     * @param propFile
     *            The file of velocity properties
     * @param appUrl
     *            The url for the web application using this
     * @param templateUrl
     *            The url of the template resource folder
     * @param contextName
     *            The name of the servlet context this will run in
     * @param contextPath
     *            The path to the servlet context this will run in
     */
    public TemplateEngine(String propFile, String appUrl, String templateUrl,
            String contextName, String contextPath) throws Exception {
        velocity = new VelocityEngine();

        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(propFile)) { props.load(in); }
        // The two parts are joined as given with no separator added, so "/srv/app" and
        // "templates/" give "/srv/app" + "templates/", which is "/srv/apptemplates/".
        props.put("file.resource.loader.path", contextPath + templateUrl);
        velocity.init(props);

        StringBuilder sb = new StringBuilder();
        // With a context name of "shop", the root URL is "/shop/".
        rootUrl = sb.append("/").append(contextName).append("/").toString();
        this.appUrl = appUrl;
        this.templateUrl = templateUrl;
    }

    public String getRootUrl() {
        return rootUrl;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public VelocityEngine getEngine() {
        return velocity;
    }

    public Template getTemplate(final String name) throws Exception {
    	return velocity.getTemplate(name);
    }

    public Template getTemplate(final String name, String encoding) throws Exception {
        return velocity.getTemplate(name, encoding);
    }
    
    public String evaluate(final VelocityContext context, final String text)
            throws Exception {
        StringWriter w = new StringWriter();
        // The empty string is the log tag that Velocity uses to name this text in error messages.
        velocity.evaluate(context, w, "", text);
        return w.toString();
    }

    /**
     * The tool instances are shared by every context this engine creates, not built again for each
     * one.
     */
    public VelocityContext newContext() {
        VelocityContext context = new VelocityContext();
        context.put("date", dateTool);
        context.put("math", mathTool);
        context.put("number", numberTool);
        context.put("color", colorTool);
        return context;
    }

    /**
     * The servlet API throws IllegalStateException from getWriter once getOutputStream has been
     * used. In that case the output stream is wrapped, using the response encoding or UTF-8 when
     * none is set.
     */
    protected Writer getResponseWriter(final HttpServletResponse response)
            throws UnsupportedEncodingException, IOException {
        Writer writer = null;

        // fall back to the output stream if the writer is not available
        try {
            writer = response.getWriter();
        } catch (IllegalStateException e) {
            String encoding = response.getCharacterEncoding();
            if (encoding == null) {
                encoding = DEFAULT_OUTPUT_ENCODING;
            }
            writer = new OutputStreamWriter(response.getOutputStream(), encoding);
        }
        return writer;
    }

    public void mergeTemplate(Template template, Context context,
            HttpServletResponse response) throws Exception {
        VelocityWriter vw = null;
        Writer writer = getResponseWriter(response);

        try {
            // reuse a pooled writer when one is available
            vw = (VelocityWriter) writerPool.get();

            if (vw == null) {
                // This writer has a 4096-character buffer and autoflush turned on.
                vw = new VelocityWriter(writer, 4096, true);
            } else {
                vw.recycle(writer);
            }

            template.merge(context, vw);
        } finally {
            if (vw != null) {
                try {
                    // The flush runs even when the merge fails, so buffered output still reaches
                    // the response.
                    vw.flush();
                    // The response writer is detached before pooling so that a pooled writer never
                    // keeps a reference to a finished response.
                    vw.recycle(null);
                    writerPool.put(vw);
                } catch (Exception e) {
                    // A failure while releasing is only logged, so any exception from the merge
                    // still propagates.
                    logger.debug("TemplateEngine: Trouble releasing VelocityWriter: " + e.getMessage());
                }
            }

        }

    }

}
