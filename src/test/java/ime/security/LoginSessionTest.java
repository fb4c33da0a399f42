package ime.security;

import static org.junit.Assert.*;

import apf.util.BusinessException;

import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class LoginSessionTest
{
	/**
	 * Returns the error code of the BusinessException the call must throw. Any other outcome fails
	 * the test.
	 */
	private static String code(ThrowingRunnable call)
	{
		return assertThrows(BusinessException.class, call).getErrorCode();
	}

	@Test
	public void loginSetsTheThreadsStateAndErrorsWhenNotLoggedIn() throws Exception
	{
		// Constructing a LoginSession clears the thread's login, as the last assertion shows, so
		// the test starts logged out whatever ran before it.
		LoginSession ls = new LoginSession();
		assertFalse(LoginSession.isLogined());
		assertEquals("NOT_LOGIN", code(LoginSession::checkLogin));
		assertEquals("NOT_LOGIN", code(LoginSession::currentPrincipalId));
		assertEquals("NOT_LOGIN", code(LoginSession::currentDomainId));
		assertEquals("NOT_LOGIN", code(LoginSession::currentLoginName));
		assertEquals("LOGIN_FAILED", code(() -> ls.login("admin", "wrong", "root")));
		// An unknown domain fails with the same code as a wrong password.
		assertEquals("LOGIN_FAILED", code(() -> ls.login("admin", "admin123", "nodomain")));
		// auth checks the credentials and returns the principal without binding it to the thread.
		assertEquals(2L, LoginSession.auth("guest", "guest", "root").getId());
		assertFalse("auth binds nothing", LoginSession.isLogined());

		Map<String, Object> r = ls.login("admin", "admin123", "root");
		assertEquals(1L, r.get("principalId"));
		assertEquals(1L, r.get("domainId"));
		assertTrue(LoginSession.isLogined());
		assertEquals(1L, LoginSession.currentPrincipalId());
		assertEquals(1L, LoginSession.currentDomainId());
		assertEquals(r.get("principalName"), LoginSession.currentLoginName());
		assertEquals(1L, LoginSession.getLoginInfo().get("principalId"));

		new LoginSession();
		assertFalse("a new LoginSession replaces the thread's", LoginSession.isLogined());
	}
}
