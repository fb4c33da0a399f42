/*
 * Encodes and decodes the client request packet of a binary socket protocol over a MINA IoBuffer,
 * in a full or a compact layout chosen by the version byte. encode checks the string fields,
 * computes the total length and writes the fields in a fixed order, ending with the tail marker.
 * decode reads the same fields back in that order, rejects a bad head, length, packet type or
 * tail, and fills the fields from the buffer. Both methods advance the buffer position, so a
 * single packet must start at the current position. The fields are set through the setters before
 * encode and read through the getters after decode.
 */
package ime.soa.socket.message;

import apf.util.RSAUtil;

import java.util.Calendar;
import java.util.Date;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 客户端：
 * <pre>
 * byte[2], 同步头	        0X 80  0X BF
 * byte[2],包总长           
 * byte	, 包类型		              1
 * byte , 版本号                 1=完整；2=精简
 * byte , 消息正文类型           1=JSON
 * byte , 设备类型（仅完整）
 * byte[8], 请求Id      
 * byte[7], 消息发送时间
 * byte[8], 公司/企业Id（仅完整）
 * byte[8], 设备Id（仅完整）
 * byte[16],信息签名：sign
 * byte[16],令牌：token（仅完整）
 * byte[], 消息正文, GBK编码
 * byte[2], 校验尾              0X 80  0X EF
 * </pre>
 * 服务器端应答：
 * <pre>
 * byte[2]	, 同步头	        0X 80  0X BF
 * byte[2]  , 包总长
 * byte	    , 包类型		        2
 * byte     , 版本号               1
 * byte     , 消息正文类型          1=JSON
 * byte[8]	, 请求Id
 * byte[], 消息正文, GBK编码
 * byte[2], 校验尾              0X 80  0X EF
 * </pre>
 */
public class SocketServiceRequest extends AbstractMessage {
	
	/**
	 * The head and tail markers are written and read as two big-endian bytes; for PACK_ID these
	 * are 0x80 then 0xBF.
	 */
	public static int PACK_ID = 0X80BF;	//同步头
	public static int TAIL_ID = 0X80EF;	//尾校验
	
	public static byte PACK_TYPE = 1;	//包类型
	
	public static byte VERSION_FULL = 1;//版本号：完整消息
	public static byte VERSION_COMPACT = 2;//精简消息
	
	public static byte REQ_TYPE_JSON = 1;	//消息类型：json 
	
	/**
	 * 71 is the sum of the full header fields before the body: 2+2+1+1+1+1+8+7+8+8+16+16. The
	 * compact layout drops device type, company id, device id and token (1+8+8+16), giving 38.
	 */
	private static short HEAD_LEN_FULL = 71;//消息体开始字节数
	private static short HEAD_LEN_COMPACT = 38;//消息体开始字节数
	
	private String requestId;	//请求ID
	private String companyUid;	//公司
	private String deviceUid;	//设备ID
	private byte deviceType;	//设备类型
	private Date timestamp;		//发送时间
	private String sign;		//签名
	private String token;		//令牌
	
	private String body;		//消息内容
	
	private byte bodyType = REQ_TYPE_JSON;  //消息类型
	
	private byte version = VERSION_FULL;  //版本号
	
	public SocketServiceRequest(){}
	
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
	public String getCompanyUid() {
		return companyUid;
	}
	public void setCompanyUid(String companyUid) {
		this.companyUid = companyUid;
	}
	public String getDeviceUid() {
		return deviceUid;
	}
	public void setDeviceUid(String deviceUid) {
		this.deviceUid = deviceUid;
	}
	public byte getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(byte deviceType) {
		this.deviceType = deviceType;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public byte getVersion() {
		return version;
	}
	public void setVersion(byte version) {
		this.version = version;
	}
	
	/**
	 * Packs a date into 7 bytes. The year is split into its first two and last two digits so each
	 * fits in one byte. The month is stored 1-based because Calendar months start at 0.
	 */
	public static byte[] encodeDate(Date date){
		byte[] bytes = new byte[7];
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		int hy = year/100;
		int ly = year-hy*100;
		bytes[0] = (byte)hy;
		bytes[1] = (byte)ly;
		bytes[2] = (byte) (cal.get(Calendar.MONTH) +1);
		bytes[3] = (byte) cal.get(Calendar.DAY_OF_MONTH);
		bytes[4] = (byte) cal.get(Calendar.HOUR_OF_DAY);
		bytes[5] = (byte) cal.get(Calendar.MINUTE);
		bytes[6] = (byte) cal.get(Calendar.SECOND);
		return bytes;
	}
	
	/**
	 * Reverses encodeDate: the year is rebuilt as bytes[0]*100+bytes[1] and 1 is subtracted from
	 * the month. Only the first 7 bytes of the array are read.
	 */
	public static Date decodeDate(byte[] bytes){
		Calendar cal = Calendar.getInstance();
		int year = (bytes[0])*100+(bytes[1]);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, bytes[2]-1);
		cal.set(Calendar.DAY_OF_MONTH, bytes[3]);
		cal.set(Calendar.HOUR_OF_DAY, bytes[4]);
		cal.set(Calendar.MINUTE, bytes[5]);
		cal.set(Calendar.SECOND, bytes[6]);
		return cal.getTime();
	}
	
