package apf.util;

import static org.junit.Assert.*;

import ime.core.entity.Group;
import ime.core.services.GroupService;

import javax.persistence.EntityManager;

import org.junit.Test;

public class EntityManagerUtilTest
{
	@Test
	public void nestedContextsShareTheCreatorsTransactionAndCloseRollsBack() throws Exception
	{
		SessionContext outer = EntityManagerUtil.currentContext();
		EntityManager em = outer.getEntityManager();
		long id;
		try
		{
			assertTrue(outer.isCreater());
			SessionContext inner = EntityManagerUtil.currentContext();
			assertFalse(inner.isCreater());
			assertSame(em, inner.getEntityManager());
			EntityManagerUtil.closeSession(inner);
			EntityManagerUtil.closeSession(null);
			assertTrue(em.isOpen());
			em.getTransaction().begin();
			Group g = new Group();
			g.setName("emu-" + System.nanoTime());
			// the service joins the open transaction and must neither commit nor close it
			id = new GroupService().createGroup(1, g).getId();
			assertTrue(em.getTransaction().isActive());
			assertSame(g, em.find(Group.class, id));
		}
		finally
		{
			EntityManagerUtil.closeSession(outer);
		}
		assertFalse(em.isOpen());
		SessionContext fresh = EntityManagerUtil.currentContext();
		try
		{
			assertTrue(fresh.isCreater());
			assertNull("closing the creator rolls back", fresh.getEntityManager().find(Group.class, id));
			assertEquals("admin", fresh.getEntityManager().find(ime.security.entity.Principal.class, 1L).getLoginId());
		}
		finally
		{
			EntityManagerUtil.closeSession(fresh);
		}
	}
}
