package ime.server.jcl.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Creates JDK dynamic proxies that forward each call to the same-named method
 * (same parameter types) of the delegate; a delegate that implements the called
 * method's own type gets that method itself, so its class need not be public
 */
public class JdkProxyProvider implements ProxyProvider {

	public Object createProxy(final Object delegate, Class superClass, Class[] interfaces, ClassLoader classLoader) {
		return Proxy.newProxyInstance(classLoader, interfaces, (proxy, method, args) -> {
			Method m = method.getDeclaringClass().isInstance(delegate) ? method
					: delegate.getClass().getMethod(method.getName(), method.getParameterTypes());
			try {
				return m.invoke(delegate, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		});
	}
}
