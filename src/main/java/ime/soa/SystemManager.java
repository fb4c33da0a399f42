/*
 * Holds the registry of external systems allowed to call the SOA interface and checks incoming
 * calls against it. A lazily created singleton fills a sysid-keyed map from soa.xml on first
 * access, and the addSystem overloads can add or replace entries later. validateRequest looks up
 * the entry for a sysid and checks, in order, the client IP, the MD5 or SHA1WithRSA signature and
 * the timestamp window. If all pass, it puts the system's bound principal into the HTTP session.
 * signData uses the same entries to sign outgoing results.
 */
package ime.soa;

import apf.framework.Framework;
import apf.util.BusinessException;

import ime.security.LoginSession;
import ime.security.entity.Principal;
import ime.security.services.PrincipalService;
import ime.security.util.RSAUtil;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * SOA系统管理
 */
public class SystemManager
{
	private static Logger logger = Logger.getLogger(SystemManager.class);
	
	/**
	 * Per-system settings; instances are created only through addSystem and kept in systemMap
	 * under their id.
	 */
	public class System
	{
		public String id;
		public String signKey;		//签名密钥:md5的密钥或rsa的公钥
		public String privateKey;	//响应签名用的rsa私钥
		public String[] allowedIP;
		public long timerange = TIMESTAMP_RANGE;	//时间戳允许的范围（毫秒）
		public String signMethod = "MD5";
		public RSAUtil rsaUtil = null;
		/**
		 * Principal whose domain, id and name validateRequest writes into the session after a
		 * successful check; when null, no session attributes are set.
		 */
		public Principal user = null;
		/**
		 * Read through isSignResultData; only the eight-argument addSystem sets it to true.
		 */
		public boolean signResultData = false;    //是否对返回结果签名
	}

	public final static long TIMESTAMP_RANGE = 10*60*1000;	//默认10分钟
	private static SystemManager systemManager = null;
	private Map<String,System> systemMap = null;
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own parser for request
	 * timestamps such as "2020-01-01 12:00:00".
	 */
	private ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	/**
	 * Default used by the six-argument validateRequest; the seven-argument overload ignores this
	 * field and uses its own flag.
	 */
	private boolean validateTimestamp = true;	//是否验证时间戳
	
	protected SystemManager()
	{
		systemMap = new HashMap<String,System>();
	}
	
	/**
	 * Synchronized so that concurrent first callers create and load only one instance.
	 */
	public static synchronized SystemManager getInstance()
	{
		if(systemManager == null)
		{
			systemManager = new SystemManager();
			systemManager.load();
		}
		return systemManager;
	}
	
	public void load()
	{
    	// Clearing first means a reload also drops systems added through addSystem at run time,
    	// not only those from the file.
    	systemMap.clear();
		StringBuilder sb = new StringBuilder();
		sb.append(Framework.instance().getResourcePath()).append("soa.xml");
	    SAXReader xreader = new SAXReader();
	    try (InputStreamReader in = new InputStreamReader(new FileInputStream(sb.toString()),"UTF-8"))
	    {
		   Document doc = xreader.read(in);
		   List list = doc.selectNodes("/soa/system");
		   Iterator iter = list.iterator();
		   while(iter.hasNext())
		   {
		   	 Element el = (Element)iter.next();
		   	 String signKey = el.attributeValue("signKey");
		   	 if(signKey == null || signKey.length() == 0)
		   	 {
		   	 	 // "signKey" takes precedence; "secretKey" is read only when "signKey" is missing
		   	 	 // or empty.
		   	 	 signKey = el.attributeValue("secretKey");
		   	 }
		   	 // File entries go through the four-argument overload, so they always keep the default
		   	 // MD5 method, no RSA helper and no principal.
		   	 this.addSystem(el.attributeValue("sysid"),signKey,el.attributeValue("allowedIP"),el.attributeValue("timerange"));
		   }   
	    }
        catch(Exception e)
        {
        	// Any failure, such as a missing file or bad XML, is only logged; entries added before
        	// the failure stay in the map.
        	logger.error(e);
        }
    }
    
    public System addSystem(String sysid,String signKey,String allowedIP,String timerange)
    {
    	System system = new System();
    	system.id = sysid;
    	system.signKey = signKey;
    	// An empty list means isIPAllowed accepts every address.
    	if(allowedIP == null || allowedIP.trim().length() == 0)
    	{
    		system.allowedIP = new String[0];
    	}
    	else
    	{
    		system.allowedIP = allowedIP.split(",");
    		for(int i = 0; i < system.allowedIP.length; i++)
    		{
    			system.allowedIP[i] = system.allowedIP[i].trim();
    		}
    	}
    	try
    	{
    		if(timerange != null && timerange.length() > 0)
    		{
    			// A value that is not a number is swallowed below, leaving the ten-minute default
    			// in place.
    			system.timerange = Long.valueOf(timerange);
    		}
        }
        catch(Exception e){}
    	// An existing entry with the same sysid is replaced.
    	this.systemMap.put(sysid,system);
    	return system;
    }
    
