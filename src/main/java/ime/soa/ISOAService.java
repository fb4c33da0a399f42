/*
 * Named service invoked by method name with JSON arguments, with flags for required login and
 * client validation.
 */
package ime.soa;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ISOAService {

	String getServiceName();

	boolean isMustLogined();

	boolean isMustValidateClient();
	
	JSONObject doService(String method, JSONArray params)throws Exception;

	JSONObject doService(String method, JSONObject params)throws Exception;

}
