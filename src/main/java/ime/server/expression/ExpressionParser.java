/*
 * Evaluates expression strings containing arithmetic, comparisons, logic, function calls and
 * dotted property chains against a value provider. parse tokenizes the text with getNextToken and
 * builds a SyntaxNode tree in parseAll, using an operator stack and a value stack and recursing
 * for each parenthesised group and each function argument; calculate then evaluates the tree
 * bottom-up through getResult. Chain steps are resolved through the wrapped provider, maps, JSON
 * objects or reflected fields, known function names go to ExpressionFunction, and other function
 * names go back to the provider. The text, char array, read position, last token and tree are
 * instance state shared by all parsing methods, and the tree is reused while the same text is
 * parsed again.
 */
package ime.server.expression;

import ime.core.utils.NumberUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * @ClassName: ExpressionParser
 * @Description: 表达式解析器
 */
public class ExpressionParser extends DefaultEventDispatcher {
	
	/** 表达式的字符串 */
	private String expression;
	
	/** 表达式的字符串 char数组 */
	private char[] expression_array;
	
	/** 表达式中的模式 */
	private Pattern expPattern = Pattern.compile("\\$\\{[\\x20-\\x7A|\\x7C|\\x7E|\\u4e00-\\u9fa5]*\\}");
	
	/** 表达式最后的Token */
	private Token lastToken;

	/** 语法树根节点 */
	private SyntaxNode rootSyntax;
	
	/** 运算符的优先级 */
	private Map<String, Integer> opPriority = new HashMap<String, Integer>();
	
	/** 常量值 */
	private Map<String, Object> constMap = new HashMap<String, Object>();
	
	// 空
	private final static String opEmpty = "";
	
	// 函数
	private final static String opFunction = "func";

	// 加
	private final static String opAdd = "+";

	// 减
	private final static String opSubtract = "-";

	// 乘
	private final static String opMultiply = "*";

	// 除
	private final static String opDivide = "/";

	// 左括号
	private final static String opLeftP = "(";

	// 右括号
	private final static String opRightP = ")";

	// 双引号
	private final static String opDQuotation = "\"";

	// 单引号
	private final static String opSQuotation = "'";

	// 与
	private final static String opAnd = "&&";

	// 或
	private final static String opOr = "||";

	// 非
	private final static String opNot = "!";

	// 等于
	private final static String opEQ = "==";

	// 不等于
	private final static String opNE = "!=";

	// 小于
	private final static String opLT = "<";

	// 大于
	private final static String opMT = ">";

	// 小于等于
	private final static String opLE = "<=";

	// 大于等于
	private final static String opME = ">=";
	
	// 逗号
	private final static String opComma = ",";
	
	// 点号
	private final static String opDot = ".";
	
	
	/** 表达式中变量值提供者 */
	private IExpressionValueProvider valueProvider;
	
	/** 表达式当前位置 */
	private int pos;
	
	/** 表达式的长度 */
	private int length;
	
	
	/**
	 * 构造函数
	 */
	public ExpressionParser(IExpressionValueProvider valueProvider) {
		// Priorities drive folding in parseAll: an incoming operator first folds every stacked
		// operator with greater or equal priority. Because && and || share priority 4, a || b && c
		// groups as (a || b) && c. Comparisons (5) bind tighter than both, so a < b && c groups as
		// (a < b) && c.
		opPriority.put(opLeftP, 9);
		opPriority.put(opRightP, 1);
		opPriority.put(opNot, 8);		
		opPriority.put(opMultiply, 7);
		opPriority.put(opDivide, 7);		
		opPriority.put(opAdd, 6);
		opPriority.put(opSubtract, 6);		
		opPriority.put(opLT, 5);
		opPriority.put(opMT, 5);
		opPriority.put(opLE, 5);
		opPriority.put(opME, 5);
		opPriority.put(opEQ, 5);
		opPriority.put(opNE, 5);		
		opPriority.put(opAnd, 4);
		opPriority.put(opOr, 4);
		
		// Names found here become constant tokens carrying the mapped value instead of variable
		// lookups, so true and false are read as Boolean literals.
		constMap.put("true", true);
		constMap.put("false", false);
		
		// Every variable and provider-function lookup goes through this wrapper, and nested
		// parsers created for eval placeholders receive it as their provider.
		this.valueProvider = new ValueProviderFilter(valueProvider);
	}
	
	/**
	 * 
	 * @MethodName: addConstantValue
	 * @Description: 添加常量值
	 * @param name
	 * @param value
	 * @return void
	 */ 
	public void addConstantValue(String name, Object value) {
		// Constants are resolved while tokenizing, so a value added here only appears once the
		// text is parsed anew; parse keeps the old tree for an unchanged expression string.
		constMap.put(name, value);
	}
	
	/**
	 * 
	 * @MethodName: delConstantValue
	 * @Description: 删除常量值
	 * @param name
	 * @return void
	 */ 
	public void delConstantValue(String name) {
		// Like adding, removal only affects trees built when a different string is parsed later.
		constMap.remove(name);
	}
	
	/**
	 * 
	 * @MethodName: calculate
	 * @Description: 执行表达式计算
	 * @param pExpression
	 * @throws Exception
	 * @return ExpressionResult
	 */
	public ExpressionResult calculate(String pExpression) throws Exception {
		// Reuses the cached tree when this instance last parsed the same string.
		parse(pExpression);
		
		if(rootSyntax != null) {					
			ExpressionResult result = getResult(rootSyntax);
			
			// 结果与整数的差不超过精度时，结果显示取整结果
			if(result != null && result.getValue() instanceof Double) {
				double dvalue = (double) result.getValue();
				// Only a top-level Double is snapped, so 3 * 1.5 + 0.5 yields Integer 5 while 10 /
				// 4 stays 2.5. Values outside int range do not snap, because the int cast of the
				// rounded long lands far from the double.
				if(!(Math.abs(dvalue - (int)Math.round(dvalue)) > 1e-05)) {
					result.setValue((int)Math.round(dvalue));
				}
			}
			
			return result;
		}
		
		return null;
	}
	
