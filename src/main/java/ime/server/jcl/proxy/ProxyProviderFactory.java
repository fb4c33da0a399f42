package ime.server.jcl.proxy;

/**
 * Singleton setting/reading the current factory to use
 */
public class ProxyProviderFactory {
	/**
	 * One provider shared by all callers, the JDK one unless replaced.
	 */
	private static ProxyProvider proxyProvider =  new JdkProxyProvider();

	/**
	 * Sets the default proxy provider
	 * 
	 * @param proxyProvider The value to set
	 */
	public static void setDefaultProxyProvider(ProxyProvider proxyProvider) {
		// No null check; create returns whatever was set here.
		ProxyProviderFactory.proxyProvider = proxyProvider;
	}

	/**
	 * Returns the current proxy provider
	 */
	public static ProxyProvider create() {
		return proxyProvider;
	}
}
