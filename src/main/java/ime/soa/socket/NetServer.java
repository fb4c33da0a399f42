/*
 * Servlet context listener that runs a MINA TCP acceptor alongside the web application. On startup
 * it reads the port from the context init parameter ime.soa.port, or uses 7832 when the parameter
 * is absent. It then binds with the server-side codec and a ServerIoHandler, and on shutdown it
 * unbinds and disposes the acceptor. The acceptor field stays null until start runs, which is why
 * stop checks it.
 */
package ime.soa.socket;

import ime.soa.socket.codec.ServiceCodecFactory;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class NetServer implements ServletContextListener {
	private NioSocketAcceptor acceptor;

	public void start(int port) throws IOException {
		ServerIoHandler handler = new ServerIoHandler();
		acceptor = new NioSocketAcceptor();
		acceptor.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(new ServiceCodecFactory(true)));
		acceptor.setDefaultLocalAddresses(new InetSocketAddress(port));
		acceptor.setReuseAddress(true); // 重启时端口上可能还有 TIME_WAIT 连接
		acceptor.setHandler(handler);
		acceptor.bind();
	}

	public void stop() {
		if (acceptor != null) {
			acceptor.unbind();
			// With false, dispose does not wait for the acceptor's threads to finish.
			acceptor.dispose(false);
		}
	}

	public void contextInitialized(ServletContextEvent sce) {
		String port = sce.getServletContext().getInitParameter("ime.soa.port");
		try {
			start(port == null ? 7832 : Integer.parseInt(port.trim()));
		} catch (IOException e) {
			// A bind failure is only logged, so the web application still starts without the
			// socket service.
			Logger.getLogger(NetServer.class).error("NetServer 启动失败", e);
		}
	}

	public void contextDestroyed(ServletContextEvent sce) {
		stop();
	}
}