	/**
	 * 
	 * @MethodName: getResult
	 * @Description: 递归计算语法树结果
	 * @param syntaxNode
	 * @throws Exception
	 * @return ExpressionResult
	 */ 
	private ExpressionResult getResult(SyntaxNode syntaxNode) throws Exception {
		// 首先计算表达式的所有参数的值
		List  operands = new ArrayList();
		// 属性获取方式 变量表达式中有所有参数
		if(syntaxNode.type != SyntaxNode.EVAL){
			// 遍历运算符操作数
			for (int i = 0; i < syntaxNode.operands.size(); i++) {
				// All operands of MATH, LOGI and FUNC nodes are evaluated left to right before the
				// operator runs, so && and || never short-circuit. EVAL nodes skip this step
				// because their operands are step names and call nodes that getEvalResult resolves
				// one by one against the current object.
				Object operand = syntaxNode.operands.get(i);
				if (operand instanceof SyntaxNode) {
					// 如果运算符为语法树，则递归求值(操作数为操作符的情况)
					//        operand                        operand
					//         /     \                      /   |     \
					//        /        \         or         /    |      \
					//       syntax   syntax              syntax syntax syntax
					
					ExpressionResult r = getResult((SyntaxNode) operand);
					// An INVALIDE or POSTPONED child aborts the whole evaluation and its result is
					// passed up unchanged, so one postponed variable postpones the entire
					// expression.
					switch(r.getState()){
					case ExpressionResult.CALCULATED:
						operands.add(r.getValue()); 
						break;
					case ExpressionResult.INVALIDE:
					case ExpressionResult.POSTPONED: 
						return r;							
					}
				}else{
					// Raw values stored directly as operands, such as literal function arguments
					// unwrapped by parseFunction, are used as they are.
					operands.add(operand);
				}
			}
		}		

		switch (syntaxNode.type) {
			case SyntaxNode.MATH:
				// 数学运算符
				return new ExpressionResult( ExpressionResult.CALCULATED, getMathResult(syntaxNode.name, operands), "");
			case SyntaxNode.LOGI:
				// 逻辑运算符
				return new ExpressionResult( ExpressionResult.CALCULATED, getLogiResult(syntaxNode.name, operands), "");
			case SyntaxNode.FUNC:
				// 函数调用
				return getFuncResult(syntaxNode.name, operands);
			case SyntaxNode.EVAL:
				// .属性调用
				return getEvalResult(syntaxNode.operands);
			// A VARL node wraps a single bare value that was left alone on the value stack, for
			// example the whole expression 42.
			case SyntaxNode.VARL:
				// 字面量
				return new ExpressionResult( ExpressionResult.CALCULATED, syntaxNode.operands.get(0), "");
			default:
				throw new Exception("不可识别的语法结构。expression = " +  expression);
		}
	}
	
	/**
	 * 
	 * @MethodName: getMathResult
	 * @Description: 数学运算
	 * @param opType
	 * @param operands
	 * @throws Exception
	 * @return Object
	 */
	private Object getMathResult(String opType, List operands) throws Exception {
		
		// NaN marks an operand that NumberUtil does not accept as a number, and each operator
		// below checks for it before doing arithmetic.
		double d1 = Double.NaN;
		double d2 = Double.NaN;
		
		// MATH nodes are built by generateSyntaxTree with exactly two operands, so both indexes
		// are read directly.
		if(NumberUtil.isNumber(operands.get(0))) {
			d1 = NumberUtil.toDouble(operands.get(0));
		}
		if(NumberUtil.isNumber(operands.get(1))) {
			d2 = NumberUtil.toDouble(operands.get(1));
		}
		
		if (opAdd.equals(opType)) {
			// + falls back to string concatenation when either side is non-numeric, printing null
			// as empty text; number literals are Doubles, so a literal 1 is printed as 1.0.
			if(Double.isNaN(d1) || Double.isNaN(d2)) {
				 if(operands.get(0) == null) {
					 operands.set(0, "");
				 }
				 if(operands.get(1) == null) {
					 operands.set(1, "");
				 }
				
				return operands.get(0).toString() + operands.get(1).toString();
			}
			else {
				return (d1 + d2);
			}
		} 
		else if (opSubtract.equals(opType)) {
			// -, * and / yield null instead of failing when an operand is non-numeric, and that
			// null then flows on as an ordinary value.
			if(Double.isNaN(d1) || Double.isNaN(d2)) {
				return null;
			}else {
				return (d1 - d2);
			}
		} 
		else if (opMultiply.equals(opType)) {
			if(Double.isNaN(d1) || Double.isNaN(d2)) {
				return null;
			}else {
				return (d1 * d2);
			}
		} 
		else if (opDivide.equals(opType)) {
			if(Double.isNaN(d1) || Double.isNaN(d2)) {
				return null;
			}else {
				// Zero is checked before dividing, so 0 / 0 also throws instead of producing NaN.
				if(d2 == 0){
					throw new Exception("除数不能为0, expression = " +  expression);
				}
				else{
					return (d1 / d2);
				}				
			}
			
		} 
		else {
			throw new Exception("无效的数学运算符, expression = " +  expression);
		}
	}
	
