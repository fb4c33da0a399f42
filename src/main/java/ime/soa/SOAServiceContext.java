/*
 * Holds the request, response, JSON arguments, method, service name and system id of one SOA call.
 * The holder is bound to the calling thread through a ThreadLocal, so code running during the call
 * can reach it through current().
 */
package ime.soa;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一次 SOA 调用的上下文，调用期间绑定在当前线程上。
 */
public class SOAServiceContext {
	/**
	 * Each thread sees only the context it set itself.
	 */
	private static final ThreadLocal<SOAServiceContext> CURRENT = new ThreadLocal<SOAServiceContext>();

	private HttpServletRequest request;
	private HttpServletResponse response;
	private JSONArray args;
	private JSONObject param;
	private String method;
	private String serviceName;
	private String systemId;

	public static SOAServiceContext current() {
		return CURRENT.get();
	}

	public static void current(SOAServiceContext ctx) {
		// Passing null removes the entry, so a pooled thread does not keep the previous call's
		// context.
		if (ctx == null) CURRENT.remove();
		else CURRENT.set(ctx);
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public JSONArray getArgs() {
		return args;
	}

	public void setArgs(JSONArray args) {
		this.args = args;
	}

	public JSONObject getParam() {
		return param;
	}

	public void setParam(JSONObject param) {
		this.param = param;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
}
