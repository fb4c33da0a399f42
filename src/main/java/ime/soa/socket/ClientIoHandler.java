/*
 * Client-side MINA handler that, as soon as a connection opens, sends one fixed login request and
 * then prints the body of each response it receives. The JSON body names the target service, its
 * method and its parameters. The header fields set next to it (company, device, request id, sign,
 * timestamp, token) are what the server handler checks before it dispatches the call.
 */
package ime.soa.socket;

import ime.soa.socket.message.SocketServiceRequest;
import ime.soa.socket.message.SocketServiceResponse;

import java.util.Date;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.json.JSONObject;

public class ClientIoHandler extends IoHandlerAdapter {
	
 
    @Override  
    public void sessionOpened(IoSession session) throws Exception {
    	SocketServiceRequest request = new SocketServiceRequest();
    	JSONObject req = new JSONObject();
    	
        req.put("service", "MMSService");
        req.put("method", "login");
		JSONObject param = new JSONObject();
        param.put("loginId", "1001");
        param.put("password", "<password>");
        req.put("param", param);
        
    	// The body is the serialized JSON text, while the identity and signing values are set as
    	// separate fields of the request object.
    	request.setBody(req.toString());
        request.setCompanyUid("0A00000000059498");
        request.setDeviceUid("0B00000000154285");
        request.setDeviceType((byte)2);
        request.setRequestId("2123456789012345");
        request.setSign("B9944CD72189427D8342E81BBACF1858");
        request.setTimestamp(new Date());
        request.setToken("41234567890123452123456789012345");
        
        // The write passes through the connector's codec filter, which turns the request object
        // into a frame.
        session.write(request);
    }  
  
    @Override  
    public void sessionClosed(IoSession session) throws Exception {
        super.sessionClosed(session);  
    }  
  
    public void exceptionCaught(IoSession session, Throwable cause)  
            throws Exception {  
        session.close(true);  
    }  
  
    public void messageReceived(IoSession session, Object message)  
    throws Exception {  
    	// This cast holds because the client codec registers only a response decoder, so only
    	// SocketServiceResponse objects arrive here.
    	SocketServiceResponse response = (SocketServiceResponse)message;
    	System.out.println("service response received : "+response.getBody());
    }  
}
