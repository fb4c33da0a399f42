/*
 * Server-side MINA handler that turns each decoded request into a call on a named SOA service and
 * writes back one JSON response with the same request id. messageReceived fills header fields from
 * session attributes for compact requests. service wraps doService so that every failure becomes
 * an error JSON body. doService parses the body, checks the signature, the timestamp and the login
 * as the target service demands, adds context entries to the parameters and calls the service. A
 * successful login stores the token and device identity on the session, and later compact requests
 * on the same connection reuse them.
 */
package ime.soa.socket;

import apf.util.BusinessException;
import apf.util.RSAUtil;

import ime.soa.ISOAService;
import ime.soa.JSONDates;
import ime.soa.SOAServiceManager;
import ime.soa.SystemManager;
import ime.soa.socket.message.SocketServiceRequest;
import ime.soa.socket.message.SocketServiceResponse;
import ime.soa.sso.SSOService;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.json.JSONObject;

public class ServerIoHandler extends IoHandlerAdapter {
	private static Logger logger = Logger.getLogger(ServerIoHandler.class);
	/**
	 * These are the session attribute keys under which a login's token and device identity are
	 * kept for later compact requests.
	 */
	public static String TOKEN = "TOKEN";
	public static String COMPANY_UID = "COMPANY_UID";
	public static String DEVICE_UID = "DEVICE_UID";
	public static String DEVICE_TYPE = "DEVICE_TYPE";
	public static final long TIMESTAMP_RANGE = 10 * 60 * 1000L;
	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own instance.
	 */
	private ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	
	/**
	 * Recomputes an MD5 signature over the body, company uid, device uid, request id, hex-encoded
	 * timestamp bytes and the company's system key, in that order. It compares the result with the
	 * request's sign, ignoring case. It returns false only when the company has no key; a bad sign
	 * or an out-of-range timestamp throws BusinessException instead.
	 */
	protected boolean validateRequest(SocketServiceRequest request, boolean validateTimestamp) throws Exception {
		String signKey = SystemManager.getInstance().getSystemKey(
				request.getCompanyUid());
		if (signKey == null) {
			return false;
		}
		String strTime = RSAUtil.byte2hex(SocketServiceRequest
				.encodeDate(request.getTimestamp()));
		StringBuilder sb = new StringBuilder();
		sb.append(request.getBody()).append(request.getCompanyUid())
				.append(request.getDeviceUid())
				.append(request.getRequestId()).append(strTime)
				.append(signKey);
		String tsign;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			tsign = RSAUtil.byte2hex(md.digest(sb.toString().getBytes(
					"utf-8")));
		} catch (Exception e) {
			throw new BusinessException("InternalError", "验证签名失败。" + e.getMessage());
		}

		if (!tsign.equalsIgnoreCase(request.getSign())) {
			throw new BusinessException("InvalidSign", "签名无效。");
		}

		if (validateTimestamp) {
			long now = System.currentTimeMillis();
			// Allows a skew of up to 10 minutes either way. A timestamp 9 minutes ahead passes,
			// while one 11 minutes behind gives a difference of 660000 ms, which is over 600000
			// and is rejected.
			if (Math.abs(request.getTimestamp().getTime() - now) > TIMESTAMP_RANGE) {
				logger.info("timestamp = "+request.getTimestamp().getTime()+", date = "+request.getTimestamp()+", diff = "+Math.abs(request.getTimestamp().getTime() - now));
				throw new BusinessException("TimestampIsOut", "时间戳超出允许范围。");
			}
		}

