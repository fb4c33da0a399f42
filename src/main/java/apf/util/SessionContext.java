/*
 * Pairs a thread's EntityManager with whether this caller created it; only code in apf.util can
 * build one, and closeSession acts only when creater is true.
 */
package apf.util;

import javax.persistence.EntityManager;

/**
 * 当前线程的持久化上下文；isCreater() 表示本次调用创建并绑定了它（只有创建者提交事务并关闭）。
 */
public class SessionContext
{
	private EntityManager entityManager;
	private boolean creater;

	SessionContext(EntityManager entityManager, boolean creater)
	{
		this.entityManager = entityManager;
		this.creater = creater;
	}

	public EntityManager getEntityManager()
	{
		return entityManager;
	}

	public boolean isCreater()
	{
		return creater;
	}
}