	/**
	 * 编码
	 * @param buffer
	 * @throws Exception
	 */
	public void encode(IoBuffer buffer) throws Exception{
		
		// Every check runs before anything is written, so a failed check leaves the buffer
		// untouched. Company id, device id and token are required only in the full version. Each
		// length check matches its field width: 16 characters for an 8-byte field and 32 for a
		// 16-byte field.
		if(this.body==null){
			throw new Exception("请求数据不能为空。");
		}
		if(version==VERSION_FULL && (this.companyUid==null
				||this.companyUid.length()!=16)){
			throw new Exception("companyUid格式错误。");
		}
		if(version==VERSION_FULL && (this.deviceUid==null
				||this.deviceUid.length()!=16)){
			throw new Exception("deviceUid格式错误。");
		}
		if(this.requestId==null
				||this.requestId.length()!=16){
			throw new Exception("requestId格式错误。");
		}
		if(this.sign==null
				||this.sign.length()!=32){
			throw new Exception("sign格式错误。");
		}
		if(version==VERSION_FULL && (this.token==null
				||this.token.length()!=32)){
			throw new Exception("token格式错误。");
		}
		
		byte[] body = this.body.getBytes("GBK");
		
		short len;//包长度
		if(version==VERSION_FULL){
			// The total length counts the header, the body and the 2 tail bytes. For example, a
			// full packet with a 10-byte GBK body gives 71+2+10 = 83, which is written as 0x00
			// 0x53.
			len = (short) (HEAD_LEN_FULL + 2 + body.length);
		}else{
			len = (short) (HEAD_LEN_COMPACT + 2 + body.length);
		}
		
		// Each 16-bit value is split into a high byte and a low byte and written big-endian.
		// decode reassembles them in the same order.
		int hc = (byte)((PACK_ID>>>8)&0x00FF);
		int lc = (byte)(PACK_ID&0x00FF);
		buffer.put((byte)hc);
		buffer.put((byte)lc);
		
		hc = (byte)((len>>>8)&0x00FF);
		lc = (byte)(len&0x00FF);
		buffer.put((byte)hc);
		buffer.put((byte)lc);
		
		buffer.put(PACK_TYPE);//包类型
		buffer.put(version);//版本号
		buffer.put(bodyType);//消息正文类型
		
		// The field order here must match decode exactly, because the packet carries no field tags
		// and decode finds each field by its position alone.
		if(version==VERSION_FULL){
			buffer.put(deviceType); //设备类型
		}
		
		buffer.put(RSAUtil.hex2byte(requestId));
		
		buffer.put(encodeDate(timestamp));
		
		if(version==VERSION_FULL){
			buffer.put(RSAUtil.hex2byte(companyUid));
		}
		
		if(version==VERSION_FULL){
			buffer.put(RSAUtil.hex2byte(deviceUid));
		}
		buffer.put(RSAUtil.hex2byte(sign));
		if(version==VERSION_FULL){
			buffer.put(RSAUtil.hex2byte(token));
		}
		
		buffer.put(body);
		
		hc = (byte)((TAIL_ID>>>8)&0x00FF);
		lc = (byte)(TAIL_ID&0x00FF);
		buffer.put((byte)hc);
		buffer.put((byte)lc);
	}
	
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
		
		// Four bytes have already been read, so the rest of the packet needs at least len-4 more
		// bytes. With fewer, decode fails before reading anything past the length field.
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
		
		// The version byte decides which fields come next. Any value other than VERSION_FULL is
		// read with the compact layout.
		this.version = buffer.get();
		
		this.bodyType = buffer.get();
		
		if(version==VERSION_FULL){
			this.deviceType = buffer.get();
		}
		
		// One 16-byte scratch array is reused for every fixed field. Each read fills only the
		// leading bytes that the next conversion uses.
		byte[] bytes = new byte[16];
		buffer.get(bytes, 0, 8);
		this.requestId = RSAUtil.byte2hex(bytes, 0, 8);
		
		buffer.get(bytes, 0, 7);
		this.timestamp = decodeDate(bytes);
		
		if(version==VERSION_FULL){
			buffer.get(bytes, 0, 8);
			this.companyUid = RSAUtil.byte2hex(bytes, 0, 8);
		}
		
		if(version==VERSION_FULL){
			buffer.get(bytes, 0, 8);
			this.deviceUid = RSAUtil.byte2hex(bytes, 0, 8);
		}
		
		buffer.get(bytes, 0, 16);
		this.sign = RSAUtil.byte2hex(bytes, 0, 16);
		if(version==VERSION_FULL){
			buffer.get(bytes, 0, 16);
			this.token = RSAUtil.byte2hex(bytes, 0, 16);
		}
		
		byte[] body;
		// The body length comes from the declared total. For example, a compact packet declaring
		// len 50 has a body of 50-38-2 = 10 bytes.
		if(version==VERSION_FULL){
			body = new byte[len-HEAD_LEN_FULL-2];
		}else{
			body = new byte[len-HEAD_LEN_COMPACT-2];
		}
		buffer.get(body);
		this.body = new String(body, "GBK");
		
		// The tail is checked only after the body has been read, so a length that does not match
		// the real body shows up here as an invalid packet.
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
