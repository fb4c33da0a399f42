/*
 * Creates, changes and deletes resources, with each public method in one unit of work. Groups and
 * resources are looked up by id, and a missing one raises a BusinessException with a not-found
 * code. Deletion, which GroupService also uses for whole trees, clears rows in
 * ime_principal_resource before removing the resource.
 */
package ime.core.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;

import ime.core.entity.Group;
import ime.core.entity.Resource;
import ime.core.entity.ResourceType;

import javax.persistence.EntityManager;

/**
 * 资源（菜单、操作、权限）的创建、修改与删除。
 */
public class ResourceService
{
	public Resource createResource(Resource res, long groupId) throws Exception
	{
		return EntityManagerUtil.execute(em -> {
			res.setGroup(findGroup(em, groupId));
			if (res.getResourceType() != null)
				res.setResourceType(em.getReference(ResourceType.class, res.getResourceType().getId()));
			em.persist(res);
			return res;
		});
	}

	public Resource modifyResource(Resource res) throws Exception
	{
		return EntityManagerUtil.execute(em -> em.merge(res));
	}

	public void removeResource(long resId) throws Exception
	{
		EntityManagerUtil.execute(em -> {
			remove(em, findResource(em, resId));
			return null;
		});
	}

	public void changeGroup(long resId, long groupId) throws Exception
	{
		EntityManagerUtil.execute(em -> {
			findResource(em, resId).setGroup(findGroup(em, groupId));
			return null;
		});
	}

	/** 删除资源，并撤销其对用户的授权。 */
	static void remove(EntityManager em, Resource res)
	{
		// Grant rows referring to the resource are deleted first, then the resource itself.
		em.createNativeQuery("delete from ime_principal_resource where resource_id = ?1")
				.setParameter(1, res.getId()).executeUpdate();
		em.remove(res);
	}

	private static Group findGroup(EntityManager em, long groupId) throws BusinessException
	{
		Group group = em.find(Group.class, groupId);
		if (group == null) throw new BusinessException("Group.NotFound", "无法找到组：" + groupId);
		return group;
	}

	private static Resource findResource(EntityManager em, long resId) throws BusinessException
	{
		Resource res = em.find(Resource.class, resId);
		if (res == null) throw new BusinessException("Resource.NotFound", "无法找到资源：" + resId);
		return res;
	}
}
