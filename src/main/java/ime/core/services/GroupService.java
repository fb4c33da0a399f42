/*
 * Maintains the group tree. The create, modify and remove methods each run in a unit of work from
 * EntityManagerUtil.execute. Creation links the new group to its parent on both sides, or returns
 * an existing sibling of the same name when POLICY_SEARCH_NAME is set. Removal walks the subtree
 * bottom-up, deleting each group's resources through ResourceService before the group itself.
 */
package ime.core.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;

import ime.core.entity.Group;
import ime.core.entity.Resource;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * 组的创建、修改与删除。
 */
public class GroupService
{
	/** 创建时若上级组下已有同名组则直接返回该组 */
	public static final int POLICY_SEARCH_NAME = 1;

	/**
	 * 0 means a new group is created even when a sibling already has the same name.
	 */
	private int createPolicy = 0;

	public void setCreatePolicy(int createPolicy)
	{
		this.createPolicy = createPolicy;
	}

	public Group createGroup(long parentId, Group group) throws Exception
	{
		return EntityManagerUtil.execute(em -> {
			Group parent = em.find(Group.class, parentId);
			if (parent == null) throw new BusinessException("Group.NotFound", "无法找到上级组：" + parentId);
			// findFromName 同时载入下级列表，新组随后加入其中
			Group old = parent.findFromName(group.getName());
			if (old != null && createPolicy == POLICY_SEARCH_NAME) return old;
			group.setParent(parent);
			em.persist(group);
			// Keeps the parent's in-memory children consistent within the same session.
			parent.getChildren().add(group);
			return group;
		});
	}

	public Group modifyGroup(Group group) throws Exception
	{
		// merge returns the managed copy, so callers must use the returned group.
		return EntityManagerUtil.execute(em -> em.merge(group));
	}

	/** 删除组及其全部下级组和它们的资源。 */
	public void removeGroupTree(long groupId) throws Exception
	{
		EntityManagerUtil.execute(em -> {
			Group group = em.find(Group.class, groupId);
			if (group == null) throw new BusinessException("Group.NotFound", "无法找到组：" + groupId);
			// Unlinks the root from its parent's children, so the parent no longer lists a removed
			// group.
			if (group.getParent() != null) group.getParent().getChildren().remove(group);
			removeTree(em, group);
			return null;
		});
	}

	private void removeTree(EntityManager em, Group group)
	{
		// Descendants are removed first, so no group is deleted while a child is still pending.
		for (Group child : new ArrayList<Group>(group.getChildren()))
			removeTree(em, child);
		List<?> list = em.createQuery("from Resource r where r.group.id = :groupId")
				.setParameter("groupId", group.getId()).getResultList();
		for (Object res : list)
			ResourceService.remove(em, (Resource) res);
		em.remove(group);
	}
}
