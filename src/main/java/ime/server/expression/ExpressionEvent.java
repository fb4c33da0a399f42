/*
 * An event carrying one computed value; its arguments and target start as null.
 */
package ime.server.expression;

/**
 * 表达式事件类，用于响应表达式计算完成值设置事件
 */
public class ExpressionEvent extends Event
{  
	public final String VALUE_PREPARED_EVENT = "ValuePrepared";
	private Object _value;
	
	public ExpressionEvent(String name, Object value){
		super(name,null,null);
		_value = value;
	}
	
	public Object getValue(){
		return _value;
	}
}
