package ime.server.jcl.proxy;

/**
 * The Interface for proxy providers
 */
public interface ProxyProvider {

	/**
	 * Creates a proxy with delegate as handler
	 */
	Object createProxy(Object delegate, Class superClass, Class[] interfaces, ClassLoader classLoader);
}
