/*
 * Single sign-on support that issues an ssoid at login and later maps it back onto a session
 * identity. Both login variants authenticate through LoginSession, create a random ssoid, and
 * store a LoginInfo for it in a shared concurrent map. Both validate variants accept an existing
 * login first, then the configured public ssoid, and then a stored ssoid whose recorded IP matches
 * the caller. A daemon thread started in the static initializer evicts entries that have been idle
 * for more than eight hours. validate refreshes an entry's lastActiveDate, which keeps that entry
 * alive.
 */
package ime.soa.sso;

import ime.core.Environment;
import ime.security.LoginSession;
import ime.security.Password;
import ime.soa.SystemManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 单点登录服务。
 *
 */
public class SSOService {
	private static Logger logger = Logger.getLogger(SSOService.class);

	public static final String SSO_PUBLIC_ID = "ime_public_ssoid";

	/**
	 * The map is shared by the login, validate and Shrinker threads. The ConcurrentHashMap allows
	 * them to read and write it without extra locking.
	 */
	private static Map<String, LoginInfo> ssoidMap =
			new ConcurrentHashMap<String, LoginInfo>();

	private static SSOService instance;

	private static Long ssoPublicDomainId = null;
	private static Long ssoPublicPrincipalId = null;

	// 生成不可预测的ssoid
	private static final SecureRandom ssoRandom = new SecureRandom();

	/**
	 * 内存回收线程。
	 *
	 */
	private class Shrinker extends Thread {

		@Override
		public void run() {
			// 8*60*60*1000 = 28,800,000 ms. The map is scanned once a minute, so an entry is
			// removed between 8 hours and 8 hours plus one minute after its last use.
			long maxMemoryIdleTimeMillis = 8 * 60 * 60 * 1000l;// 毫秒

			while (true)
				try {
					Thread.sleep(60 * 1000);
					if (ssoidMap != null) {
						Iterator<Map.Entry<String, LoginInfo>> iter = ssoidMap
								.entrySet().iterator();
						long now = new Date().getTime();
						// Stale keys are collected first and removed after the scan is finished.
						List<String> removeList = new ArrayList<String>();
						while (iter.hasNext()) {
							Map.Entry<String, LoginInfo> entry = iter.next();
							LoginInfo info = entry.getValue();
							if (info == null
									|| (now - info.lastActiveDate.getTime()) > maxMemoryIdleTimeMillis)
								removeList.add(entry.getKey());
						}
						for (int i = 0; i < removeList.size(); ++i)
							ssoidMap.remove(removeList.get(i));
					}
				} catch (InterruptedException e) {
					return;
				}
		}
	}

    /**
     * Holds the identity behind one ssoid. lastActiveDate is rewritten on each successful validate
     * and read by Shrinker to decide eviction.
     */
    public static class LoginInfo {
        public String ssoid;
        public long principalId;
        public String principalName;
        public long domainId;
        public Date lastActiveDate;
        public String requestIp;
    }

    static {
    	// The eviction thread starts once, when the class loads. As a daemon thread, it does not
    	// keep the JVM alive.
    	instance = new SSOService();

        Shrinker shrinker = instance.new Shrinker();
        shrinker.setDaemon(true);
        shrinker.start();
    }

