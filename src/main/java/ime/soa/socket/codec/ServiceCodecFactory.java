/*
 * Builds the demultiplexing codec for one side of the connection. The server encodes responses and
 * decodes requests, and the client does the reverse, so each side decodes only what the other side
 * sends.
 */
package ime.soa.socket.codec;

import ime.soa.socket.message.SocketServiceRequest;
import ime.soa.socket.message.SocketServiceResponse;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class ServiceCodecFactory extends DemuxingProtocolCodecFactory{
	/**
	 * isServer true是官网(服务端)生成 或者说是用来向客户端发送的， false则反之
	 */
	public ServiceCodecFactory(boolean isServer){
		if(isServer){
			addMessageEncoder(SocketServiceResponse.class,
					ServiceResponseEncoder.class);
			addMessageDecoder(ServiceRequestDecoder.class);
		}
		else{
			addMessageEncoder(SocketServiceRequest.class,
					ServiceRequestEncoder.class);
			addMessageDecoder(ServiceResponseDecoder.class);
		}
	}
}
