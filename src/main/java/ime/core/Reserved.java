/*
 * Fetches the preset menu and operation ResourceType rows by fixed id through the caller's
 * EntityManager; find returns null if a row is absent.
 */
package ime.core;

import ime.core.entity.ResourceType;

import javax.persistence.EntityManager;

/**
 * 系统预置的对象（编号见 META-INF/seed.sql）。
 */
public class Reserved
{
	public static ResourceType getMenuResourceType(EntityManager em)
	{
		return em.find(ResourceType.class, 2L);
	}

	public static ResourceType getOperationResourceType(EntityManager em)
	{
		return em.find(ResourceType.class, 3L);
	}
}
