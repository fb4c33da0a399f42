/*
 * Maps workshop uids to XML files under WEB-INF/workshop/<kind>, saves workshop nodes through
 * GroupService, and publishes applications by creating tables and columns. Publishing walks each
 * application's groups depth-first. For nodes whose privateValue starts as an Entity element, it
 * reads the entity file, runs CREATE TABLE and ADD COLUMN IF NOT EXISTS, and writes the file back
 * with dbcreated marks. Creating or saving an entity node also calls dropEntity with that node's
 * uid. Publishing a service extension replaces an entity's event listeners with new handler
 * instances loaded by class name.
 */
package ime.core.services;

import apf.framework.Framework;
import apf.util.BusinessException;
import apf.util.EntityManagerUtil;

import ime.core.dynamic.DynamicEntity;
import ime.core.entity.Group;
import ime.server.expression.Event;
import ime.tools.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.persistence.EntityManager;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 应用工作室：工作室文件（WEB-INF/workshop/&lt;kind&gt;/&lt;uid&gt;.xml）、节点及应用发布（建表）。
 */
public class WorkshopService
{
	/** 节点类型：实体 */
	private static final int NODE_ENTITY = 1;

	private static String getFile(String kind, String uid)
	{
		// uid 来自导入文档等处，文件须留在该类目录内
		String dir = Framework.instance().getAbsolutePath("WEB-INF/workshop/" + kind);
		return FileUtil.checkPath(dir, dir + "/" + uid + ".xml");
	}

	public static String getEntityFile(String uid)
	{
		return getFile("entity", uid);
	}

	public static String getEntityExtFile(String uid)
	{
		return getFile("entity-ext", uid);
	}

	public static String getFormFile(String uid)
	{
		return getFile("form", uid);
	}

	public static String getQueryFile(String uid)
	{
		return getFile("query", uid);
	}

	public static String getReportFile(String uid)
	{
		return getFile("report", uid);
	}

	public static String getPageFile(String uid)
	{
		return getFile("page", uid);
	}

	public static String getDiagramFile(String uid)
	{
		return getFile("diagram", uid);
	}

	public static Document getEntityXml(String uid) throws Exception
	{
		return new SAXReader().read(new File(getEntityFile(uid)));
	}

	/** 实体服务扩展文件，不存在时返回 null */
	public static Document getEntityExtXml(String uid) throws Exception
	{
		File file = new File(getEntityExtFile(uid));
		return file.exists() ? new SAXReader().read(file) : null;
	}

	/** 创建工作室节点 */
	public static Group createNode(int type, long parentId, Group group) throws Exception
	{
		group = new GroupService().createGroup(parentId, group);
		// For entity nodes, privateValue must be XML whose root has a uid attribute, or parseText
		// fails after the group is already saved.
		dropEntity(type, group);
		return group;
	}

	/** 保存工作室节点 */
	public static Group saveNode(int type, Group group) throws Exception
	{
		group = new GroupService().modifyGroup(group);
		dropEntity(type, group);
		return group;
	}

	private static void dropEntity(int type, Group group) throws Exception
	{
		if (type == NODE_ENTITY)
			ime.core.dynamic.EntityManager.instance().dropEntity(
					DocumentHelper.parseText(group.getPrivateValue()).getRootElement().attributeValue("uid"));
	}

	/**
	 * 发布应用程序：为应用下的每个实体建表或增加字段，并在实体文件中标记 dbcreated="true"
	 * @param appGroupIds 应用程序节点ID列表
	 */
	public void publishApplications(List<Long> appGroupIds) throws Exception
	{
		EntityManagerUtil.execute(em -> {
			for (Long id : appGroupIds)
				publishGroup(em, em.find(Group.class, id));
			return null;
		});
	}

	private void publishGroup(EntityManager em, Group group) throws Exception
	{
		// Depth-first; entity nodes' own children are also walked.
		for (Group child : group.getChildren())
		{
			String pv = child.getPrivateValue();
			// The prefix test with a trailing space picks Entity elements that have attributes.
			if (pv != null && pv.startsWith("<Entity "))
				publishEntity(em, DocumentHelper.parseText(pv).getRootElement().attributeValue("uid"));
			publishGroup(em, child);
		}
	}

	private void publishEntity(EntityManager em, String uid) throws Exception
	{
		File file = new File(getEntityFile(uid));
		if (!file.exists())
			throw new BusinessException("Workshop.EntityFileNotFound", "实体文件不存在：" + uid);
		Document doc = getEntityXml(uid);
		Element root = doc.getRootElement();
		String table = quote(root.attributeValue("name"));
		// The "id" column is a BIGINT AUTO_INCREMENT, matching the generated keys and "id" lookups
		// in DynamicEntityService.
		em.createNativeQuery("CREATE TABLE IF NOT EXISTS " + table + " (\"id\" BIGINT AUTO_INCREMENT PRIMARY KEY)").executeUpdate();
		for (Element el : root.elements("property"))
		{
			// Existing columns are left unchanged, so a changed property type does not alter the
			// column.
			em.createNativeQuery("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + quote(el.attributeValue("name")) + " "
					+ sqlType(el.attributeValue("type"))).executeUpdate();
			el.addAttribute("dbcreated", "true");
		}
		root.addAttribute("dbcreated", "true");
		// The file is rewritten with asXML in UTF-8, without pretty printing.
		Files.write(file.toPath(), doc.asXML().getBytes(StandardCharsets.UTF_8));
	}

	/** 表名、列名加双引号（与实体名、属性名一致） */
	static String quote(String name)
	{
		// For example, a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static String sqlType(String type)
	{
		// A missing type maps like string to VARCHAR(255); relation and principal use BIGINT to
		// hold the referenced id.
		switch (type == null ? "string" : type)
		{
			case "text": return "CLOB";
			case "int": return "INT";
			case "long": case "relation": case "principal": return "BIGINT";
			case "double": return "DOUBLE";
			case "boolean": return "BOOLEAN";
			case "date": return "DATE";
			case "datetime": return "TIMESTAMP";
			default: return "VARCHAR(255)";
		}
	}

	/**
	 * 发布实体服务扩展：读取扩展文件 &lt;EntityService&gt;&lt;event name class/&gt;&lt;/EntityService&gt;，
	 * 将各事件处理器加入动态实体
	 */
	public void publishServiceExtension(String uid, String entityName) throws Exception
	{
		DynamicEntity entity = ime.core.dynamic.EntityManager.instance().getEntity(entityName);
		if (entity == null)
			throw new BusinessException("Workshop.EntityNotFound", "实体不存在：" + entityName);
		Document doc = getEntityExtXml(uid);
		// Listeners are cleared before the file check, so without an extension file the entity is
		// left with none.
		entity.removeAllEventListener();
		if (doc == null)
			return;
		for (Element el : doc.getRootElement().elements("event"))
		{
			// Loaded through the context class loader; each handler needs a no-argument
			// constructor and must implement Event.EventHandler.
			Class<?> cls = Class.forName(el.attributeValue("class"), true, Thread.currentThread().getContextClassLoader());
			entity.addEventListener(el.attributeValue("name"), (Event.EventHandler) cls.getDeclaredConstructor().newInstance());
		}
	}
}
