package ime.brazeds.util;

/**
 * 按名称和参数匹配方法（由 BlazeDS 完成匹配，并就地转换参数列表；找不到时抛出 flex.messaging.MessageException）
 */
public class MethodMatcher extends flex.messaging.util.MethodMatcher
{
}
