/*
 * Finds which direct child of a named department contains the logged-in user's group. It opens a
 * persistence context for the call and closes it whether the lookup returns or throws.
 */
package ime.server;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Group;
import ime.organization.services.DepartmentService;
import ime.security.LoginSession;
import ime.security.entity.Principal;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * 查询脚本处理辅助工具类
 */
public class QueryScriptUtil
{
	private static Logger logger = Logger.getLogger(QueryScriptUtil.class.getName());
	
	public String getUserDepartment(String parent) throws Exception
    {
    	SessionContext ctx = null;
    	try{
    		ctx = EntityManagerUtil.currentContext();
    		EntityManager em = ctx.getEntityManager();
    		Group root = DepartmentService.getRootGroup();
    		// A path that resolves to no group is raised as an error rather than returned as null.
    		Group parentGroup = root.findFromPath(parent);
    		if(parentGroup == null)
    			throw new Exception("无法找到指定的部门：" + parent);

    		Principal principal = em.getReference(Principal.class, LoginSession.currentPrincipalId());
    		Group group = Environment.instance().getGroup(principal.getGroup().getId());
    		// Climbs from the user's group toward the root. If the parent resolves to A and the
    		// user sits in C, under B, under A, then C is passed over, B's parent matches, and "B"
    		// is returned.
    		while(group != null && group.getId() != 6L){
    			if(group.getParent() != null && group.getParent().getId() == parentGroup.getId())
    				return group.getName();
    			
    			group = group.getParent();
    		}
    		// Reached when no group on the climb has the requested department as its parent.
    		return null;
    	}catch(Exception e){
    		logger.error(e.getMessage(), e);
    		// The exception is logged and then rethrown, so callers still see the failure.
    		throw e;
    	}finally{
    		EntityManagerUtil.closeSession(ctx);
    	}
    }
}
