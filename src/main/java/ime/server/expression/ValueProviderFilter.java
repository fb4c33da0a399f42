/*
 * Answers a few built-in variable names from the current login session and passes every other
 * variable, and every function, to the wrapped provider. Each built-in name is accepted with or
 * without a leading $. Exceptions are logged and reported as a shared invalid result instead of
 * being thrown.
 */
package ime.server.expression;

import ime.organization.services.DepartmentService;
import ime.security.LoginSession;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 全局系统级值处理工具类，用于表达式中对变量和函数的取值
 *
 */
public class ValueProviderFilter implements IExpressionValueProvider
{
	private static Logger logger = Logger.getLogger(ValueProviderFilter.class);
	
	private static ExpressionResult invalideResult = new ExpressionResult(ExpressionResult.INVALIDE, null,"");
	/**
	 * One mutable result per filter, refilled by getResult. A built-in result is overwritten by
	 * the next built-in lookup, so callers must read it before asking again.
	 */
	private ExpressionResult result = new ExpressionResult(ExpressionResult.CALCULATED, null,"");
	private IExpressionValueProvider valueProvider = null;
	
	public ValueProviderFilter(IExpressionValueProvider valueProvider)
	{
		this.valueProvider = valueProvider;
	}
	
	/*
	 * 取变量值
	 * @see ime.server.expression.IExpressionValueProvider#getVariableValue(java.lang.String, ime.server.expression.ExpressionParser)
	 */
	@Override
	public ExpressionResult getVariableValue(String name, ExpressionParser parser)
	{
		try
		{
			if ("loginInfo".equals(name) || "$loginInfo".equals(name))
			{
				Object value = LoginSession.getCurrentAttribute("_LoginInfo");
				// Missing login info is reported as invalid, with a message.
				if(value == null) return getResult(ExpressionResult.INVALIDE, null,"无法获取当前登录信息！");
				return getResult(ExpressionResult.CALCULATED, value,"");
			}else if ("dmconf".equals(name) || "$dmconf".equals(name)){
				// Unlike loginInfo, a missing dmconf comes back as a calculated null.
				Object value = LoginSession.getCurrentAttribute("dmconf");
				return getResult(ExpressionResult.CALCULATED, value,"");
			}else if ("user".equals(name) || "$user".equals(name))
			{
				Object value = LoginSession.getCurrentAttribute("_user");
				if(value == null){
					// The first lookup loads the user and caches it in the session, so later
					// lookups in that session skip DepartmentService.
					value = DepartmentService.getLoginedUser();
					LoginSession.setCurrentAttribute("_user", value);
				}
				return getResult(ExpressionResult.CALCULATED, value,"");
			}else if("null".equals(name)){
				// The literal name null evaluates to a null value.
				return getResult(ExpressionResult.CALCULATED, null,"");
			}

			// Names not handled above go to the wrapped provider; without one they are invalid.
			if(valueProvider != null){
				return valueProvider.getVariableValue(name, parser);
			}else
				return invalideResult;
		}catch(Exception e){
			logger.error(e.getMessage(),e); 
			return invalideResult;
		}
	}

	/*
	 * 取函数值，交由内部取值器处理
	 * @see ime.server.expression.IExpressionValueProvider#getFunctionValue(java.lang.String, java.util.List, ime.server.expression.ExpressionParser)
	 */
	@Override
	public ExpressionResult getFunctionValue(String name, List param, ExpressionParser parser)
	{
		// There are no built-in functions, so function calls depend entirely on the wrapped
		// provider.
		if(valueProvider != null){
			return valueProvider.getFunctionValue(name,param,parser);
		}else
			return invalideResult;
	}

	/**
	 * 构造结果对象
	 * @param state 结果状态值
	 * @param value 结果值
	 * @param message 相关信息
	 * @return 表达式结果对象
	 */
	private ExpressionResult getResult(int state,Object value,String message){
		// Overwrites the shared result instead of allocating a new one.
		this.result.setState(state);
		this.result.setValue(value);
		this.result.setMessage(message);
		return this.result;
	}
}
