package ime.core.services;

import static org.junit.Assert.*;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Group;
import ime.core.entity.Resource;

import javax.persistence.EntityManager;

import org.junit.Test;

public class GroupServiceTest
{
	private static Group group(String name)
	{
		Group g = new Group();
		g.setName(name);
		return g;
	}

	@Test
	public void createFindAndRemoveTreeInOneTransaction() throws Exception
	{
		String name = "gs-" + System.nanoTime();
		GroupService gs = new GroupService();
		Group a, b, c;
		Resource r = new Resource();
		// Every step up to the commit runs in this one persistence context, so the finds walk the
		// same in-memory objects and assertSame can compare identity.
		SessionContext ctx = EntityManagerUtil.currentContext();
		try
		{
			EntityManager em = ctx.getEntityManager();
			em.getTransaction().begin();
			a = gs.createGroup(16, group(name));
			b = gs.createGroup(a.getId(), group("b"));
			c = gs.createGroup(b.getId(), group("c"));
			r.setName("op");
			r.setResourceTypeId(3);
			c.setResource(new ResourceService().createResource(r, c.getId()));
			Group root = em.find(Group.class, 16L);
			assertSame(a, root.findFromName(name));
			assertSame(c, root.findFromPath(name + "/b/c"));
			assertNull(root.findFromPath(name + "/c"));
			// With POLICY_SEARCH_NAME, createGroup hands back the existing child of that name
			// instead of adding a second one, so a still has one child.
			gs.setCreatePolicy(GroupService.POLICY_SEARCH_NAME);
			assertSame(b, gs.createGroup(a.getId(), group("b")));
			assertEquals(1, a.getChildren().size());
			gs.removeGroupTree(a.getId());
			assertNull(root.findFromName(name));
			em.getTransaction().commit();
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
		// A new context after the commit, so these finds cannot be answered by the first context's
		// objects. Group 16, the parent of the removed tree, must survive.
		ctx = EntityManagerUtil.currentContext();
		try
		{
			EntityManager em = ctx.getEntityManager();
			assertNull(em.find(Group.class, a.getId()));
			assertNull(em.find(Group.class, c.getId()));
			assertNull(em.find(Resource.class, r.getId()));
			assertNotNull(em.find(Group.class, 16L));
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