	/**
	 * 
	 * @MethodName: getLogiResult
	 * @Description: 逻辑运算 结果（true false）
	 * @param opType
	 * @param operands
	 * @throws Exception
	 * @return boolean
	 */
	private boolean getLogiResult(String opType, List operands) throws Exception {
		// Each operand is classified once: a Boolean or the exact string "true" sets its boolean
		// flag, a number sets its double, and anything else leaves the flag false and the double
		// NaN. The raw values are kept in v1 and v2 for the null and string checks.
		boolean b1 = false;
		boolean b2 = false;
		
		double d1 = Double.NaN;
		double d2 = Double.NaN;
		
		Object v1 = null;
		Object v2 = null;
		
		if(operands.get(0) != null){
			v1 = operands.get(0);
			if(operands.get(0) instanceof String && "true".equals(operands.get(0))){
				b1 = true;
			}else if(operands.get(0) instanceof Boolean){
				b1 = (boolean) operands.get(0);
			}else if(NumberUtil.isNumber(operands.get(0))){
				d1 = NumberUtil.toDouble(operands.get(0));
			}
		}
		// The size check lets the unary ! run with a single operand.
		if(operands.size() > 1 && operands.get(1) != null){	
			v2 = operands.get(1);
			if(operands.get(1) instanceof String && "true".equals(operands.get(1))){
				b2 = true;
			}else if(operands.get(1) instanceof Boolean){
				b2 = (boolean) operands.get(1);
			}else if(NumberUtil.isNumber(operands.get(1))){
				d2 = NumberUtil.toDouble(operands.get(1));
			}
		}

		if (opNot.equals(opType)) {
			// ! treats numbers as zero-is-false, so !0 is true and !5 is false; other values are
			// negated through their flag, which makes !null true.
			if(!Double.isNaN(d1)){
				return d1 == 0;
			}else{
				return !b1;
			}
		} 
		else if (opAnd.equals(opType)) {
			// && and || look only at the boolean flags, so numeric operands count as false: 1 &&
			// true gives false.
			return b1 && b2;
		} 
		else if (opOr.equals(opType)) {
			return b1 || b2;
		} 
		else if (opEQ.equals(opType)) {
			// Exactly one null side means unequal. Two nulls fall through to comparing two false
			// flags, so they are equal.
			if((v1 == null && v2 != null) || (v1 != null && v2 == null)) {
				return false;
			}

			// When neither side is numeric, two strings compare by content and other pairs by
			// flag, so the string "true" equals true. When one side is numeric the doubles are
			// compared, and a NaN side makes the result false.
			if(Double.isNaN(d1) && Double.isNaN(d2)){
				if(v1 instanceof String && v2 instanceof String) {
					return v1.equals(v2);
				}
				else {
					return b1 == b2;
				}				
			}				
			else{
				return d1 == d2;
			}				
		} 
		else if (opNE.equals(opType)) {
			// Mirrors == with the result negated; a numeric side against a non-numeric one gives
			// true because NaN differs from every double.
			if((v1 == null && v2 != null) || (v1 != null && v2 == null)) {
				return true;
			}

			if(Double.isNaN(d1) && Double.isNaN(d2)){
				if(v1 instanceof String && v2 instanceof String) {
					return !v1.equals(v2);
				}
				else {
					return b1 != b2;
				}
				
			}
			else{
				return d1 != d2;
			}
		} 
		else if (opLT.equals(opType)) {
			// Ordering comparisons use only the doubles, so a non-numeric side (NaN) makes all
			// four of them false.
			return d1 < d2;
		} 
		else if (opMT.equals(opType)) {
			return d1 > d2;
		} 
		else if (opLE.equals(opType)) {
			return d1 <= d2;
		} 
		else if (opME.equals(opType)) {
			return d1 >= d2;
		} 
		else {
			throw new Exception("无效的逻辑运算符, expression = " +  expression);
		}
	}
	