    /**
     * 获取客户端Ip地址。
     * @param request
     * @return
     */
	public static String getRequestIp(HttpServletRequest request) {
		// The headers are tried in order, and the first one that is non-empty and not "unknown"
		// wins. If none qualifies, the socket's remote address is used.
		String ip = request.getHeader("x-forwarded-for");
        if(ip==null || ip.length()==0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if(ip==null || ip.length()==0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if(ip==null || ip.length()==0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        return ip;
	}

	/**
	 * 登录到平台。
	 * @param request
	 * @param loginId
	 * @param password
	 * @param domainName
	 * @return
	 * @throws Exception
	 */
	public static Map<String,Object> login(HttpServletRequest request,
			String loginId, String password, String domainName)
			throws Exception {
		HttpSession session = request.getSession();
		LoginSession loginSession = new LoginSession(session);
		// If loginSession.login throws, no ssoid is created or stored.
		Map<String,Object> result = loginSession.login(loginId, password, domainName);
		StringBuilder sb = new StringBuilder();
		sb.append(loginId).append("@").append(domainName);
		// Two random longs are appended to loginId@domain before hashing, so the same user logging
		// in twice gets different ssoids.
		sb.append("@").append(ssoRandom.nextLong()).append(ssoRandom.nextLong());
		String ssoid = Password.encode(sb.toString(), "MD5");

		LoginInfo loginInfo = new LoginInfo();
		// These values come from session attributes after login. Unboxing into the long fields
		// throws if the principal or domain attribute is missing.
		loginInfo.domainId = (Long)session.getAttribute("_Login_DomainID");
		loginInfo.principalId = (Long)session.getAttribute("_Login_PrincipalID");
		loginInfo.principalName = (String)session.getAttribute("_Login_Name");
		loginInfo.ssoid = ssoid;
		loginInfo.lastActiveDate = new Date();
		loginInfo.requestIp = getRequestIp(request);

		ssoidMap.put(ssoid, loginInfo);

		// The same value is returned under both keys, "ssoid" and "token".
		result.put("ssoid", ssoid);
		result.put("token", ssoid);
		return result;
	}

	/**
	 * 登录到平台。
	 * @param loginId
	 * @param password
	 * @param domainName
	 * @param requestIp
	 * @return
	 * @throws Exception
	 */
	public static Map<String,Object> login(String loginId, String password, String domainName,String requestIp)
			throws Exception {
		LoginSession loginSession = new LoginSession();
		Map<String,Object> result = loginSession.login(loginId, password, domainName);
		StringBuilder sb = new StringBuilder();
		sb.append(loginId).append("@").append(domainName);
		sb.append("@").append(ssoRandom.nextLong()).append(ssoRandom.nextLong());
		String ssoid = Password.encode(sb.toString(), "MD5");

		LoginInfo loginInfo = new LoginInfo();
		// The sessionless variant takes the identity from the result map instead of an HTTP
		// session, and records the IP given by the caller.
		loginInfo.domainId = (Long)result.get("domainId");
		loginInfo.principalId = (Long)result.get("principalId");
		loginInfo.principalName = (String)result.get("principalName");
		loginInfo.ssoid = ssoid;
		loginInfo.lastActiveDate = new Date();
		loginInfo.requestIp = requestIp;

		ssoidMap.put(ssoid, loginInfo);

		result.put("ssoid", ssoid);
		result.put("token", ssoid);
		return result;
	}

	/**
	 * 验证应用服务器。
	 * @param request
	 * @param ssoid
	 * @return
	 */
	public static boolean validatePeerApp(HttpServletRequest request,String ssoid){
		// 应用服务器还须以soa.xml中系统的签名请求（SOAServlet已验证该签名）
		String sysid = request.getParameter("sysid");
		// True only for the public ssoid combined with a sysid that SystemManager knows a key for.
		// Any other ssoid returns false.
		if(SSO_PUBLIC_ID.equals(ssoid) && sysid != null && sysid.length() > 0
				&& SystemManager.getInstance().getSystemKey(sysid) != null){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 验证是否已登录。
	 * @param request
	 * @param ssoid
	 * @return
	 */
	public static boolean validate(HttpServletRequest request,String ssoid) {
		HttpSession session = request.getSession();
		LoginSession.setHttpSession(session);
		// An existing login takes priority, so the ssoid is not consulted when the session is
		// already logged in. Otherwise ssoid must be non-null, because equals is called on it.
		if(LoginSession.isLogined()){
			return true;
		}else{
			if(ssoid.equals(SSO_PUBLIC_ID)){
				// The public ids are loaded lazily on first use and cached in the static fields.
				if((ssoPublicPrincipalId==null || ssoPublicDomainId==null) && !loadSSOPublicID()){
					return false;
				}
				// The public login sets the domain and principal only, and no login name.
				session.setAttribute("_Login_DomainID", ssoPublicDomainId);
				session.setAttribute("_Login_PrincipalID", ssoPublicPrincipalId);
				return true;
			}else{
				LoginInfo loginInfo = ssoidMap.get(ssoid);

				if (loginInfo == null)
					return false;

				// The IP check applies only when an IP was recorded at login. A request from a
				// different address is rejected.
				if(loginInfo.requestIp!=null && !loginInfo.requestIp.equals(getRequestIp(request))){
					return false;
				}

				session.setAttribute("_Login_DomainID", loginInfo.domainId);
				session.setAttribute("_Login_PrincipalID", loginInfo.principalId);
				session.setAttribute("_Login_Name", loginInfo.principalName);

				// This refresh is what keeps an ssoid that is in use from being evicted by
				// Shrinker.
				loginInfo.lastActiveDate = new Date();

				return true;
			}
		}
	}

	/**
	 * 验证是否已登录。
	 * @param ssoid
	 * @param requestIp
	 * @return
	 */
	public static boolean validate(String ssoid,String requestIp){
		// Follows the same steps as the HTTP variant, but compares the IP given by the caller and
		// writes the identity into a new LoginSession.
		LoginSession session = new LoginSession();
		if(LoginSession.isLogined()){
			return true;
		}else{
			if(ssoid.equals(SSO_PUBLIC_ID)){
				if((ssoPublicPrincipalId==null || ssoPublicDomainId==null) && !loadSSOPublicID()){
					return false;
				}
				session.setAttribute("_Login_DomainID", ssoPublicDomainId);
				session.setAttribute("_Login_PrincipalID", ssoPublicPrincipalId);
				return true;
			}else{
				LoginInfo loginInfo = ssoidMap.get(ssoid);

				if (loginInfo == null)
					return false;

				if(loginInfo.requestIp!=null && !loginInfo.requestIp.equals(requestIp)){
					return false;
				}

				session.setAttribute("_Login_DomainID", loginInfo.domainId);
				session.setAttribute("_Login_PrincipalID", loginInfo.principalId);
				session.setAttribute("_Login_Name", loginInfo.principalName);

				loginInfo.lastActiveDate = new Date();

				return true;
			}
		}
	}

	/**
	 * Reads the domainId and principalId attributes of /SSO/public-sso from the server XML. Any
	 * failure, such as a missing or non-numeric attribute, is logged and not thrown.
	 */
	private static boolean loadSSOPublicID(){
		try {
			Document doc = Environment.instance().getServerXml();
			Element el = (Element)doc.selectSingleNode("/SSO/public-sso");
			if(el!=null){
				ssoPublicDomainId = Long.valueOf(el.attributeValue("domainId"));
				ssoPublicPrincipalId = Long.valueOf(el.attributeValue("principalId"));
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// Success depends only on both cached ids being set, so values from an earlier load still
		// count if this read fails.
		if(ssoPublicPrincipalId==null || ssoPublicDomainId==null){
			return false;
		}else{
			return true;
		}
	}

}
