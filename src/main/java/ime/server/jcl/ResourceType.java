package ime.server.jcl;

/**
 * 定义支持的可动态加载的资源类型
 * 
 */
public enum ResourceType {
	
	/**
	 * .class文件类型
	 */
	CLASS, 
	
	/**
	 * .xml文件类型
	 */
	XML,
	
	/**
	 * .properties文件类型
	 */
	PROPERTIES,
	
	/**
	 * Carries no file type, unlike the three constants above.
	 */
	UNKNOWN}
