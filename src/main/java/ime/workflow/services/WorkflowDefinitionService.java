/*
 * Imports, exports and publishes workflow definitions held in the database. importDefinition
 * upserts a ProcessDefinition and its nodes by uid in the caller's EntityManager and stores the
 * whole workflow element as text. exportDefinition parses that text back, and
 * exportDefinitionWithId writes it to the runtime file. The two finders back the import, while
 * exportDefinitionWithId and getGroupDefinitions open their own session and close it in finally.
 */
package ime.workflow.services;

import apf.framework.Framework;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Group;
import ime.workflow.definition.entity.Node;
import ime.workflow.definition.entity.ProcessDefinition;
import ime.workflow.definition.entity.StartTask;
import ime.workflow.definition.entity.SubProcessTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.persistence.EntityManager;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 流程定义服务：流程文档
 * &lt;workflow&gt;&lt;definition uid name&gt;&lt;workForm&gt;..&lt;/workForm&gt;&lt;/definition&gt;&lt;node uid name task_type&gt;..&lt;/node&gt;..&lt;/workflow&gt;
 * 的导入、导出，以及生成运行时使用的流程文件 WEB-INF/workflow/&lt;uid&gt;.xml。
 */
public class WorkflowDefinitionService
{
	/** 流程定义的默认分组 */
	private static final long WORKFLOW_GROUP_ID = 18L;

	/**
	 * 导入流程文档：按uid新建或更新流程定义及其节点（节点类型取自task_type）。
	 * @param group 所属分组，null 为流程根分组(18)
	 * @return 流程定义id
	 */
	public long importDefinition(Group group, Document doc, EntityManager em) throws Exception
	{
		Element root = doc.getRootElement();
		Element defEl = root.element("definition");
		ProcessDefinition def = findProcessDefinitionWithUID(defEl.attributeValue("uid"), em);
		if (def == null) {
			def = new ProcessDefinition();
			def.setUid(defEl.attributeValue("uid"));
		}
		def.setName(defEl.attributeValue("name"));
		def.setGroup(group != null ? group : em.find(Group.class, WORKFLOW_GROUP_ID));
		// The whole root element, nodes included, is stored, so a later export returns the full
		// document and not only the definition element.
		def.setDefinitionXml(root.asXML());
		// A new definition is persisted before the node loop, so every node's definition refers to
		// a managed entity.
		if (def.getId() == 0) em.persist(def);

		for (Element nodeEl : root.elements("node")) {
			String type = nodeEl.attributeValue("task_type");
			// Any other or missing task_type yields a plain Node.
			Class<? extends Node> cls = "StartTask".equals(type) ? StartTask.class
					: "SubProcessTask".equals(type) ? SubProcessTask.class : Node.class;
			Node node = findNodeWithUID(nodeEl.attributeValue("uid"), em);
			// Example: uid n1 stored as Node but now marked StartTask is removed and recreated as
			// a new StartTask entity with the same uid.
			if (node == null || node.getClass() != cls) {
				if (node != null) em.remove(node);	// 节点类型改变，重建
				node = cls.getDeclaredConstructor().newInstance();
				node.setUid(nodeEl.attributeValue("uid"));
				em.persist(node);
			}
			node.setName(nodeEl.attributeValue("name"));
			node.setDefinition(def);
			if (node instanceof SubProcessTask) {
				// 引用的流程已导入时即关联；其余由导入器在全部导入后关联
				SubProcessTask sub = (SubProcessTask) node;
				Element startEl = nodeEl.element("startTask");
				Element subEl = nodeEl.element("subprocess");
				Node start = startEl == null ? null : findNodeWithUID(startEl.attributeValue("uid"), em);
				// The link is set only when the uid resolves to a StartTask; a missing element or
				// another node type leaves the field unchanged.
				if (start instanceof StartTask) sub.setStartTask((StartTask) start);
				// A processUid that matches no definition sets subprocess to null.
				if (subEl != null) sub.setSubprocess(findProcessDefinitionWithUID(subEl.attributeValue("processUid"), em));
			}
		}
		return def.getId();
	}

	/** 流程定义的流程文档 */
	public Document exportDefinition(ProcessDefinition def) throws DocumentException
	{
		return DocumentHelper.parseText(def.getDefinitionXml());
	}

	/** 将流程文档写入运行时的流程文件 WEB-INF/workflow/&lt;uid&gt;.xml */
	public void exportDefinitionWithId(long id) throws Exception
	{
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			ProcessDefinition def = ctx.getEntityManager().find(ProcessDefinition.class, id);
			// The file name comes from the uid, so exporting the same definition again overwrites
			// the same file.
			File file = new File(Framework.instance().getAbsolutePath("WEB-INF/workflow/" + def.getUid() + ".xml"));
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), exportDefinition(def).asXML().getBytes(StandardCharsets.UTF_8));
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/** 分组下的流程定义 */
	public List<ProcessDefinition> getGroupDefinitions(long groupId)
	{
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			// Results come in ascending id order.
			return ctx.getEntityManager().createQuery(
					"from ProcessDefinition d where d.group.id = :groupId order by d.id", ProcessDefinition.class)
					.setParameter("groupId", groupId).getResultList();
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public ProcessDefinition findProcessDefinitionWithUID(String uid, EntityManager em)
	{
		List<ProcessDefinition> list = em.createQuery("from ProcessDefinition d where d.uid = :uid", ProcessDefinition.class)
				.setParameter("uid", uid).getResultList();
		// Returns null when none match; if several share the uid, the first of the unordered
		// result is taken.
		return list.isEmpty() ? null : list.get(0);
	}

	public Node findNodeWithUID(String uid, EntityManager em)
	{
		List<Node> list = em.createQuery("from Node n where n.uid = :uid", Node.class)
				.setParameter("uid", uid).getResultList();
		// The query targets the base entity, so it finds nodes of every subclass; null when no row
		// has the uid.
		return list.isEmpty() ? null : list.get(0);
	}
}
