/*
 * Carries a name, an argument map and a target to handlers registered on an IEventDispatcher. The
 * dispatcher selects handlers by getName and sets itself as the target before delivery.
 */
package ime.server.expression;

import java.util.Map;

/**
 * 事件类，用于向监听器传递事件
 */
public class Event  
{	
	public interface EventHandler
	{
		/**
		 * 处理事件的抽象函数
		 * @param evt 事件
		 * @throws Exception 异常
		 */
		void handleEvent(Event evt) throws Exception;
	}
	
	private String _name;
	private Object _target;
	private Map<String,Object> _args;
	
	public Event(String name, Map<String,Object> args, Object target){
		this._name = name;
		this._args = args;
		this._target = target;
	}
	
	public String getName(){
		return this._name;
	}
	
	public Object getTarget(){
		return this._target;
	}
	
	/**
	 * DefaultEventDispatcher.dispatchEvent calls this before the handlers run.
	 */
	public void setTarget(Object target){
		this._target = target;
	}	
	
	public Map<String,Object> getArgs(){
		return this._args;
	}
	
	public void setArgs(Map<String,Object> args){
		this._args = args;
	}
}
