/*
 * Exposes an arbitrary object as an ISOAService by calling its methods through reflection.
 * doService with a JSON array matches a method by name and argument list, invokes it and wraps the
 * result in a JSONObject. The overload that takes a JSON object always throws. The access flags
 * default to requiring login but not client validation.
 */
package ime.soa;

import flex.messaging.util.MethodMatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SOAServiceAdapter implements ISOAService {
	private boolean mustLogined = true;
	private boolean mustValidateClient = false;
	private String serviceName;
	
	private Object service;
	
	/**
	 * Chooses among overloads of the target class using the given name and argument values.
	 */
	private MethodMatcher methodMatcher = new MethodMatcher();

	public SOAServiceAdapter(String serviceName, Object service) {
		this.serviceName = serviceName;
		this.service = service;
	}
	
	public SOAServiceAdapter(String serviceName, Object service, boolean mustLogined, boolean mustValidateClient) {
		this.serviceName = serviceName;
		this.service = service;
		this.mustLogined = mustLogined;
		this.mustValidateClient = mustValidateClient;
	}
	
	private boolean appendSystemId = true;

	public boolean isAppendSystemId() {
		return this.appendSystemId;
	}

	public void setAppendSystemId(boolean appendSystemId) {
		this.appendSystemId = appendSystemId;
	}

	private boolean appendServiceContext = false;

	public boolean isAppendServiceContext() {
		return this.appendServiceContext;
	}

	public void setAppendServiceContext(boolean appendServiceContext) {
		this.appendServiceContext = appendServiceContext;
	}

	public JSONObject doService(String method, JSONArray params)throws Exception {
		Class clazz = service.getClass();
		List parameters = new ArrayList();
		// The array is unpacked in order, so element i becomes the method's argument i.
		for (int i = 0; i < params.length(); i++) parameters.add(params.opt(i));
		Method m = methodMatcher.getMethod(clazz, method, parameters);
		try {
			Object ret = m.invoke(service, parameters.toArray());
			if (ret == null) {
				return null;
			} else if (ret instanceof JSONObject) {
				return (JSONObject) ret;
			} else if (ret instanceof Number || ret instanceof Boolean || ret instanceof Character) {	// 基本类型的返回值到这里已装箱
				JSONObject json = new JSONObject();
				json.put("$PrimitiveReturn$", ret);
				return json;
			} else if (ret instanceof String) {
				JSONObject json = new JSONObject();
				json.put("$PrimitiveReturn$", ret);
				return json;
			} else if (ret instanceof Date) {
				JSONObject json = new JSONObject();
				json.put("$PrimitiveReturn$", ret);
				return json;
			} else if (ret instanceof Map) {
				return new JSONObject((Map) ret);
			} else if (ret instanceof Collection) {
				JSONObject json = new JSONObject();
				json.put("$PrimitiveReturn$", new JSONArray((Collection)ret));
				return json;
			} else if (ret.getClass().isArray()) {
				JSONObject json = new JSONObject();
				json.put("$PrimitiveReturn$", new JSONArray(ret));
				return json;
			} else {
				// Any other object is read as a bean through its getters by the JSONObject
				// constructor.
				return new JSONObject(ret);
			}
		} catch (Exception e) {
			// Reflection wraps the method's own exception in InvocationTargetException. Unwrapping
			// it lets callers see the original, and a non-Exception Throwable such as an Error is
			// wrapped in a plain Exception.
			if (e instanceof InvocationTargetException) {
				Throwable ee = ((InvocationTargetException) e).getTargetException();
				if (ee instanceof Exception) {
					throw (Exception) ee;
				} else {
					throw new Exception(ee);
				}
			}
			throw e;
		}
	}

	public JSONObject doService(String method, JSONObject args) throws Exception {
		throw new Exception("NotImplemented");
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String value) {
		this.serviceName = value;
	}

	public boolean isMustLogined() {
		return this.mustLogined;
	}

	public void setMustLogined(boolean value) {
		this.mustLogined = value;
	}

	public boolean isMustValidateClient() {
		return this.mustValidateClient;
	}

	public void setMustValidateClient(boolean value) {
		this.mustValidateClient = value;
	}

}
