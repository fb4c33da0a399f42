package ime.server.expression;

/**
 * 事件调度器接口，提供事件监听等基本功能
 */
public interface IEventDispatcher
{
	/**
	 * 添加事件监听器
	 * @param name 事件名称
	 * @param handler 事件处理器
	 */
	void addEventListener(String name, Event.EventHandler handler);

	/**
	 * 发送事件到调度器中
	 * @param evt 事件
	 * @throws Exception 异常
	 */
	void dispatchEvent(Event evt) throws Exception;

	/**
	 * 判断事件调度器中是否存在指定名称的事件
	 * @param name 事件名称
	 * @return true:存在，false：不存在
	 */
	boolean hasEventListener(String name);

	/**
	 * 删除调度器中的所有事件监听器
	 */
	void removeAllEventListener();

	/**
	 * 删除调度器中指定的事件监听器
	 * @param name 事件名称
	 * @param handler 事件处理器
	 */
	void removeEventListener(String name, Event.EventHandler handler);
}
