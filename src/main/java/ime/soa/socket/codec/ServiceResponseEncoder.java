/*
 * Encodes a socket service response by letting the message write itself into a growable buffer,
 * then hands the bytes to MINA.
 */
package ime.soa.socket.codec;

import ime.soa.socket.message.SocketServiceResponse;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class ServiceResponseEncoder implements MessageEncoder<SocketServiceResponse> {

	public void encode(IoSession session, SocketServiceResponse message, ProtocolEncoderOutput out) throws Exception {
		// 256 bytes is only a starting size; auto-expand grows the buffer for larger messages.
		IoBuffer buf = IoBuffer.allocate(256).setAutoExpand(true);
		message.encode(buf);
		// flip sets the limit to the bytes written and rewinds to 0. Without it, out would see an
		// empty buffer.
		buf.flip();
		out.write(buf);
	}
}