	/**
	 * 
	 * @MethodName: getEvalResult
	 * @Description: 变量属性的获取
	 * @param operands
	 * @throws Exception
	 * @return ExpressionResult
	 */
	private ExpressionResult getEvalResult(List operands) throws Exception {
		if(valueProvider == null){
			throw new Exception("无法取得变量值:" + operands.get(0) + ", expression = " +  expression);
		}

		// val is the object the next chain step applies to. It starts at the provider, so the
		// first step is read as a provider variable or provider function.
		Object val = valueProvider;
		List param = new ArrayList();
		
		for(int i = 0; i < operands.size(); i++){
			Object op = operands.get(i);			
			if (op instanceof String) {
				// A name step is resolved by the kind of the current object: provider variable,
				// Map key, JSONObject opt (a missing key gives null), or a field read by
				// reflection.
				if(val instanceof IExpressionValueProvider){					
					ExpressionResult r  = ((IExpressionValueProvider) val).getVariableValue((String)op, this);
					if(r.getState() != ExpressionResult.CALCULATED){
						// 直接返回错误状态
						return r;
					}else{
						val = r.getValue();
					}
				}else if(val instanceof Map){
					val = ((Map)val).get(op);
				}else if(val instanceof JSONObject){
					val = ((JSONObject)val).opt((String)op);
				}else{					
					 Class<?> type = val.getClass();

					 try{				     
						 Field field = null;

						 // getField finds public fields, including inherited ones; otherwise
						 // getDeclaredField looks at the class's own non-public fields. A missing
						 // field throws, which ends in the unsupported-type exception below.
						 try{ field = type.getField((String) op); }catch(Exception e) {}
						 if(field == null){ field = type.getDeclaredField((String) op); }
						 if(field != null){ field.setAccessible(true); val = field.get(val); }
					 }catch(Exception e) {
						 throw new Exception("不支持的数据类型:" + val.getClass() + ", expression = " +  expression);
					 }
				}				
			} else if (op instanceof SyntaxNode && (((SyntaxNode) op).type == SyntaxNode.FUNC)) {	
				// A call step only works while the current object is a provider, so in now().x the
				// head call goes to the provider's getFunctionValue, not to the built-in now. Its
				// arguments are evaluated here because getResult skipped the operands of EVAL
				// nodes.
				if(val instanceof IExpressionValueProvider){
					param.clear();
					for(int j = 0; j < ((SyntaxNode) op).operands.size(); j++){
						Object operand = ((SyntaxNode) op).operands.get(j);
						if (operand instanceof SyntaxNode ) {						
							ExpressionResult r = getResult((SyntaxNode) operand);
							switch(r.getState()){
							case ExpressionResult.CALCULATED:								
								param.add(r.getValue()); 
								break;
							case ExpressionResult.INVALIDE:
							case ExpressionResult.POSTPONED: 
								return r;							
							}
						}else{
							param.add(operand);
						}					
					}
					
					ExpressionResult r  = ((IExpressionValueProvider) val).getFunctionValue(((SyntaxNode) op).name, param, this);					
					switch(r.getState()){
					case ExpressionResult.CALCULATED: 
						val = r.getValue(); 
						break;
					case ExpressionResult.INVALIDE:
					case ExpressionResult.POSTPONED: 
						return r;							
					}
					
				}else{
					throw new Exception("对象不支持函数" + ((SyntaxNode) op).name + "()的执行, expression = " +  expression);
				}
			}else{
				throw new Exception("语法错误, expression = " +  expression);
			}	
			
			// A null value ends the chain early, so a.b.c with a null a yields null instead of
			// failing on the later steps.
			if(val == null){
				break;
			}
		}
		
		// Returning null here keeps the provider object itself from becoming a value when no step
		// replaced it.
		if(val == valueProvider){
			return new ExpressionResult(ExpressionResult.CALCULATED, null, "");
		}else{
			return new ExpressionResult(ExpressionResult.CALCULATED, val, "");
		}
	}
	
	/**
	 * 
	 * @MethodName: getFuncResult
	 * @Description: 函数调用
	 * @param funcName
	 * @param param
	 * @throws Exception
	 * @return ExpressionResult
	 */
	private ExpressionResult getFuncResult(String funcName, List param) throws Exception {
		// Built-in names are checked first and always give CALCULATED. Any other name is delegated
		// to the provider, whose result, including a POSTPONED or INVALIDE state, is returned as
		// it is. Because built-ins are checked first, a plain call to max or now never reaches the
		// provider.
		Object value = null;
		if("now".equals(funcName)) {
			value = ExpressionFunction.now(param);
		}
		else if("max".equals(funcName)) {
			value = ExpressionFunction.max(param);
		} 
		else if("min".equals(funcName)) {
			value = ExpressionFunction.min(param);
		} 
		else if("toFixed".equals(funcName)) {
			value = ExpressionFunction.toFixed(param);
		} 
		else if("case".equals(funcName)) {

			value = ExpressionFunction.doCase(param);
		}
		else if("upcase".equals(funcName)) {
			value = ExpressionFunction.upcase(param);
		} 		
		else if("upcaseRMB".equals(funcName)) {
			value = ExpressionFunction.upcaseRMB(param);
		} 		
		else if("toEnglish".equals(funcName)) {
			value = ExpressionFunction.toEnglish(param);
		} 		
		else if("dateFormat".equals(funcName)) {
			value = ExpressionFunction.dateFormat(param);
		} 			
		else if("eval".equals(funcName)) {
			value = execEvalFunction(param);
		} 
		else if("dictLabel".equals(funcName)) {
			value = ExpressionFunction.dictLabel(param);
		} 
		else {
			if(valueProvider == null){
				throw new Exception("无法取得函数值:" + funcName + "()" + ", expression = " +  expression);
			}
			
			return valueProvider.getFunctionValue(funcName, param, this);
		}
		
		return new ExpressionResult( ExpressionResult.CALCULATED, value, "");
	}
	
	/**
	 * 
	 * @MethodName: execEvalFunction
	 * @Description: eval 脚本执行
	 * @param param
	 * @throws Exception
	 * @return Object
	 */
	private Object execEvalFunction(List param) throws Exception {
		// Without arguments eval yields null; otherwise only the first argument is used, converted
		// to text.
		if(param.size() == 0) {
			return null;
		}
		
		String script = param.get(0).toString();
		
		// Placeholders are substituted before the script runs, so ExpressionFunction.eval receives
		// only literal text.
		script = expReplaceFunction(expPattern.matcher(script));
		
		return ExpressionFunction.eval(script);
	}
	
