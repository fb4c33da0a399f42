package ime.soa.socket;

import ime.soa.socket.codec.ServiceCodecFactory;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class NetServer {
	private NioSocketAcceptor acceptor;

	public void start(int port) throws IOException {
		ServerIoHandler handler = new ServerIoHandler();
		acceptor = new NioSocketAcceptor();
		acceptor.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(new ServiceCodecFactory(true)));
		acceptor.setDefaultLocalAddresses(new InetSocketAddress(port));
		acceptor.setHandler(handler);
		acceptor.bind();
	}

	public void stop() {
		if (acceptor != null) {
			acceptor.unbind();
			acceptor.dispose(false);
		}
	}
}