    public System addSystem(String sysid,String signKey,String allowedIP,String timerange, long principalId,String signMethod) throws Exception
    {
    	System system = this.addSystem(sysid,signKey,allowedIP,timerange);
    	system.signMethod = signMethod;
    	if("SHA1WithRSA".equals(signMethod))
    	{
    		// For RSA the signKey is parsed as the partner's public key, and an invalid key throws
    		// out of this method after the entry has already been put in the map.
    		system.rsaUtil = new RSAUtil(RSAUtil.getPublicKey(signKey),null);
    	}
    	
    	if(principalId > 0)
    	{
    		// A principalId of zero or less leaves user null, so validated requests get no session
    		// login.
    		Principal principal = PrincipalService.getPrincipal(principalId);
    		system.user = principal;
        }
    	
    	return system;
    }
    
    /**
     * 添加公私钥匹配的系统
     * @param sysid
     * @param signKey 对方系统的公钥
     * @param privateKey 本系统的私钥
     * @param allowedIP
     * @param timerange
     * @param principalId
     * @param signMethod
     * @param signResultData 是否对返回结果签名
     * @return
     * @throws Exception
     */
    public System addSystem(String sysid,String signKey,String privateKey,String allowedIP,String timerange, long principalId,String signMethod,boolean signResultData) throws Exception
    {
    	System system = this.addSystem(sysid,signKey,allowedIP,timerange,principalId,signMethod);
    	system.signResultData = signResultData;
    	// The private key is attached only when an RSA helper exists, so a private key passed with
    	// MD5 is ignored.
    	if(privateKey != null && privateKey.length() > 0 && system.rsaUtil != null)
    	{
    		//因为上面创建了公钥，所以这里加入私钥即可
    		//使用私钥的场景是，当前系统（此系统声明公钥和私钥）提供SOA接口，接受对方签名请求并返回改请求的签名
    		system.rsaUtil.setPrivateKey(RSAUtil.getPrivateKey(privateKey));
    	}
    	return system;
    }
    
    public void removeSystem(String sysid)
    {
    	this.systemMap.remove(sysid);
    }
    
    /**
     * 获取系统的密钥
     */ 
	public String getSystemKey(String sysid)
	{
		System sys = this.systemMap.get(sysid);
		if(sys != null)
		{
			return sys.signKey;
		}
		else
		{
			return null;
		}
    }
    
    public boolean isSignResultData(String sysid)
    {
    	System sys = this.systemMap.get(sysid);
    	if(sys == null)
    	{
    		return false;
    	}
    	return sys.signResultData;
    }
    
    /**
     * 对数据进行签名(根据签名类型，使用不同的签名方法)
     @param sysid
     @param text
     @return
     */
    public String signData(String sysid,String text)
    {
    	try
    	{
    		System system = this.systemMap.get(sysid);
        	// With an unknown sysid, system is null and the exception path below returns an empty
        	// string.
        	if("SHA1WithRSA".equals(system.signMethod))
        	{
        		return system.rsaUtil.sign(text);
        	}
    		else
    		{
                //MD5：与请求签名一样，前后加上密钥
                MessageDigest md = MessageDigest.getInstance("MD5");
	            // Wraps the text with the key on both sides; for key "k" and text "t" the digest
	            // input is "ktk".
	            return RSAUtil.byte2hex(md.digest((system.signKey + text + system.signKey).getBytes("utf-8")));
            }
        }
        catch(Exception e)
        {
        	logger.error("签名失败",e);
        	return "";
        }
    }
    
    /**
     * 判断IP是否允许访问
     @param ip
     @param ipList
     @return
     */
    private boolean isIPAllowed(String ip,String[] ipList)
    {
    	// Matching is exact string equality, with no ranges or masks.
    	if(ipList.length == 0)
    	{
    		return true;	//未配置IP时不限制
    	}
    	
    	for(int i = 0; i < ipList.length; i++)
    	{
    		if(ip.equals(ipList[i]))
    		{
    			return true;
            }
        }
        
        return false;
    }
    
    /**
     * 是否验证时间戳
     @return
     */
    public boolean isValidateTimestamp()
    {
    	return this.validateTimestamp;
    }
    
    /**
     * 是否验证时间戳
     @param val
     */
    public void setValidateTimestamp(boolean val)
    {
    	this.validateTimestamp = val;
    }
    