	/**
	 * 
	 * @MethodName: expReplaceFunction
	 * @Description: 对脚本内容中的表达式进行替换
	 * @param match
	 * @throws Exception
	 * @return String
	 */
	private String expReplaceFunction(Matcher match) throws Exception {
        
        // appendReplacement copies the text between matches, so the rebuilt script keeps
        // everything outside the placeholders.
        StringBuffer sb = new StringBuffer();
        String exp = "";
        
        // The pattern's character class excludes { and }, so placeholders cannot nest and each
        // match ends at the first closing brace.
        while(match.find()) {        	
        	exp = match.group().trim();
            
        	// A bare ${} is three characters long. Skipping it without appendReplacement leaves it
        	// in the output verbatim, because the next replacement or appendTail copies it along.
        	if(exp == "" || exp == null || exp.length() <= 3){
        		continue;	// 空表达式原样保留
        	}   	
            
            // 处理表达式内容
			exp = exp.substring(2, exp.length()-1);
			// These four entities are decoded back to the characters the expression syntax needs,
			// for example &lt; to <.
			exp = exp.replaceAll("&quot;", "\"");
			exp = exp.replaceAll("&amp;", "&");
			exp = exp.replaceAll("&lt;", "<");
			exp = exp.replaceAll("&gt;", ">");			
        	
            Object result = null;
            
            // Each placeholder gets a fresh parser with the same provider, so it cannot disturb
            // this parser's position or cached tree, which the current evaluation is still using.
            ExpressionParser parser = new ExpressionParser(valueProvider);
            
            ExpressionResult expResult = parser.calculate(exp);
            
            // A result that is not CALCULATED is treated like null and replaced by an empty
            // string.
            if(expResult.getState() == ExpressionResult.CALCULATED){
                result = expResult.getValue();
            }		
            
            if(result == null){
            	// 对于表达式结果为空的情况，直接替换为空
                match.appendReplacement(sb, "");
            }
            else{
            	// 对于结果类型为时间的情况调用DateFormat函数进行格式化
            	
            	if(result instanceof Date) {
            		// Dates are first formatted as yyyy-MM-dd HH:mm:ss text and then escaped like
            		// any other value.
            		List list = new ArrayList();
                    list.add(result);
                    list.add("yyyy-MM-dd HH:mm:ss");
                    
                    result = ExpressionFunction.dateFormat(list);
                    
                    match.appendReplacement(sb, Matcher.quoteReplacement(jsonText(result)));
            	} else {
            		// 替换表达式（值按JSON字符串转义，不会改变脚本结构）
                    match.appendReplacement(sb, Matcher.quoteReplacement(jsonText(result)));
            	}   
            }
        }
        
        // Copies the text after the last placeholder, or the whole script when nothing matched.
        match.appendTail(sb);
        
        return sb.toString();
    }
		
	/**
	 * 
	 * @MethodName: parse
	 * @Description: 表达式解析
	 * @param pExpression
	 * @throws Exception
	 * @return void
	 */
	public void parse(String pExpression) throws Exception {
		// Equal text with an existing tree skips tokenizing entirely; a null argument throws
		// NullPointerException at this call.
		if(pExpression.equals(expression) && rootSyntax != null) {
			return;
		}
		
		this.expression = pExpression;
		this.expression_array = this.expression.toCharArray();
		
		// pos and length must be reset before parseAll because getNextToken reads these shared
		// fields.
		this.pos = 0;
		this.length = pExpression.length();
		
		// The empty start operator marks the top level, where ) and , are errors.
		rootSyntax = parseAll("");
	}
    
