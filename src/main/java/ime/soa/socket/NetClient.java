/*
 * Command-line client that connects to the service port with the client-side codec and a
 * ClientIoHandler. It retries every five seconds until the connection succeeds, then blocks until
 * the session closes and disposes the connector. The host comes from the system property
 * ime.soa.host and falls back to the built-in constant; the port is fixed.
 */
package ime.soa.socket;

import ime.soa.socket.codec.ServiceCodecFactory;

import java.net.InetSocketAddress;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class NetClient {
    /** 服务器名称*/
	private static final String HOSTNAME = "203.0.113.10";

    /** 连接端口*/
	private static final int PORT = 7832;

    /** 连接超时时间*/
	private static final long CONNECT_TIMEOUT = 30 * 1000L; // 30 seconds

	public static void main(String[] args) throws Throwable {
		NioSocketConnector connector = new NioSocketConnector();
		// 设置连接超时检查时间
		connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
		// 添加过滤器
		connector.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(new ServiceCodecFactory(false)));
		connector.setHandler(new ClientIoHandler());
		IoSession session;
		// When a connect attempt fails, getSession throws RuntimeIoException, so the loop pauses
		// and tries again rather than ending.
		while (true) {
			try {
				ConnectFuture future = connector
						.connect(new InetSocketAddress(System.getProperty("ime.soa.host", HOSTNAME), PORT));
				// 等待连接创建完成
				future.awaitUninterruptibly();
				session = future.getSession();
				Thread.sleep(5000);
				break;
			} catch (RuntimeIoException e) {
				System.err.println("Failed to connect.");
				e.printStackTrace();
				Thread.sleep(5000);
			}
		}
		// The main thread parks here while the handler does all the work on the session.
		session.getCloseFuture().awaitUninterruptibly();// 等待连接断开
		// Dispose releases the connector's I/O resources and runs only after the session has
		// closed.
		connector.dispose();
	}

}
