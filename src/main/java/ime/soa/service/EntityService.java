/*
 * Exposes generic create, modify, remove and custom-event operations on dynamic entities as an SOA
 * service named "EntityService". Callers pass a method name and a JSON array of positional
 * arguments, and doService routes the call by exact name to a private handler. Each handler checks
 * the argument count, copies JSON values into a Java map, calls DynamicEntityService and copies
 * the returned map back into a JSONObject. The service requires a logged-in caller and does not
 * ask for client-system validation.
 */
package ime.soa.service;

import apf.util.BusinessException;

import ime.core.services.DynamicEntityService;
import ime.soa.ISOAService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实体服务，实现SOA接口
 */
public class EntityService implements ISOAService
{
   @Override
   public JSONObject doService(String method,JSONObject param) throws Exception
   {
   	  // Only the array form is supported; any call that passes a parameter object instead of args
   	  // fails here.
   	  throw new Exception("NotImplemented");
   }

   /**
    * 执行服务
    * @param method 方法名称
    * @param args 方法参数
    * @return
    * @throws Exception
    */
   @Override
   public JSONObject doService(String method,JSONArray args) throws Exception
   {
   	  // Names are matched case-sensitively, and anything unmatched becomes an SOA.NoSuchMethod
   	  // BusinessException.
   	  if(method.equals("createEntity"))
   	  {
   	  	 return this.createEntity(args);
   	  }
   	  else if(method.equals("modifyEntity"))
   	  {
   	  	 return this.modifyEntity(args);
   	  }
   	  else if(method.equals("removeEntity"))
   	  {
   	  	 return this.removeEntity(args);
   	  }
   	  else if(method.equals("customerService"))
   	  {
   	  	 return this.customerService(args);
   	  }
   	  else
   	  {
   	  	 throw new BusinessException("SOA.NoSuchMethod","找不到相应的服务:" + getServiceName() + "." + method);
   	  }
   }

	 @Override
	 public String getServiceName()
	 {
		 return "EntityService";
	 }
	 
  /**
   * 创建实体
   * @param args
   * @return 创建的实体对象
   * @throws Exception
   */
  private JSONObject createEntity(JSONArray args) throws Exception
  {
    // Expects exactly [entityName, fieldObject]; the same layout is used by modifyEntity.
    if(args.length() != 2)
    {
    	throw new Exception("参数个数不匹配");
    }
    
    //获取实体名称
    String entityName = args.getString(0);
    //获取实体数据
    JSONObject entity = args.getJSONObject(1);
    Map<String,String> entityMap = new HashMap<String,String>();
    Iterator iter = entity.keys();
    while(iter.hasNext())
    {
    	String name = (String)iter.next();
    	// Field values are read with getString, so the service receives a String for every field.
    	entityMap.put(name,entity.getString(name));
    }
    
    // Every entry of the returned map, including fields the service itself fills in, is copied
    // into the response.
    Map<String,Object> newEntity = DynamicEntityService.createEntity(entityName,entityMap,null);
    entity = new JSONObject();
    for(Iterator<Map.Entry<String,Object>> iter1 = newEntity.entrySet().iterator(); iter1.hasNext();)
    {
      Map.Entry<String,Object> entry = iter1.next();
      String name = entry.getKey();
      Object value = entry.getValue();
      entity.put(name,value);
    }
    
    //返回实体对象
    return entity;
  }
  
  /**
   * 更新实体
   * @param args
   * @return 更新的实体对象
   * @throws Exception
   */
  private JSONObject modifyEntity(JSONArray args) throws Exception
  {
    if(args.length() != 2)
    {
    	throw new Exception("参数个数不匹配");
    }
    
    //获取实体名称
    String entityName = args.getString(0);
    //获取实体数据
    JSONObject entity = args.getJSONObject(1);
    Map<String,String> entityMap = new HashMap<String,String>();
    Iterator iter = entity.keys();
    while(iter.hasNext())
    {
    	String name = (String)iter.next();
    	entityMap.put(name,entity.getString(name));
    }
    
    // Returns the map from DynamicEntityService in JSON form, following the same copy steps as
    // createEntity.
    Map<String,Object> newEntity = DynamicEntityService.modifyEntity(entityName,entityMap,null);
    entity = new JSONObject();
    for(Iterator<Map.Entry<String,Object>> iter1 = newEntity.entrySet().iterator(); iter1.hasNext();)
    {
      Map.Entry<String,Object> entry = iter1.next();
      String name = entry.getKey();
      Object value = entry.getValue();
      entity.put(name,value);
    }
    
    //返回实体对象
    return entity;
  }
  
  /**
   * 删除实体对象
   @param args 包含2个参数:
               1.实体ID
               2.实体名称
   @return
   @throws Exception
   */
  private JSONObject removeEntity(JSONArray args) throws Exception
  {
    if(args.length() != 2)
    {
    	throw new Exception("参数个数不匹配");
    }
    
    // The argument order here is [id, name], which is the reverse of the name-first order used by
    // the other methods.
    Long entityId = args.getLong(0);
    String entityName = args.getString(1);
    
    DynamicEntityService.removeEntity(entityId,entityName,null);
    // A null result makes SOAService.call return null, so callers get no response body for a
    // removal.
    return null;
  }
  
  /**
   * 实体自定义方法的服务调用
   @param args 传入的数据（JSONArray），包含3个参数:
               1.实体名称
               2.方法名称
               3.方法的参数   
   @return 返回数据（JSONObject）
   @throws Exception
   */
  private JSONObject customerService(JSONArray args) throws Exception
  {
    if(args.length() != 3)
    {
    	throw new Exception("参数个数不匹配");
    }
    
    JSONObject result = new JSONObject();
    
    String entityName = args.getString(0);
    String eventName = args.getString(1);
    JSONObject param = args.getJSONObject(2);
    Map<String,Object> paramMap = new HashMap<String,Object>();
    Iterator iter = param.keys();
    while(iter.hasNext())
    {
    	String name = (String)iter.next();
    	// Unlike create and modify, values are kept as their raw JSON types, so nested objects and
    	// numbers reach the event as they are.
    	paramMap.put(name,param.get(name));
    }
    Map<String,Object> ret = DynamicEntityService.fireCustomeEvent(entityName,eventName,paramMap);
    for(Iterator<Map.Entry<String,Object>> iter1 = ret.entrySet().iterator(); iter1.hasNext();)
    {
    	Map.Entry<String,Object> entry = iter1.next();
    	String name = entry.getKey();
    	Object value = entry.getValue();
    	result.put(name,value);
    }
    
    return result;
  }	
  
  /**
   * 服务调用，是否需要登录
   @return 是否需要登录
   */
  @Override
  public boolean isMustLogined()
  {
  	  // SOAService.call runs LoginSession.checkLogin before every method of this service.
  	  return true;	
  }
  
  /**
   * 服务调用，是否需要验证系统
   @return 是否需要验证系统
   */
  @Override
  public boolean isMustValidateClient()
  {
  	  return false;	
  }	   
}