	/**
	 * 
	 * @MethodName: parseAll
	 * @Description: 表达式解析
	 * @param startOP
	 * @throws Exception
	 * @return SyntaxNode
	 */
	private SyntaxNode parseAll(String startOP) throws Exception {
		// startOP is "" at the top level, "(" inside a group and "func" inside one function
		// argument; each call owns its stacks and returns when its context closes. evalNode is the
		// dotted chain currently being extended, and any ordinary operator clears it.
		SyntaxNode evalNode = null;
		SyntaxNode syntaxNode = null;
		
		Token token = null;
		Token preToken = null;

		// Operator priorities on this stack strictly rise from bottom to top, because each push
		// first folds every stacked operator with greater or equal priority; a fold therefore
		// always pops in descending priority.
		Stack opStack = new Stack(); // 存放操作符
		Stack valStack = new Stack(); // 存放操作数
		
		// token临时集合，用于识别负数
		List<Token> tokenList = new ArrayList<Token>();
	
		while((token = getNextToken()) != null) {				
			switch(token.type) {
				case 1: // 符号
					if(opLeftP.equals(token.value)) {
						if(preToken != null && preToken.type == 2) {
							// 属性或者函数解析处理方式
							
							// 函数需要先行进行参数解析，避免出现多个属性访问时表达式中的参数为函数的情况解析错误
							syntaxNode = parseFunction((String) preToken.value);
							// If the chain holds only the function name, the FUNC node replaces
							// the whole chain on the value stack and the chain ends. For a.b( the
							// name b is swapped for the FUNC node, which becomes the chain's last
							// step.
							if(evalNode != null) {
								if(evalNode.operands.size() == 1) {
									valStack.pop();
									valStack.push(syntaxNode);
									
									evalNode = null;
								}
								else {
									evalNode.operands.remove(evalNode.operands.size() - 1);
									evalNode.operands.add(syntaxNode);
								}
							}	
							else {
								valStack.push(syntaxNode);
							}
							
							// The ( token is relabelled as func so that a following dot knows it
							// comes after a call, as in f(x).y or a.g(x).z.
							token.type = 1;							
							token.value = opFunction;
						} else{
							// A plain ( parses the group recursively up to its matching ), and the
							// group's tree is pushed as a single operand.
							syntaxNode = parseAll(opLeftP);
	
							valStack.push(syntaxNode);
						}
						break;
					} 
					else if(opRightP.equals(token.value)) {
						// Closing a group or an argument must consume every stacked operator and
						// value; leftovers such as (1 2) throw.
						if(opLeftP.equals(startOP)) {
							syntaxNode = generateSyntaxTree(opStack, valStack, 0);
							
							if(opStack.size() <= 0 && valStack.size() <= 0) {	
								return syntaxNode;
							}
							else {
								throw new Exception("在)附近存在表达式语法错误:" + this.expression);
							}
						}
						else if(opFunction.equals(startOP)) {		
							// 多个属性或者函数情况需要先行进行参数解析，避免出现函数参数为函数的情况解析错误
							if(opStack.size() == 0 && valStack.size() == 0) {
								// An argument that closes with nothing in it returns null, which
								// tells parseFunction the call has no more arguments, as in f().
								return null;
							}
							else {
								syntaxNode = generateSyntaxTree(opStack, valStack, 0);
								if(opStack.size() <= 0 && valStack.size() <= 0) {																
									return syntaxNode;
								}
								else {
									throw new Exception("在)附近存在表达式语法错误:" + this.expression);
								}
							}					
						}				
						else {
							throw new Exception("括号不匹配:" + this.expression);
						}			
					}
					else if(opComma.equals(token.value)) {
						// A comma ends one function argument, and parseFunction then calls
						// parseAll again for the next one. Commas outside an argument list are
						// errors.
						if(opFunction.equals(startOP)) {
							syntaxNode = generateSyntaxTree(opStack, valStack, 0);
							if(opStack.size() <= 0 && valStack.size() <= 0) {									
								return syntaxNode;
							}
							else {
								throw new Exception("在,附近存在表达式语法错误:" + this.expression);
							}
						}
						else {
							throw new Exception("在,附近存在表达式语法错误:" + this.expression);
						}
					}
					else if(opDot.equals(token.value)) {
						// 属性访问
						if(preToken.type == 1 && opFunction.equals(preToken.value)) {
							// A dot after a call starts a chain whose first step is the call node,
							// unless that call already was a step of a running chain.
							if(evalNode == null) {
								evalNode = new SyntaxNode(SyntaxNode.EVAL, "");
								evalNode.operands.add(valStack.pop());
								
								valStack.push(evalNode);
							}
						}
						else if(preToken.type == 2) {
							// 变量后的属性访问，由后续变量处理
						}
						else {
							throw new Exception("在.附近存在表达式语法错误:" + this.expression);
						}
						// 当前没有发现异常表达式，直接跳出
						break;
					}
					else {
						// Any operator ends the current chain. For a * b + c, at + the stacked *
						// (7) is not lower than + (6), so a * b is folded into one node and pushed
						// before + goes on the stack; the same rule reads a - b - c as (a - b) -
						// c.
						evalNode = null;
						if(opStack.size() > 0) {							
							// 语法树生成
							String preOP = (String) opStack.peek();

							if(opPriority.get(preOP) >= opPriority.get(token.value)) {
								syntaxNode = generateSyntaxTree(opStack, valStack, opPriority.get(token.value));
								
								valStack.push(syntaxNode);
							}
						}
						
						opStack.push(token.value);
						
						break;
					}
				case 2: // 变量
					// A name starts a new chain unless it directly follows a dot, in which case it
					// becomes the chain's next step. Two names in a row, as in a b, throw.
					if(evalNode == null) {
						evalNode = new SyntaxNode(SyntaxNode.EVAL, "");
						evalNode.operands.add(token.value);
						
						valStack.push(evalNode);
					}
					else {
						if(preToken != null && (preToken.type == 1) && opDot.equals(preToken.value)) {
							evalNode.operands.add(token.value);
						}
						else {
							throw new Exception("在" + token.value + "附近存在表达式语法错误:" + this.expression);
						}
					}
					
					break;
				case 3: // 数字
					// A - is folded into the number when it is the first token of this call or
					// follows (, so -3 * 2 and f(-1) read negative literals. Each parseAll call
					// has its own token list, so (-3) qualifies too; elsewhere the - stays a
					// binary operator.
					if(preToken != null && preToken.type == 1 && opSubtract.equals(preToken.value)) {
						// 数值类型的负数表示
						if(tokenList.size() < 2 || opLeftP.equals(tokenList.get(tokenList.size() - 2).value)) {
							token.value = (double)token.value * -1;
							
							opStack.pop();
						}
					}
					// 继续按操作数处理
				case 4: // 字符串
				case 5: // 常量
					// A literal may not directly follow a chain, as in a 1.
					if(evalNode != null) {
						throw new Exception("在" + token.value + "附近存在表达式语法错误:" + this.expression);
					}
					
					valStack.push(token.value);
					break;
			}
			
			preToken = token;
			tokenList.add(token);
		}
		
		// Running out of input inside a group means a closing ) is missing.
		if(opLeftP.equals(startOP)) {
			throw new Exception("括号不匹配:" + this.expression);
		}
		
		// At the end everything left is folded with priority 0, and exactly one tree must remain.
		syntaxNode = generateSyntaxTree(opStack, valStack, 0);
		if(opStack.size() <= 0 && valStack.size() <= 0) {	
			return syntaxNode;
		}
		else {
			throw new Exception("表达式语法错误:" + this.expression);
		}
	}

