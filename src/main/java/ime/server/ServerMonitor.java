/*
 * Counts live HTTP sessions as the servlet container reports their creation and destruction, and
 * relays each event to registered ISessionListener callbacks. The counter and the listener list
 * are static, so the container's instance and the one returned by getInstance share them. On
 * destruction the listeners run first and LoginSession is notified afterwards.
 */
package ime.server;

import ime.security.LoginSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Http会话实现类
 */
public class ServerMonitor implements HttpSessionListener
{
	/**
	 * Static and atomic, so every instance updates one shared count.
	 */
	private static AtomicInteger onlineCount = new AtomicInteger();

	private static ServerMonitor instance = null;
	
	/**
	 * Shared by all instances; addSessionListener and removeSessionListener are static for that
	 * reason.
	 */
	private static List<ISessionListener> listeners = new ArrayList<ISessionListener>();

	public static ServerMonitor getInstance()
	{
		if (instance == null)
			instance = new ServerMonitor();
		return instance;
	}

	/**
	 * 取在线会话数
	 * @return 在线会话数
	 */
	public int getOnlineCount()
	{
		return onlineCount.get();
	}
	
	/**
	 * 添加会话监听器
	 * @param listener 会话监听器
	 */
	public static void addSessionListener(ISessionListener listener)
	{
		// A listener already present is not added again, so it is called at most once per event.
		if(!listeners.contains(listener))
			listeners.add(listener);
	}
	
	/**
	 * 删除会话监听器
	 * @param listener 会话监听器
	 */
	public static void removeSessionListener(ISessionListener listener)
	{
		if(listeners.contains(listener))
			listeners.remove(listener);
	}

	/*
	 * 会话创建时触发
	 * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionCreated(HttpSessionEvent event)
	{
		onlineCount.incrementAndGet();
		HttpSession session = event.getSession();
		// Listeners are called in registration order.
		for(ISessionListener listener : listeners){
			listener.sessionCreated(session);
		}
	}

	/*
	 * 会话注销时触发
	 * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionDestroyed(HttpSessionEvent event)
	{
		// Decrements but stops at zero, so a destroy with no matching create cannot make the count
		// negative.
		onlineCount.updateAndGet(n -> n > 0 ? n - 1 : 0);
		
		HttpSession session = event.getSession();
		for(ISessionListener listener : listeners){
			listener.sessionDestroyed(session);
		}
		
		// Runs after every listener; an exception from a listener skips this step.
		LoginSession.onHttpSessionClosed(session);
	}
}
