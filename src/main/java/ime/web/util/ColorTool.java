package ime.web.util;

/**
 * Velocity 模板中的 $color 工具（模板未调用任何成员）
 */
public class ColorTool
{
}
