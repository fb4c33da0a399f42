/*
 * Single entry point that parses a JSON request, finds the named ISOAService, checks login when
 * the service asks for it, and returns the result as a JSON string. It returns null when the
 * service is unknown or the service returns no result.
 */
package ime.soa.service;

import ime.security.LoginSession;
import ime.soa.ISOAService;
import ime.soa.SOAServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务类，服务的执行入口
 * 做了简单封装，其它类可直接调用
 * 
 */
public class SOAService
{
	/**
	 * 服务调用
	 * 
	 * @param request 客户端请求的JSON串，如：
	 *            {
	 *               service:服务名称（对应ISOAService）
	 *               method:方法名称
	 *               args:调用参数（数组，包含arg0/arg1/..）
	 *               param:调用参数（对象）
	 *            }
	 * @return 返回JSON串
	 */
	public String call(String request) throws Exception
	{
		JSONObject req = new JSONObject(request);
		String serviceName = req.getString("service");
		String method = req.getString("method");
		JSONArray args = req.optJSONArray("args");
		JSONObject param = req.optJSONObject("param");
		if(param == null)
		{
			param = new JSONObject();
		}
		ISOAService service = SOAServiceManager.getInstance().getService(serviceName);
		if(service != null)
		{
			if(service.isMustLogined())
			{
		    	//检查登录
		    	LoginSession.checkLogin();
		    }
		    
			JSONObject result = null;
		    // When both are present, "args" wins and "param" is ignored; "param" defaults to an
		    // empty object so services never receive null.
		    if(args != null)
		    {
		    	result = service.doService(method,args);
			}
		    else
		    {
		    	result = service.doService(method,param);
		    }
			
		    if(result != null)
	        {
		  	    return result.toString();
		    }
		}
		
		return null;	
	}		
}
