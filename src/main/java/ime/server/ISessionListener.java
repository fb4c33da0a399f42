/*
 * Callbacks that ServerMonitor invokes for each HTTP session created or destroyed.
 */
package ime.server;

import javax.servlet.http.HttpSession;

/**
 * 会话监听器
 */
public interface ISessionListener
{
	void sessionCreated(HttpSession session);
	void sessionDestroyed(HttpSession session);
}
