/*
 * Keeps login state per thread: each new LoginSession binds itself to the current thread. State
 * lives in an HttpSession or, without one, in a private map. login verifies credentials through
 * auth and PrincipalService and then writes the login attributes. The static current* accessors
 * read those attributes back from the thread's binding.
 */
package ime.security;

import apf.util.BusinessException;

import ime.core.Environment;
import ime.security.entity.Principal;
import ime.security.services.PrincipalService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 当前线程的登录状态：保存在绑定的HttpSession中，无HttpSession时（如socket请求）保存在自身的Map中。
 */
public class LoginSession
{
	/**
	 * The binding is made by the constructors and removed only in onHttpSessionClosed.
	 */
	private static final ThreadLocal<LoginSession> current = new ThreadLocal<LoginSession>();
	private static final String[] LOGIN_ATTRIBUTES = { "_Login_DomainID", "_Login_PrincipalID", "_Login_Name", "_LoginInfo", "_user" };

	private HttpSession session;
	private Map<String, Object> attributes;

	public LoginSession(HttpServletRequest request, HttpServletResponse response)
	{
		// request.getSession() creates a session when the request has none.
		this(request.getSession());
	}

	public LoginSession(HttpSession session)
	{
		this.session = session;
		// Constructing the object is enough to replace the current thread's binding.
		current.set(this);
	}

	public LoginSession()
	{
		this.attributes = new HashMap<String, Object>();
		current.set(this);
	}

	public static void setHttpSession(HttpSession session)
	{
		new LoginSession(session);
	}

	public Object getAttribute(String name)
	{
		return session != null ? session.getAttribute(name) : attributes.get(name);
	}

	public void setAttribute(String name, Object value)
	{
		if (session != null)
			session.setAttribute(name, value);
		else
			attributes.put(name, value);
	}

	/**
	 * 登录：校验用户与密码，在本会话中记下登录信息，返回 principalId、principalName、domainId。
	 */
	public Map<String, Object> login(String loginId, String password, String domainName) throws Exception
	{
		Principal principal = auth(loginId, password, domainName);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("principalId", principal.getId());
		result.put("principalName", principal.getName());
		result.put("domainId", principal.getDomain().getId());

		// The login info starts as a copy of the system properties, with principalId,
		// principalName and domainId overlaid on top.
		Map<String, Object> info = new HashMap<String, Object>(Environment.instance().getSystemProperties());
		info.putAll(result);
		// The cached _user entry is cleared so that no value from an earlier login survives.
		setAttribute("_user", null);
		setAttribute("_Login_DomainID", result.get("domainId"));
		setAttribute("_Login_PrincipalID", result.get("principalId"));
		setAttribute("_Login_Name", principal.getName());
		setAttribute("_LoginInfo", info);
		return result;
	}

	/**
	 * 只校验用户与密码，不改变登录状态；错误时抛出异常。
	 */
	public static Principal auth(String loginId, String password, String domainName) throws Exception
	{
		Principal principal = new PrincipalService().findPrincipal(loginId, domainName);
		// The password's uppercase MD5 hex is compared to the stored value without regard to case.
		// An unknown user and a wrong password raise the same LOGIN_FAILED error.
		if (principal == null || !Password.encode(password, "MD5").equalsIgnoreCase(principal.getPassword()))
			throw new BusinessException("LOGIN_FAILED", "用户名或密码错误。");
		return principal;
	}

	public static boolean isLogined()
	{
		return getCurrentAttribute("_Login_PrincipalID") != null;
	}

	public static void checkLogin() throws BusinessException
	{
		if (!isLogined())
			throw new BusinessException("NOT_LOGIN", "用户尚未登入。");
	}

	public static long currentPrincipalId() throws BusinessException
	{
		checkLogin();
		// checkLogin has already guaranteed the attribute is non-null, so the unboxing cannot hit
		// null.
		return (Long) getCurrentAttribute("_Login_PrincipalID");
	}

	public static long currentDomainId() throws BusinessException
	{
		checkLogin();
		return (Long) getCurrentAttribute("_Login_DomainID");
	}

	public static String currentLoginName() throws BusinessException
	{
		checkLogin();
		return (String) getCurrentAttribute("_Login_Name");
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getLoginInfo()
	{
		return (Map<String, Object>) getCurrentAttribute("_LoginInfo");
	}

	public static Object getCurrentAttribute(String name)
	{
		LoginSession ls = current.get();
		return ls == null ? null : ls.getAttribute(name);
	}

	public static void setCurrentAttribute(String name, Object value)
	{
		LoginSession ls = current.get();
		// Without a binding on this thread the write is silently dropped.
		if (ls != null)
			ls.setAttribute(name, value);
	}

	/**
	 * HttpSession关闭时结束其登录：清除登录属性，并解除与当前线程的绑定。
	 */
	public static void onHttpSessionClosed(HttpSession session)
	{
		for (String name : LOGIN_ATTRIBUTES)
			session.removeAttribute(name);
		LoginSession ls = current.get();
		// The thread is unbound only when it is bound to the session being closed, so a binding to
		// another session is left alone.
		if (ls != null && ls.session == session)
			current.remove();
	}
}
