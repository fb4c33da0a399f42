package ime.server.jcl.utils;

/**
 * PathResolver for uriString
 * 
 */
public interface PathResolver {

	/**
	 * The element types of the returned array are left to each implementation.
	 */
	Object[] resolvePath(String path);
}
