/*
 * Decides whether a user holds a named permission by reloading the Principal and scanning its
 * granted resources. hasPermission opens and closes its own context, while checkPermission uses
 * the caller's context and the logged-in user.
 */
package ime.security;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Resource;
import ime.security.entity.Principal;

import javax.persistence.EntityManager;

/**
 * 权限检查：权限名为"组名.资源名"，资源须为授予该用户的操作或权限类资源。
 */
public class Service
{
	/**
	 * 指定用户是否拥有该权限。
	 */
	public static boolean hasPermission(Principal principal, String name)
	{
		SessionContext ctx = null;
		try
		{
			ctx = EntityManagerUtil.currentContext();
			return has(ctx.getEntityManager(), principal.getId(), name);
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * 当前登录用户是否拥有该权限；throwIt为true时无权限则抛出异常。
	 */
	public static boolean checkPermission(SessionContext ctx, String name, boolean throwIt) throws BusinessException
	{
		// currentPrincipalId throws NOT_LOGIN first when no one is logged in, before any
		// permission lookup.
		boolean ok = has(ctx.getEntityManager(), LoginSession.currentPrincipalId(), name);
		if (!ok && throwIt)
			throw new BusinessException("NoPermission", "权限不足：" + name);
		return ok;
	}

	private static boolean has(EntityManager em, long principalId, String name)
	{
		Principal principal = em.find(Principal.class, principalId);
		if (principal == null)
			return false;
		for (Resource res : principal.getPermissions())
		{
			long type = res.getResourceType().getId();
			// Only resources of type id 3 or 4 that belong to a group count. The name must equal
			// the group name, a dot and the resource name, for example "order.edit".
			if ((type == 3 || type == 4) && res.getGroup() != null
					&& name.equals(res.getGroup().getName() + "." + res.getName()))
				return true;
		}
		return false;
	}
}
