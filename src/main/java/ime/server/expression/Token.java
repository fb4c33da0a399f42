package ime.server.expression;

/**
 * 表达式词法单元：type 1 运算符，2 变量，3 数字，4 字符串，5 常量
 */
public class Token
{
	/**
	 * 类型
	 */
	public int type;

	/**
	 * 值
	 */
	public Object value;

	public Token(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}
}
