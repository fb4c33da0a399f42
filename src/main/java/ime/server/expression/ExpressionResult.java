package ime.server.expression;

/**
 * 表达式计算结果类，用于返回表达式中变量或函数的值
 */
public class ExpressionResult
{
	/* 已计算 */
	public static final int CALCULATED = 0;
	/* 无效(所取值无效) */
	public static final int INVALIDE = 1;
	/* 延期计算  */
	public static final int POSTPONED = 2;

	/**
	 * Shared by all callers, so calling its setters changes it everywhere.
	 */
	public static ExpressionResult InvalideResult = new ExpressionResult(INVALIDE, null,"");
	
	/**
	 * 构造函数
	 * @param state 结果状态值，如CALCULATED、POSTPONED、INVALIDE
	 * @param value 结果值
	 * @param message 状态信息
	 */
	public ExpressionResult(int state, Object value,String message)
	{
		// The state is expected to be one of CALCULATED, INVALIDE or POSTPONED. No check is made.
		_state = state;
		_value = value;
		_message = message;
	}

	private int _state;

	private Object _value;

	private String _message;

	/**
	 * 取结果状态值
	 * @return 状态值
	 */
	public int getState()
	{
		return _state;
	}

	/**
	 * 设置结果状态值
	 * @param state 状态值
	 */
	public void setState(int state)
	{
		this._state = state;
	}

	/**
	 * 取结果值
	 * @return 结果值
	 */
	public Object getValue()
	{
		return _value;
	}

	/**
	 * 设置结果值
	 * @param value 结果值
	 */
	public void setValue(Object value)
	{
		this._value = value;
	}

	/**
	 * 取相关信息
	 * @return 消息
	 */
	public String getMessage()
	{
		return _message;
	}

	/**
	 * 设置相关信息
	 * @param message 消息
	 */
	public void setMessage(String message)
	{
		this._message = message;
	}
}
