/*
 * Looks up the root department group through Environment, and describes the logged-in user as a
 * map. The user's Principal is loaded in a context that is closed before returning, and the map is
 * filled while that context is open.
 */
package ime.organization.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Group;
import ime.security.LoginSession;
import ime.security.entity.Principal;

import java.util.HashMap;
import java.util.Map;

/**
 * 组织机构（部门）服务。
 */
public class DepartmentService
{
	/**
	 * 组织机构根节点（组6），在调用者的当前上下文中加载。
	 */
	public static Group getRootGroup() throws Exception
	{
		return Environment.instance().getGroup(6L);
	}

	/**
	 * 当前登录用户的信息，供表达式中 ${user.name} 等使用。
	 */
	public static Map<String, Object> getLoginedUser() throws Exception
	{
		SessionContext ctx = null;
		try
		{
			ctx = EntityManagerUtil.currentContext();
			// currentPrincipalId throws a NOT_LOGIN BusinessException when no one is logged in on
			// this thread.
			Principal principal = ctx.getEntityManager().find(Principal.class, LoginSession.currentPrincipalId());
			Map<String, Object> user = new HashMap<String, Object>();
			user.put("id", principal.getId());
			user.put("loginId", principal.getLoginId());
			user.put("name", principal.getName());
			user.put("email", principal.getEmail());
			user.put("domainId", principal.getDomain().getId());
			Group group = principal.getGroup();
			// A user without a department gets no groupId or groupName keys at all, rather than
			// null values.
			if (group != null)
			{
				user.put("groupId", group.getId());
				user.put("groupName", group.getName());
			}
			return user;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
