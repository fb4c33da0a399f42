/*
 * Loads Principal entities, each call inside its own context that is closed before returning.
 */
package ime.security.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.security.entity.Principal;

import java.util.List;

/**
 * 用户（Principal）查询服务。
 */
public class PrincipalService
{
	/**
	 * 按登录名和域名查找用户，不存在时返回null。
	 */
	public Principal findPrincipal(String loginId, String domainName)
	{
		SessionContext ctx = null;
		try
		{
			ctx = EntityManagerUtil.currentContext();
			List<Principal> list = ctx.getEntityManager()
				.createQuery("select p from Principal p where p.loginId = :loginId and p.domain.name = :domain", Principal.class)
				.setParameter("loginId", loginId).setParameter("domain", domainName).getResultList();
			// With duplicate login names in one domain, whichever row the query returns first
			// wins, because the query has no ordering.
			return list.isEmpty() ? null : list.get(0);
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * 按id取用户，不存在时返回null。
	 */
	public static Principal getPrincipal(long id)
	{
		SessionContext ctx = null;
		try
		{
			ctx = EntityManagerUtil.currentContext();
			// EntityManager.find returns null for an unknown id.
			return ctx.getEntityManager().find(Principal.class, id);
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
