/*
 * Shared registry of ISOAService instances by service name. getInstance creates the manager on its
 * first call, and adding a second service with the same name replaces the first.
 */
package ime.soa;

import java.util.HashMap;
import java.util.Map;

public class SOAServiceManager {
	private Map<String, ISOAService> serviceMap = new HashMap<String, ISOAService>();
	private static SOAServiceManager manager;

	public static SOAServiceManager getInstance() {
		if (manager == null) {
			manager = new SOAServiceManager();
		}
		return manager;
	}

	public void addService(ISOAService service) {
		serviceMap.put(service.getServiceName(), service);
	}

	public ISOAService getService(String serviceName) {
		return serviceMap.get(serviceName);
	}

}
