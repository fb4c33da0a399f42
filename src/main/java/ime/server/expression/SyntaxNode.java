package ime.server.expression;

import java.util.ArrayList;

/**
 * 表达式节点解析类
 */
public class SyntaxNode
{
	/**
	 * Values for type. Until a constructor call sets it, type is -1.
	 */
	public final static int MATH = 1;

	public final static int LOGI = 2;

	public final static int FUNC = 3;

	public final static int EVAL = 4;

	public final static int VARL = 5;

	/**
	 * 类型
	 */
	public int type = -1;

	/**
	 * 名称
	 */
	public String name = "";

	/**
	 * 操作数列表
	 */
	public ArrayList operands = new ArrayList();

	/**
	 * 表达式父节点
	 */
	public SyntaxNode parent;

	/**
	 * 构造函数
	 * @param type 表达式类型
	 * @param name 表达式名称
	 */
	public SyntaxNode(int type, String name)
	{
		this.type = type;
		this.name = name;
	}

}