	/**
	 * 
	 * @MethodName: generateSyntaxTree
	 * @Description: 语法树生成。
	 * @param opStack
	 * @param valStack
	 * @param priority
	 * @throws Exception
	 * @return SyntaxNode
	 */
	private SyntaxNode generateSyntaxTree(Stack opStack, Stack valStack, int priority) throws Exception {
		// Folds the stacked operators whose priority is at least the given bound into one tree; a
		// bound of 0 folds all of them.
		SyntaxNode syntaxNode = null;
		
		if(opStack.size() == 0) {
			// With no operators, exactly one value must be present, and a bare value is wrapped in
			// a VARL node.
			if(valStack.size() == 1) {
				Object val = valStack.pop();
				if(val instanceof SyntaxNode) {
					syntaxNode = (SyntaxNode)val;
				}
				else {
					syntaxNode = new SyntaxNode(SyntaxNode.VARL, "");
					syntaxNode.operands.add(val);
				}
				
				return syntaxNode;
			}
			else {
				throw new Exception("表达式语法错误:" + this.expression);
			}
		}
		
		while (opStack.size() > 0) {
			String op = (String) opStack.pop();
			
			// 优先级低于指定优先级的操作符留待后续处理
			if(opPriority.get(op) < priority) {
				opStack.push(op);
				break;
			}
			
			int operands;
			int syntaxType;
			// ! takes one operand; arithmetic operators build MATH nodes and the remaining
			// operators LOGI nodes, all with two operands.
			if (opNot.equals(op)) {	
				operands = 1;
				syntaxType = SyntaxNode.LOGI;
			} 
			else if (opAdd.equals(op)
					|| opSubtract.equals(op)
					|| opMultiply.equals(op)
					|| opDivide.equals(op)) {
				operands = 2;
				syntaxType = SyntaxNode.MATH;
			} 
			else if (opAnd.equals(op)
					|| opOr.equals(op)
					|| opEQ.equals(op)
					|| opNE.equals(op)
					|| opLT.equals(op)
					|| opMT.equals(op)
					|| opLE.equals(op)
					|| opME.equals(op)) {
				operands = 2;
				syntaxType = SyntaxNode.LOGI;
			} 
			else {
				throw new Exception("表达式语法错误(不可识别的操作符):" + this.expression);
			}
			
			if (operands == 1) {
				if (syntaxNode == null) {
					if (valStack.size() < 1) {
						throw new Exception("表达式语法错误:"+this.expression);
					}
					
					Object val1 = valStack.pop();
					syntaxNode = new SyntaxNode(syntaxType, op);
					syntaxNode.operands.add(val1);
					
					if(val1 instanceof SyntaxNode){
						((SyntaxNode) val1).parent = syntaxNode;
					}
				} 
				else {
					SyntaxNode node = new SyntaxNode(syntaxType, op);
					node.operands.add(syntaxNode);
					
					syntaxNode.parent = node;
					syntaxNode = node;
				}
			} 
			else if (operands == 2) {
				// The first binary operator takes the two topmost values, with the lower one as
				// its left operand: for 4 - 1 the stack is [4, 1] and the node reads 4 - 1.
				if (syntaxNode == null) {
					if (valStack.size() < 2) {
						throw new Exception("表达式语法错误:" + this.expression);
					}
					Object val1 = valStack.pop();
					Object val2 = valStack.pop();
					syntaxNode = new SyntaxNode(syntaxType, op);
					syntaxNode.operands.add(val2);
					syntaxNode.operands.add(val1);
					
					if(val1 instanceof SyntaxNode){
						((SyntaxNode) val1).parent = syntaxNode;
					}
					if(val2 instanceof SyntaxNode){
						((SyntaxNode) val2).parent = syntaxNode;
					}					
				}				
				else {					
					// Later operators take one more value as their left operand and the tree built
					// so far as their right operand. For a + b * c the node b * c is built first,
					// then + pops a, giving a + (b * c).
					if (valStack.size() < 1) {
						throw new Exception("表达式语法错误:"+this.expression);
					}
					
					Object val1 = valStack.pop();
					SyntaxNode node = new SyntaxNode(syntaxType, op);
					node.operands.add(val1);
					node.operands.add(syntaxNode);
					
					if(val1 instanceof SyntaxNode){
						((SyntaxNode) val1).parent = node;
					}
					syntaxNode.parent = node;
					
					syntaxNode = node;				
				}
			}
			
		}
		if (syntaxNode == null) {
			throw new Exception("表达式语法错误:"+this.expression);
		}
		
		return syntaxNode;
	}
	
	/**
	 * 
	 * @MethodName: parseFunction
	 * @Description: 函数解析
	 * @param funcName
	 * @throws Exception
	 * @return SyntaxNode
	 */
	private SyntaxNode parseFunction(String funcName) throws Exception {
		// Arguments are parsed one at a time with parseAll in function context until one is ended
		// by ), and lastToken shows whether , or ) closed it. A literal argument's VARL wrapper is
		// dropped, so f(1, 'x') stores the raw 1.0 and x, while compound arguments stay as
		// subtrees.
		SyntaxNode syntaxNode = new SyntaxNode(SyntaxNode.FUNC, funcName);
		SyntaxNode node = null;
						
		// A null from parseAll means an empty argument list, which ends the loop with no operands.
		while((node = parseAll(opFunction)) != null) {							
			if(node.type == SyntaxNode.VARL) {
				Object op = node.operands.get(node.operands.size() - 1);
				node.operands.remove(node.operands.size() - 1);
				
				syntaxNode.operands.add(op);
			}
			else {
				syntaxNode.operands.add(node);
				node.parent = syntaxNode;
			}
			
			// 函数结束判断
			if(opRightP.equals((String)lastToken.value)) {
				break;
			}
		}
		
		return syntaxNode;
	}

