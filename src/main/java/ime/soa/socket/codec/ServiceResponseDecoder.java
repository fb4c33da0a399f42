/*
 * Recognizes and decodes response frames for the client codec. It uses the same header layout as
 * requests, a 2-byte pack id followed by a 2-byte length, both big-endian, but accepts only the
 * response pack id. Once the full frame is present, decode hands the buffer to a new
 * SocketServiceResponse to parse.
 */
package ime.soa.socket.codec;

import ime.soa.socket.message.SocketServiceResponse;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class ServiceResponseDecoder implements MessageDecoder {
	public MessageDecoderResult decodable(IoSession session, IoBuffer in) {
		// the header (pack id + length) is not complete yet
		if(in.remaining()<4){
			return MessageDecoderResult.NEED_DATA;
		}
		int packId = 0;
		int len = 0;
		int hb = in.get();
		int lb = in.get();
		// The high byte is masked and shifted by 8, so bytes 0x12 0x34 give 0x1234; the masks stop
		// negative bytes from sign-extending.
		packId += ((hb & 0xff) << 8);
		packId += (lb & 0xff);
		hb = in.get();
		lb = in.get();
		len += ((hb & 0xff) << 8);
		len += (lb & 0xff);
		// A request frame or any other pack id is reported as NOT_OK, so it is not parsed as a
		// response.
		if(packId != SocketServiceResponse.PACK_ID){
			return MessageDecoderResult.NOT_OK;
		}
		// The length includes the 4 header bytes, so a frame of length 4 needs nothing more and
		// counts as complete right away.
		if(in.remaining()<len-4){
			return MessageDecoderResult.NEED_DATA;
		}
		return MessageDecoderResult.OK;
	}

	public MessageDecoderResult decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		SocketServiceResponse message = new SocketServiceResponse();
		message.decode(in);
		out.write(message);
		return MessageDecoderResult.OK;
	}

	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
		//do nothing
	}
}
