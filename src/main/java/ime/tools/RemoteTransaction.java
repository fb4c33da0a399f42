/*
 * Exposes begin, commit and rollback as DWR remote methods so a browser client can drive the JPA
 * transaction of the EntityManager held by EntityManagerUtil's current SessionContext. The
 * expected order is begin, then either commit or rollback; only the latter two close the session
 * in their finally blocks, so the context opened by begin stays open between the calls.
 */
package ime.tools;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;
import org.directwebremoting.annotations.RemoteMethod;
import org.directwebremoting.annotations.RemoteProxy;

/**
 * 数据库事务管理对象
 */
@RemoteProxy
public class RemoteTransaction {
    private static Logger logger = Logger.getLogger(RemoteTransaction.class.getName());

    public RemoteTransaction() {
        super();
    }

    @RemoteMethod
    public static void begin() throws Exception {
        SessionContext ctx = null;
        try {
            // 获取持久化单元管理器对象
            ctx = EntityManagerUtil.currentContext();
            // 获取实体管理对象
            EntityManager em = ctx.getEntityManager();
            EntityTransaction tx = em.getTransaction();
            tx.begin();
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Logged and rethrown so the remote caller sees the failure.
            throw e;
        }
    }

    @RemoteMethod
    public static void commit() throws Exception {
        SessionContext ctx = null;
        try {
            // 获取持久化单元管理器对象
            ctx = EntityManagerUtil.currentContext();
            // 获取实体管理对象
            EntityManager em = ctx.getEntityManager();
            EntityTransaction tx = em.getTransaction();
            // If commit throws, the exception is logged and rethrown, and the finally block still
            // closes the session.
            tx.commit();
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
        finally {
            // 关闭当前线程事务上下文
            EntityManagerUtil.closeSession(ctx);
        }
    }

    @RemoteMethod
    public static void rollback() {
        SessionContext ctx = null;
        try {
            // 获取持久化单元管理器对象
            ctx = EntityManagerUtil.currentContext();
            // 获取实体管理对象
            EntityManager em = ctx.getEntityManager();
            EntityTransaction tx = em.getTransaction();
            tx.rollback();
        }
        catch (Exception e) {
            // Unlike commit, a failed rollback is only logged, so the remote caller gets no error.
            logger.error(e.getMessage(), e);
        }
        finally {
            // 关闭当前线程事务上下文
            EntityManagerUtil.closeSession(ctx);
        }
    }
}