	/**
	 * 
	 * @MethodName: getNextToken
	 * @Description: 表达式词汇解析
	 * @throws Exception
	 * @return Token
	 */
	private Token getNextToken() throws Exception {
		// Skips whitespace and every character outside printable ASCII from ! to ~ and outside the
		// CJK block, so such characters are ignored rather than reported.
		while (pos < length) {
			int code = expression_array[pos];
			if ((code > 32 && code < 127) 
					|| (code >= 0x4e00 && code <= 0x9fa5)) {
				// char in set[! to ~] or CJK
				break;
			}
			pos++;
		}
		if (pos == length) {
			return null;
		}
		
		char ch = expression_array[pos];
		
		Token token = new Token(-1, null);
		// lastToken is set before classification; parseFunction reads it after parseAll returns to
		// see which token ended an argument.
		lastToken = token;
		
		switch (ch) {
		case '(':
			token.type = 1;
			token.value = opLeftP;
			break;
		case ')':
			token.type = 1;
			token.value =  opRightP;
			break;
		case '\'':
		case '"':
			token.type = 4;
			token.value = parseString();
			break;
		case '+':
			token.type = 1;
			token.value = opAdd;
			break;
		case '-':
			token.type = 1;
			token.value = opSubtract;			
			break;
		case '*':
			token.type = 1;
			token.value = opMultiply;			
			break;
		case '/':
			token.type = 1;
			token.value = opDivide;			
			break;
		// A single & or | is accepted as && or ||, and a single = is accepted as ==.
		case '&': // && 
		    if(expression_array[pos + 1] == '&'){
		    	pos += 1;
		    }		    
		    token.type = 1;
		    token.value = opAnd;
			break;
		case '|': // ||
			if(expression_array[pos + 1] == '|'){
		    	pos += 1;
		    }			
			token.type = 1;
			token.value = opOr;
			break;
		case '!': // ! !=
			if(expression_array[pos + 1] == '='){
				pos += 1;
				
				token.type = 1;
				token.value = opNE;
			}else{
				token.type = 1;
				token.value = opNot;
			}
			break;
		case '=': // == =
			if(expression_array[pos + 1] == '='){
				pos += 1;
		    }			
			token.type = 1;
			token.value = opEQ;
			break;			
		case '<':
			if(expression_array[pos + 1] == '='){
				pos += 1;
				
				token.type = 1;
				token.value = opLE;
			}else{
				token.type = 1;
				token.value = opLT;
			}
			break;
		case '>':
			if(expression_array[pos + 1] == '='){
				pos += 1;
				
				token.type = 1;
				token.value = opME;
			}else{
				token.type = 1;
				token.value = opMT;
			}
			break;	  
		case ',':
			token.type = 1;
			token.value = opComma;
			break;
		case '.':
			token.type = 1;
			token.value = opDot;
			break;		
		default:
			break;
		}
		
		// Symbol and string tokens still sit on their last character, which for a string is the
		// closing quote, so one step past it is needed. Numbers and names advance pos themselves.
		if(token.type != -1){
			pos++;
			return token;
		}else {
			// Numbers must start with a digit, so .5 is read as a dot followed by 5.
			if((ch >= '0' && ch <= '9')){
				token.type = 3;
				token.value = parseNumber();
				
				return token;
			}else{
				// Anything else is read as a name and replaced by a constant when one is
				// registered under exactly that name.
				String letter = parseLetter();
				if(constMap.containsKey(letter)){
					token.type = 5;
					token.value = constMap.get(letter);
				}else{
					token.type = 2;
					token.value = letter;
				}
			}
 		}

		return token;
	}
	
	/**
	 * 
	 * @MethodName: parseString
	 * @Description: 字符串解析
	 * @throws Exception
	 * @return String
	 */  
	private String parseString() throws Exception {
		String str = null;
		char ch = expression_array[pos];
		
		int index;
		if(ch == '"' || ch == '\'') {
			// The string ends at the next occurrence of the same quote, with no escape handling,
			// so 'say "hi"' yields say "hi", but a string cannot contain its own quote character.
			index = expression.indexOf(ch, pos + 1);
			if(index != -1) {
				str = expression.substring(pos + 1, index);
			}
			else {
				throw new Exception("字符串引号未结束:" + this.expression);
			}
		}else{
			throw new Exception("字符串格式错误:" + this.expression);
		}

		// pos is left on the closing quote, and getNextToken steps past it.
		pos = index;
		
		return str;
	}
	
	/**
	 * 
	 * @MethodName: parseLetter
	 * @Description: 基本类型解析
	 * @return String
	 */
	private String parseLetter() {
		String letter = "";
		int index = pos;
		
		// Names may contain ASCII letters, digits, CJK characters, $ and _; scanning stops at the
		// first other character, where the next token starts.
		for(; index < length; index++) {
			int code = expression_array[index];
			if((code >= 65 && code <= 90)
				|| (code >= 48 && code <= 57)
				|| (code >= 97 && code <= 122)
				||(code >= 0x4e00 && code <= 0x9fa5)
				||(code == '$')||(code == '_')) {
			}
			else {
				break;
			}
		}
		letter = expression.substring(pos, index);
		
		pos = index;
		return letter;
	}
	
	/**
	 * 
	 * @MethodName: parseNumber
	 * @Description:数字解析
	 * @return double
	 */
	private double parseNumber() {
		String num = "";
	     
	    // Collects digits and dots only, and the result is a double, so every number literal
	    // becomes a Double; for example 12 becomes 12.0.
	    while (pos < length) { 
	    	char ch = expression_array[pos];
	    	  
	    	if((ch >= '0' && ch <= '9') || ch == '.'){
	    		num += ch;
	    		pos++;
	    	}
	    	else {
	    		break;
	    	}
	    }
	    
	    return NumberUtil.toDouble(num);
	}

	/**
	 * 按JSON字符串转义（不含两侧引号）
	 */
	private static String jsonText(Object value) {
		// JSONObject.quote adds surrounding quotes and escapes quotes, backslashes and control
		// characters. Cutting the first and last character keeps only the escaped body, so a"b
		// becomes a\"b.
		String text = JSONObject.quote(value.toString());
		return text.substring(1, text.length() - 1);
	}
}
