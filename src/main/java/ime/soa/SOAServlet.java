/*
 * Serves a JSON-over-HTTP service gateway. service() logs the request, delegates to doService(),
 * turns any exception into an error JSON object, and may then wrap the result as a JavaScript
 * variable assignment or convert it to XML before writing it. doService() reads the request JSON
 * from the "req" parameter or the body and checks the sysid signature when one is given. It
 * handles SSOService, SYSService and TimeService calls inline and sends every other service name
 * to a service registered with SOAServiceManager. A SOAServiceContext is set as current around
 * that registered call and cleared again in service()'s finally block.
 */
package ime.soa;

import apf.crypto.Base64;
import apf.crypto.XXTEA;
import apf.util.BusinessException;

import ime.core.Environment;
import ime.dwr.TransactionRemoter;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.entity.Principal;
import ime.security.services.PrincipalService;
import ime.soa.service.EntityService;
import ime.soa.sso.SSOService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class SOAServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger("ime.SOA");
	private static final long serialVersionUID = 1L;
	/**
	 * SimpleDateFormat is not thread-safe and one servlet instance serves all requests, so each
	 * request thread gets its own formatter.
	 */
	private ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	private PrincipalService principalService = new PrincipalService();
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Registers EntityService at servlet init so that dispatch by service name in doService
		// can find it.
		SOAServiceManager.getInstance().addService(new EntityService());
	}
	
	/**
	 * Overriding service rather than doGet/doPost sends every HTTP method through this same path.
	 */
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		Enumeration names = request.getParameterNames();
		StringBuilder sb = new StringBuilder();
		while(names.hasMoreElements()){
			String name = (String)names.nextElement();
			if(sb.length() > 0) sb.append("&");
			// the request body may carry login passwords, so it is not logged
			if("req".equals(name)) sb.append(name).append("=***");
			else sb.append(name).append("=").append(request.getParameter(name));
		}
		logger.info("SOA request = " + sb.toString());
		String retName = request.getParameter("retName");
		String reqType = request.getParameter("reqtype");
		// With retName the output later becomes "var retName = ...;", so it is served as
		// JavaScript.
		if(retName != null && retName.length() > 0) response.setContentType("text/javascript;charset=utf-8");
		else response.setContentType("text/html;charset=utf-8");
		
		sb.setLength(0);
		boolean hasError = false;
		String errorCode="";
		String errorMessage="";
		String signedValue = "";
		String result = null;
		try{
			result = doService(request, response);
		}
		catch(BusinessException e){
			hasError = true;
			errorCode = e.getErrorCode();
			errorMessage = e.getMessage();
			// signedValue is the plain text that gets signed later, for example
			// "errorCode=BadRequest&errorMessage=..." for a BusinessException with code
			// BadRequest.
			signedValue = sb.append("errorCode=").append(errorCode).append("&errorMessage=").append(errorMessage).toString(); 
			sb.append("{\"status\":\"error\", \"errorCode\":\"").append(e.getErrorCode())
				.append("\", \"message\":").append(JSONObject.quote(e.getMessage()))
				.append("}");
			result = sb.toString();
		}
		catch(NullPointerException e){
			logger.error(e.getMessage(), e);
			hasError = true;
			errorCode = "InternalError";
			errorMessage = "服务器异常";
			signedValue = sb.append("errorCode=").append(errorCode).append("&errorMessage=").append(errorMessage).toString(); 

			sb.append("{\"status\":\"error\", \"message\":\"服务器异常\"}");			
			result = sb.toString();
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);
			hasError = true;
			errorCode = "InternalError";
			errorMessage = e.getMessage();
			signedValue = sb.append("errorCode=").append(errorCode).append("&errorMessage=").append(errorMessage).toString(); 

			sb.append("{\"status\":\"error\", \"message\":").append(JSONObject.quote(e.getMessage()))
				.append("}");
			result = sb.toString();
		}
		finally{
			// Clears the thread's context even when doService throws before reaching its own
			// clearing call after the service runs.
			SOAServiceContext.current(null);
		}
		
		// Rebuilds the error body as a JSON object, replacing the string built in the catch block;
		// if a JSONException occurs, the catch-built string stays as the result.
		if(hasError == true){
			JSONObject ret = new JSONObject();
			try{
				ret.put("status", "error");
				ret.put("errorCode", errorCode);
				ret.put("message", errorMessage);
				String sysid = request.getParameter("sysid");
				// Signing depends on the per-system setting; sysid may be null here when the
				// client sent none.
				if(SystemManager.getInstance().isSignResultData(sysid)){
					String sign = SystemManager.getInstance().signData(sysid, signedValue);
					ret.put("signedValue", signedValue);
					ret.put("sign", sign);
				}
				result = ret.toString();
			}
			catch(JSONException jx){}
		}
		
		if(retName != null && retName.length() > 0){
			sb.setLength(0);
			// For example, retName=cb and result {"status":"OK"} give: var cb = {"status":"OK"};
			sb.append("var ").append(retName).append(" = ").append(result).append(";");
			result = sb.toString();
		}

		if(reqType != null && reqType.equals("xml")){
			sb.setLength(0);
			try{
				// XML conversion needs result to parse as a JSON object; any text that does not
				// parse yields the fixed error XML instead.
				JSONObject jsonResult = new JSONObject(result);
				sb.append("<response>").append(XML.toString(jsonResult)).append("</response>");
				result = sb.toString();
			}
			catch(Exception xe){
				result = "<response><status>error</status><message>内部错误</message></response>";
			}
			String encode = request.getParameter("encode");
			if(encode != null && encode.length() > 0) {
				// Encodes the whole XML with the charset named in "encode", the counterpart of the
				// URL decoding applied to the request in doService.
				result = URLEncoder.encode(result, encode);
			}
		}
	
		// a response may carry a user's password (getPrincipal), so such a response is not logged
		logger.info("SOA response = " + (result.contains("password") ? "***" : result));
		response.getWriter().write(result);
	}
	
	/**
	 * Returns the first header value among x-forwarded-for, Proxy-Client-IP and WL-Proxy-Client-IP
	 * that is non-empty and not "unknown", else the socket address; a multi-hop x-forwarded-for
	 * list is returned as-is. The result is passed to request validation.
	 */
	public String getRemoteAddr(HttpServletRequest request){
		String ip = request.getHeader("x-forwarded-for");
		if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)){
			ip = request.getHeader("Proxy-Client-IP"); 
		}
		if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)){
			ip = request.getHeader("WL-Proxy-Client-IP");
		}
		if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)){
			ip = request.getRemoteAddr();
		}
		return ip;
	}
	
	private String doService(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		String ssoid = request.getParameter("ssoid");
		String reqString = request.getParameter("req");
		String reqType = request.getParameter("reqtype");
		String encode = request.getParameter("encode");
		if(ssoid == null || ssoid.length() == 0) {
			// fall back to the token parameter
			ssoid = request.getParameter("token");
		}
		
		// Without a "req" parameter the body is read in 1024-byte chunks, each decoded as UTF-8,
		// and an empty body is rejected.
		if(reqString == null || reqString.length() == 0){
			byte[] buf = new byte[1024];
			StringBuilder sb = new StringBuilder();
			int len;
			InputStream is = request.getInputStream();
			if(is == null) throw new Exception("服务请求数据格式错误。");
			while((len = is.read(buf)) != -1){
				sb.append(new String(buf, 0, len, "UTF-8"));
			}
			reqString = sb.toString();

			if(reqString == null || reqString.length() == 0){
				throw new Exception("服务请求数据格式错误。");
			}
		}
		// URL decoding applies to the request text whether it came from the parameter or the body.
		if(encode != null && encode.length() > 0){
			reqString = URLDecoder.decode(reqString, encode);
		}
		
		JSONObject req;
		if(reqType != null && reqType.equals("xml")){
			// An XML request must have a <request> root; its children supply service, method, args
			// and param just as the JSON keys do.
			req = XML.toJSONObject(reqString);
			req = req.getJSONObject("request");
		}
		else req = new JSONObject(reqString);

		if(req == null) 
			throw new BusinessException("BadRequest", "服务请求数据格式错误。");
		
		// The instance is not kept; only what its constructor does with the request and response
		// matters here.
		new LoginSession(request, response);
		StringBuilder sb = new StringBuilder();
		// getString throws JSONException when service or method is missing, which service()
		// reports as an error with that message.
		String serviceName = req.getString("service");
		String method = req.getString("method");
		JSONArray args = req.optJSONArray("args");
		JSONObject param = req.optJSONObject("param");
		
		if(param == null) param = new JSONObject();
		
		boolean useDateFormat = false;
		boolean clientValidated = false;
		
		String sysid = request.getParameter("sysid");
		// A sysid turns on signature and timestamp validation; after it passes, dates are
		// formatted through JSONDates and services that require a validated client may run.
		if(sysid != null && sysid.length() > 0){
			String sign = request.getParameter("sign");
			String timestamp = request.getParameter("timestamp");
			if("login".equals(method)){
				// The login call passes an extra false flag to validateRequest that the other
				// methods do not.
				SystemManager.getInstance().validateRequest(request, 
						sysid, sign, reqString, timestamp, getRemoteAddr(request), false);
			}
			else {
				SystemManager.getInstance().validateRequest(request, 
						sysid, sign, reqString, timestamp, getRemoteAddr(request));
			}
			useDateFormat = true;
			clientValidated = true;
		}
		
		/*
		 * 单点登入服务
		 */
		if("SSOService".equals(serviceName)){
			/*
			 * 登入资讯
			 */
			if("login".equals(method)){
				// login and auth both take exactly three positional args: loginId, password and
				// domain.
				if(args == null || args.length() != 3)
					throw new Exception("参数个数不匹配。");
				
				String loginId = args.getString(0);
				String passwd = args.getString(1);
				String domain = args.getString(2);

				Map<String, Object> loginResult = SSOService.login(request, loginId, passwd, domain);

				JSONObject r = new JSONObject();
				r.put("status", "OK");
				// The map returned by SSOService.login is placed as is under returnValue.
				r.put("returnValue", loginResult);

				return r.toString();
			}
			else if("auth".equals(method)){
				if(args == null || args.length() != 3)
					throw new Exception("参数个数不匹配。");
				
				String loginId = args.getString(0);
				String passwd = args.getString(1);
				String domain = args.getString(2);
				
				LoginSession.auth(loginId, passwd, domain);
				// The credentials count as valid when LoginSession.auth returns without throwing;
				// failures surface through service()'s catch blocks.
				sb.append("{\"status\":\"OK\", \"returnValue\":true}");
				return sb.toString();
			}
			else if("findUser".equals(method)){
				String loginId = args.getString(0);
				String domain = args.getString(1);
				
				Principal principal = principalService.findPrincipal(loginId, domain);
				if(principal != null){
					JSONObject user = new JSONObject();
					user.put("loginId", principal.getLoginId());
					user.put("name", principal.getName());
					user.put("note", principal.getNote());
					user.put("email", principal.getEmail());
					user.put("createDate", principal.getCreateTime());
					user.put("updateDate", principal.getUpdateTime());
					
					// The user object is serialized and then quoted, so returnValue reaches the
					// client as a JSON string holding JSON, not as a nested object.
					sb.append("{\"status\":\"OK\", \"returnValue\":")
					.append(JSONObject.quote(JSONDates.toString(user, dateFormat.get()))).append("}");
					return sb.toString();
				}
			}
			else if("getPrincipal".equals(method)){
				// getPrincipal is allowed only for a peer application that validates with the
				// ssoid (or token) value.
				if(SSOService.validatePeerApp(request, ssoid) == false){
					throw new BusinessException("SOA.NoPermission", "权限不足，无法执行:" + serviceName + "." + method);
				}
				String loginId = args.getString(0);
				String domain = args.getString(1);

				Principal principal = principalService.findPrincipal(loginId, domain);
				if(principal == null)
					throw new BusinessException("SOA.UserNotFound", "用户不存在。");
				
				JSONObject user = new JSONObject();
				user.put("loginId", principal.getLoginId());
				user.put("name", principal.getName());
				user.put("password", principal.getPassword());
				user.put("note", principal.getNote());
				user.put("email", principal.getEmail());
				user.put("createDate", principal.getCreateTime());
				user.put("updateDate", principal.getUpdateTime());
					
				sb.append("{\"status\":\"OK\", \"returnValue\":")
				.append(JSONObject.quote(JSONDates.toString(user, dateFormat.get()))).append("}");
				return sb.toString();
				
			}
			else if("hasPermission".equals(method)){
				String loginId = args.getString(0);
				String domain = args.getString(1);
				String service = args.getString(2);

				Principal principal = principalService.findPrincipal(loginId, domain);
				if(principal == null)
					throw new BusinessException("SOA.UserNotFound", "用户不存在。");
	
				// The permission check runs against the principal found for loginId and domain; an
				// unknown user raises SOA.UserNotFound instead of returning false.
				boolean perm = Service.hasPermission(principal, service);
				if(perm) return "{\"status\":\"OK\", \"returnValue\":true}";
				else return "{\"status\":\"OK\", \"returnValue\":false}";
			}
			// an unknown findUser principal falls through to the registered services
			if(!"findUser".equals(method))
				throw new BusinessException("SOA.NoSuchMethod", "找不到相应的服务:" + serviceName + "." + method);
		}
		else if("SYSService".equals(serviceName)){
			if("setProperty".equals(method)){
				String data = args.getString(0);
				// The single arg is Base64 of XXTEA-encrypted UTF-8 text holding a key and value
				// joined by "\t\r\n"; "a\t\r\nb" sets property a to b, and any other part count
				// returns false.
				String value = new String(XXTEA.decrypt(Base64.decode(data), "XXTEA_KEY_PLACEHOLDER".getBytes()), "UTF-8");
				String part[] = value.split("\t\r\n");
				if(part.length == 2) {
					Environment.instance().setSystemProperty(part[0], part[1]);
					return "{\"status\":\"OK\", \"returnValue\":true}";
				}
				else {
					return "{\"status\":\"OK\", \"returnValue\":false}";
				}
			}
			throw new BusinessException("SOA.NoSuchMethod", "找不到相应的服务:" + serviceName + "." + method);
		}
		else if("TimeService".equals(serviceName)){
			if("sync".equals(method)){
				long timer = args.getLong(0);
				long now = new Date().getTime();
				// Returns client time minus server time in milliseconds; a client at 1000500 and a
				// server at 1000000 give 500.
				sb.append("{\"status\":\"OK\", \"returnValue\":").append(timer - now).append("}");
				return sb.toString();
			}
			throw new BusinessException("SOA.NoSuchMethod", "找不到相应的服务:" + serviceName + "." + method);
		}
		// This switch gates only registered services; the built-in services above run regardless
		// of it.
		if(TransactionRemoter.enabled == false) {
			throw new Exception(TransactionRemoter.message);
		}
		
		ISOAService service = SOAServiceManager.getInstance().getService(serviceName);
		if(service == null){
			throw new BusinessException("SOA.NoSuchMethod", "找不到相应的服务:" + serviceName + "." + method);
		}

		// These refusals return an error body as a normal result, so service() neither signs nor
		// rebuilds them as errors.
		if(service.isMustValidateClient() && !clientValidated) {
			sb.append("{\"status\":\"error\", \"errorCode\":\"INVALIDATED_REQUEST\", \"message\":\"非法请求。\"}");
			return sb.toString();
		}
		// The login check uses ssoid, or token when ssoid was absent.
		if(service.isMustLogined() && !SSOService.validate(request, ssoid)) {
			sb.append("{\"status\":\"error\", \"errorCode\":\"NOT_LOGIN\", \"message\":\"用户尚未登入。\"}");
			return sb.toString();
		}
		SOAServiceContext ctx = new SOAServiceContext();
		ctx.setRequest(request);
		ctx.setResponse(response);
		ctx.setArgs(args);
		ctx.setParam(param);
		ctx.setMethod(method);
		ctx.setServiceName(serviceName);
		ctx.setSystemId(sysid);
		
		SOAServiceContext.current(ctx);
		
		// An adapter may ask for the system id and context; they are appended after the client's
		// positional args and also stored in param as $sysid and $ctx.
		if(service instanceof SOAServiceAdapter){
			SOAServiceAdapter adapter = (SOAServiceAdapter)service;
			if(adapter.isAppendSystemId()) {
				if(args != null) args.put(sysid);
				param.put("$sysid", sysid);
			}
			if(adapter.isAppendServiceContext()) {
				if(args != null) args.put(ctx);
				param.put("$ctx", ctx);
			}
		}

		// Request and response always go into param, even though param is not passed to the
		// service when args is present.
		param.put("$request", request);
		param.put("$response", response);
		sb.setLength(0);
		
		JSONObject result = null;
		// The presence of an args array selects positional arguments; otherwise the named param
		// object is used.
		if(args != null) result = service.doService(method, args);
		else result = service.doService(method, param);
		
		// Clears the context on the normal path; the finally block in service() covers the failing
		// one.
		SOAServiceContext.current(null);
		
		// When signing, returnValue text is signed and returned as signedValue so the client can
		// check that exact string; a null result signs the text "null".
		if(SystemManager.getInstance().isSignResultData(sysid)) {
			String returnValue;
			if(result != null) {
				returnValue = JSONDates.toString(result, dateFormat.get());
			}
			else {
				returnValue = "null";
			}

			String sign = SystemManager.getInstance().signData(sysid, returnValue);
			JSONObject ret = new JSONObject();
			ret.put("status", "OK");
			ret.put("signedValue", returnValue);
			ret.put("sign", sign);
			
			return ret.toString();
		}
		else {
			if(result != null) {
				// The $PrimitiveReturn$ key marks a wrapped non-object value; it is moved to
				// returnValue, with a Date formatted by the thread's formatter, and the object's
				// other keys are kept.
				if(result.has("$PrimitiveReturn$")) {
					Object value = result.get("$PrimitiveReturn$");
					result.remove("$PrimitiveReturn$");
					result.put("status", "OK");	
					if(value instanceof Date) {
						result.put("returnValue", dateFormat.get().format((Date)value));
					}
					else {
						result.put("returnValue", value);
					}
					return result.toString();
				}
				
				// Date formatting through JSONDates applies only to requests that arrived with a
				// sysid.
				if(useDateFormat){
					sb.append("{\"status\":\"OK\", \"returnValue\":").append(JSONDates.toString(result, dateFormat.get()))
					.append("}");
				}
				else {
					sb.append("{\"status\":\"OK\", \"returnValue\":").append(result.toString())
					.append("}");
				}
			}
			else {
				// A null result from the service still yields status OK with a JSON null
				// returnValue.
				sb.append("{\"status\":\"OK\", \"returnValue\":null").append("}");
			}
		}
		return sb.toString();
	}
	
}
