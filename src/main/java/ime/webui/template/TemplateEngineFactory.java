/*
 * Keeps TemplateEngine instances in a static map keyed by template root, so an engine registered
 * once can be looked up anywhere later.
 */
package ime.webui.template;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds named TemplateEngine instances in a static map.
 */
public class TemplateEngineFactory {
	private static Map<String, TemplateEngine> engineMap = new HashMap<String, TemplateEngine>();
	
	public static void addTemplateEngine(String templateRoot, TemplateEngine engine) {
		// Registering again under the same root replaces the earlier engine.
		engineMap.put(templateRoot, engine);
	}
	
	public static TemplateEngine getTemplateEngine(String templateRoot) {
		// Returns null if nothing was registered under this root.
		return engineMap.get(templateRoot);
	}
}
