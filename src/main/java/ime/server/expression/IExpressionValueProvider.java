package ime.server.expression;

import java.util.List;

/**
 * 表达式取值接口，用于表达式中对变量和函数的取值
 *
 */
public interface IExpressionValueProvider
{
	/**
	 * 取表达式变量的值
	 * @param expressionName 变量名
	 * @param parser 表达式对象
	 * @return 结果
	 */
	ExpressionResult getVariableValue(String expressionName, ExpressionParser parser);

	/**
	 * 取表达式函数的值，对表达式中的函数进行计算
	 * @param functionSign 函数名
	 * @param param 参数
	 * @param parser 表达式对象
	 * @return 结果
	 */
	ExpressionResult getFunctionValue(String functionSign, List param, ExpressionParser parser);
}
