package ime.core.ext;

/**
 * 系统扩展：在 WEB-INF/extensions.xml 中登记，启动时加载。
 */
public interface IExtension
{
	void handleLoad() throws Exception;
}