		return true;
	}

	/**
	 * A null, empty or fixed sentinel token fails without any lookup; otherwise SSOService decides
	 * validity from the token and the client's IP.
	 */
	protected boolean validateLogin(IoSession session, SocketServiceRequest request)
			throws Exception {
		String token = request.getToken();
		if (token == null || token.length() == 0
				|| token.equals("00000000000000000000000000000000")) {
			return false;	// 没有令牌即未登录
		} else {
			InetSocketAddress addr = (InetSocketAddress) session.getRemoteAddress();
			String clientIp = addr.getAddress().getHostAddress();
			return SSOService.validate(token, clientIp);
		}
	}
    
    /**
     * Always leaves a body on the response. Business errors keep their error code, a
     * NullPointerException gets a fixed message, and any other exception gets its quoted message.
     * The NullPointerException catch must stay before the Exception catch or it would never be
     * reached.
     */
    protected void service(IoSession session, SocketServiceRequest request,
			SocketServiceResponse response) throws Exception {
		String result = null;
		StringBuilder sb = new StringBuilder();
		try {
			result = doService(session, request, response);
			response.setBody(result);
		} catch (BusinessException e) {
			logger.error(e.getMessage(), e);
			sb.append("{\"status\":\"error\", \"errorCode\":\"").append(
					e.getErrorCode()).append("\", \"message\":").append(
					JSONObject.quote(e.getMessage())).append("}");
			response.setBody(sb.toString());
		} catch (NullPointerException e) {
			logger.error(e.getMessage(), e);
			sb.append("{\"status\":\"error\", \"message\":\"服务器异常\"}");
			response.setBody(sb.toString());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			sb.append("{\"status\":\"error\", \"message\":").append(
					JSONObject.quote(e.getMessage())).append("}");
			response.setBody(sb.toString());
		}
	}
	
	/**
	 * Returns the JSON text for the response body: either status OK with returnValue, or status
	 * error with an error code.
	 */
	protected String doService(IoSession session, SocketServiceRequest request,
			SocketServiceResponse response) throws Exception {
		InetSocketAddress addr = (InetSocketAddress) session.getRemoteAddress();
		String clientIp = addr.getAddress().getHostAddress();

		// If the service or method key is missing, getString throws and service turns that into an
		// error body; a missing param becomes an empty object.
		JSONObject req = new JSONObject(request.getBody());
		String serviceName = req.getString("service");
		String method = req.getString("method");
		JSONObject param = req.optJSONObject("param");
		if (param == null) {
			param = new JSONObject();
		}
 
		StringBuilder sb = new StringBuilder();
 
		ISOAService service = SOAServiceManager.getInstance().getService(serviceName);
		if (service != null) {
			if (service.isMustValidateClient()) {
				boolean ret = false;
				// A login skips the timestamp window but still needs a valid signature.
				if ("login".equals(method)) {
					ret = validateRequest(request, false);
				} else {
					ret = validateRequest(request, true);
				}
				if (!ret) {
					sb.append("{\"status\":\"error\", \"errorCode\":\"INVALIDATED_REQUEST\", ")
							.append("\"message\":\"非法请求。\"}");
					return sb.toString();
				}
			}
			// Login is exempt from the token check because it is the call that issues the token.
			if (service.isMustLogined() && !"login".equals(method)) {
				if (!validateLogin(session, request)) {
					sb.append("{\"status\":\"error\", \"errorCode\":\"NOT_LOGIN\", ")
							.append("\"message\":\"用户尚未登入。\"}");
					return sb.toString();
				}
			}
			if (request.getCompanyUid() != null) {
				param.put("$sysid", request.getCompanyUid());
			}
			// Entries prefixed with $ hand the service the raw request, the response and the
			// client IP, and the plain keys repeat the identity fields.
			param.put("$request", request);
			param.put("$response", response);
			param.put("$requestIp", clientIp);
			
			param.put("companyUid", request.getCompanyUid());
			param.put("deviceUid", request.getDeviceUid());
			param.put("deviceType", Byte.valueOf(request.getDeviceType()).intValue());
			
			sb.setLength(0);
			
			JSONObject result = null;
			result = service.doService(method, param);
			if (result != null) {
				if ("login".equals(method)) {
					// A login result must contain a token. If it does not, getString throws and
					// the error reaches the client through service.
					String token = result.getString("token");
					session.setAttribute(TOKEN, token);
					session.setAttribute(COMPANY_UID, request.getCompanyUid());
					session.setAttribute(DEVICE_UID, request.getDeviceUid());
					session.setAttribute(DEVICE_TYPE, request.getDeviceType());
				}
				sb.append("{\"status\":\"OK\", \"returnValue\":")
						.append(JSONDates.toString(result, dateFormat.get())).append("}");
			} else {
				sb.append("{\"status\":\"OK\", \"returnValue\":null}");
			}
			return sb.toString();
		} else {
			// An unknown service name is reported as SOA.NoSuchMethod, together with the service
			// and method that were asked for.
			throw new BusinessException("SOA.NoSuchMethod", "找不到相应的服务:"
					+ serviceName + "." + method);
		}
	}
  
    public void messageReceived(IoSession session, Object message) throws Exception {
        SocketServiceRequest request = (SocketServiceRequest)message;
        // Compact requests omit header fields. Once a login has set TOKEN on this session, the
        // stored values replace them; before login, a compact request keeps whatever it carried.
        if (request.getVersion() == SocketServiceRequest.VERSION_COMPACT && session.getAttribute(TOKEN) != null) {
        	request.setToken((String)session.getAttribute(TOKEN));
        	request.setCompanyUid((String)session.getAttribute(COMPANY_UID));
        	request.setDeviceUid((String)session.getAttribute(DEVICE_UID));
        	request.setDeviceType((Byte)session.getAttribute(DEVICE_TYPE));
        }
        
        SocketServiceResponse response = new SocketServiceResponse();
        service(session, request, response);
        
        // Copying the request id lets the client match this response to its request.
        response.setRequestId(request.getRequestId());
    	session.write(response);
    }  
 
    @Override
    public void sessionOpened(IoSession session) throws Exception {
    }  
  
    /**
     * Any exception raised in the handler or the I/O is logged, and the connection is then closed
     * immediately.
     */
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
    	logger.error("服务异常。", cause);
        session.close(true);  
    }  
}
