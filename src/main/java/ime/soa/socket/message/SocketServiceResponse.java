/*
 * Encodes and decodes the server reply packet, which holds a fixed 15-byte header, a GBK body and
 * a 2-byte tail. encode checks the body and request id, then writes the length and fields in
 * order; decode reads them back, checking the head, length, packet type and tail. Both methods
 * move the buffer position.
 */
package ime.soa.socket.message;

import apf.util.RSAUtil;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 服务器端应答：
 * <pre>
 * byte[2]	, 同步头	        0X 80  0X BF
 * byte[2]  , 包总长
 * byte	, 包类型		        2
 * byte, 版本号                 1
 * byte  消息正文类型           1=JSON
 * byte[8]	, 请求Id
 * byte[], 消息正文, GBK编码
 * byte[2], 尾校验              0X 80  0X EF
 * </pre>
 */
public class SocketServiceResponse extends AbstractMessage {
	
	public static int PACK_ID = 0X80BF;	//同步头
	public static int TAIL_ID = 0X80EF;	//尾校验
	
	public static byte PACK_TYPE = 2;	//包类型
	
	public static byte VERSION = 1;
	
	/**
	 * 15 is the sum of head 2, length 2, packet type 1, version 1, body type 1 and request id 8.
	 */
	private static short HEAD_LEN = 15;//消息体开始字节数
	
	private String requestId;	//请求ID
	
	private String body;		//消息内容
	
	private byte bodyType = SocketServiceRequest.REQ_TYPE_JSON;  //消息类型
	
	public SocketServiceResponse(){}
	
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * 编码
	 * @param buffer
	 * @throws Exception
	 */
	public void encode(IoBuffer buffer) throws Exception{
		if(this.body==null){
			throw new Exception("请求数据不能为空。");
		}
		// The request id must have 16 characters, which the encoder turns into the 8-byte id
		// field.
		if(this.requestId==null
				||this.requestId.length()!=16){
			throw new Exception("requestId格式错误。");
		}
		
		byte[] body = this.body.getBytes("GBK");
		
		short len;//包长度
		// For example, a 20-byte body gives 15+2+20 = 37, which is written as 0x00 0x25.
		len = (short) (HEAD_LEN + 2 + body.length);
		
		int hc = (byte)((PACK_ID>>>8)&0x00FF);
		int lc = (byte)(PACK_ID&0x00FF);
		buffer.put((byte)hc);
		buffer.put((byte)lc);
		
		hc = (byte)((len>>>8)&0x00FF);
		lc = (byte)(len&0x00FF);
		buffer.put((byte)hc);
		buffer.put((byte)lc);
		
		buffer.put(PACK_TYPE);//包类型
		buffer.put(VERSION);  //版本
		buffer.put(bodyType); //消息类型
		
		buffer.put(RSAUtil.hex2byte(requestId));
		
		buffer.put(body);
		
		hc = (byte)((TAIL_ID>>>8)&0x00FF);
		lc = (byte)(TAIL_ID&0x00FF);
		buffer.put((byte)hc);
		buffer.put((byte)lc);
	}
	
	/**
	 * 解码
	 * @param buffer
	 * @throws Exception
	 */
	public void decode(IoBuffer buffer) throws Exception{
		int packId = 0;
		int len = 0;
		
		byte hb = buffer.get();
		byte lb = buffer.get();
		packId += ((hb&0x00FF)<<8);
		packId += (lb&0x00FF);
		
		hb = buffer.get();
		lb = buffer.get();
		len += ((hb&0x00FF)<<8);
		len += (lb&0x00FF);
		
		if(buffer.remaining()<(len-4)){
			throw new Exception("包长度不足。");
		}
		
		if(packId!=PACK_ID){
			throw new Exception("无效包。");
		}
		
		byte packType = buffer.get();
		if(packType!=PACK_TYPE){
			throw new Exception("包类型错误。");
		}
		
		// The version byte is read to move past it; its value is neither checked nor kept.
		buffer.get();
		
		this.bodyType = buffer.get();
		
		byte[] bytes = new byte[16];
		buffer.get(bytes, 0, 8);
		this.requestId = RSAUtil.byte2hex(bytes, 0, 8);

		// The body size is the declared total minus the header and the 2 tail bytes. For example,
		// len 37 gives a 20-byte body.
		byte[] body = new byte[len-HEAD_LEN-2];
		buffer.get(body);
		this.body = new String(body, "GBK");
		
		int tailId = 0;
		hb = buffer.get();
		lb = buffer.get();
		tailId += ((hb&0x00FF)<<8);
		tailId += (lb&0x00FF);
		if(tailId!=TAIL_ID){
			throw new Exception("无效包。");
		}
	}
		
}