    /**
     * 验证请求合法性
     * 验证请求通过后，将系统的匿名登录放到Session中
     @param request
     @param sysid
     @param sign
     @param req
     @param timestamp 时间戳
     @param clientIP
     @throws BusinessException
     */
    public void validateRequest(HttpServletRequest request,String sysid,String sign,String req,String timestamp,String clientIP) throws BusinessException
    {
    	this.validateRequest(request,sysid,sign,req,timestamp,clientIP,this.validateTimestamp);
    }
    
    /**
     * 验证请求合法性
     * 验证请求通过后，将系统的匿名登录放到Session中
     @param request
     @param sysid
     @param sign
     @param req
     @param timestamp 时间戳
     @param clientIP
     @param validateTimestamp 是否验证时间戳，如果作为服务被调用，通过临时传入的参数来分辨是否验证时间戳
     @throws BusinessException
     */
    public void validateRequest(HttpServletRequest request,String sysid,String sign,String req,String timestamp,String clientIP,boolean validateTimestamp) throws BusinessException
    {
    	//验证系统ID
    	System system = systemMap.get(sysid);
    	// Checks run in a fixed order, so a request that fails on several counts reports only the
    	// first failure: system, then IP, then signature, then timestamp.
    	if(system == null)
    	{
    		//非法系统ID
    		logger.error("SOAService 非法系统ID: " + sysid);
    		throw new BusinessException("InvalidSystemID","无效系统ID。");    		
        }
        //验证IP
    	if(!this.isIPAllowed(clientIP,system.allowedIP))
    	{
       		//非法IP地址
    		logger.error("SOAService 非法IP地址: " + clientIP);
    		throw new BusinessException("InvalidIP","无效IP地址。");
    	}
        
        //验证签名
    	StringBuilder sb = new StringBuilder();
    	if("SHA1WithRSA".equals(system.signMethod))
    	{
    		//使用对方的公钥进行验证
    		sb.append(sysid).append(req).append(timestamp);
    		try
    		{
    			boolean bok = system.rsaUtil.verify(sb.toString(), sign);
    			if(!bok)
    			{
    				throw new BusinessException("InvalidSign","签名无效。");
                }
            }
            catch(BusinessException e)
            {
            	// Rethrown so that the InvalidSign result is not turned into InternalError by the
            	// generic handler below.
            	throw e;
            }
            catch(Exception e)
            {
            	//验证签名失败
    		    logger.error("SOAService 验证签名失败: " + sysid + "," + clientIP);
    		    throw new BusinessException("InternalError","验证签名失败。" + e.getMessage());
    	    }
    	}
    	else
    	{
    		//MD5
    		sb.append(system.signKey).append(sysid).append(req).append(timestamp).append(system.signKey);
    		String tsign = "";
    		try
    		{
                MessageDigest md = MessageDigest.getInstance("MD5");
	            tsign = RSAUtil.byte2hex(md.digest(sb.toString().getBytes("utf-8")));
            }
            catch(Exception e)
            {
            	//验证签名失败
    		    logger.error("SOAService 验证签名失败: " + sysid + "," + clientIP);
    		    throw new BusinessException("InternalError","验证签名失败。" + e.getMessage());
    	    }
    	    if(!tsign.equalsIgnoreCase(sign))
    	    {
                //非法签名
    			logger.error("SOAService 签名无效: " + sysid + "," + clientIP);
    			throw new BusinessException("InvalidSign","签名无效。");
    	    }
        }
        //验证时间戳
        if(validateTimestamp)
        {
        	// A timerange of zero or less turns the window check off for this system even when
        	// validation is on.
        	if(system.timerange > 0)
        	{
	        	try
	        	{
	        		Date tm = dateFormat.get().parse(timestamp);
	        		Date now = new Date();
	        		// The window is symmetric, so timestamps in the future are limited too; with
	        		// the 600000 ms default, a timestamp 11 minutes old gives 660000 > 600000 and
	        		// is rejected.
	        		if(Math.abs(tm.getTime() - now.getTime()) > system.timerange)
	        		{
	        			//时间戳超出允许范围
		        		logger.error("SOAService 时间戳超出允许范围: " + sysid + "," + clientIP + "," + timestamp);
		        		throw new BusinessException("TimestampIsOut","时间戳超出允许范围。");
	        	    }
	            }
	            catch(ParseException e)
	            {
	            	//无效时间
	    		    logger.error("SOAService 无效时间: " + sysid + "," + clientIP);
	    		    throw new BusinessException("InvalidTimestamp","无效时间。");
	            }
            }
        }
        
        //把匿名登录放到Session中，供后续业务处理使用
        if(system.user != null)
        {
            HttpSession session = request.getSession();
            // The session is registered with LoginSession before the login attributes are written.
            LoginSession.setHttpSession(session);
            session.setAttribute("_Login_DomainID", system.user.getDomain().getId());
		    session.setAttribute("_Login_PrincipalID", system.user.getId());
		    session.setAttribute("_Login_Name", system.user.getName());
        }
    }
}
