/*
 * Builds the factory lazily, runs the seed script once when it is created, and binds one
 * EntityManager per thread. currentContext returns the bound manager, or creates one and marks the
 * caller as its creator. execute and closeSession use that flag so only the outermost caller
 * begins, commits, rolls back and unbinds, while nested calls share its transaction.
 */
package apf.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * 持久化单元 ime 的实体管理器工具：首次使用时创建工厂（系统属性可覆盖配置）并执行 META-INF/seed.sql，
 * 每个线程绑定一个 EntityManager。
 */
public class EntityManagerUtil
{
	private static Logger logger = Logger.getLogger(EntityManagerUtil.class);

	private static EntityManagerFactory factory;
	private static final ThreadLocal<EntityManager> current = new ThreadLocal<EntityManager>();

	private static synchronized EntityManagerFactory getFactory()
	{
		if (factory == null)
		{
			// System properties are passed as overrides, so JVM settings replace persistence.xml
			// values.
			EntityManagerFactory f = Persistence.createEntityManagerFactory("ime", System.getProperties());
			// The factory is stored only after seeding succeeds; on failure it is closed and
			// factory stays null, so the next call retries both creation and seeding.
			try
			{
				runSeed(f);
			}
			catch (RuntimeException e)
			{
				f.close();
				throw e;
			}
			factory = f;
		}
		return factory;
	}

	/** 执行初始化数据脚本（语句以行尾 ; 结束，跳过空行和 -- 注释行） */
	private static void runSeed(EntityManagerFactory f)
	{
		InputStream in = EntityManagerUtil.class.getClassLoader().getResourceAsStream("META-INF/seed.sql");
		if (in == null)
			return;
		List<String> statements = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
			{
				String t = line.trim();
				if (t.length() == 0 || t.startsWith("--"))
					continue;
				// The untrimmed line is kept so a statement spread over several lines keeps its
				// layout.
				sb.append(line).append('\n');
				if (t.endsWith(";"))
				{
					// Text up to the last ';' forms one statement: "INSERT ..." followed by
					// "VALUES (1);" becomes a single statement without its semicolon.
					statements.add(sb.substring(0, sb.lastIndexOf(";")));
					sb.setLength(0);
				}
			}
			// Trailing text with no closing ';' still runs as a final statement.
			if (sb.toString().trim().length() > 0)
				statements.add(sb.toString());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		EntityManager em = f.createEntityManager();
		try
		{
			em.getTransaction().begin();
			em.unwrap(Session.class).doWork(conn -> {
				try (Statement st = conn.createStatement())
				{
					for (String sql : statements)
					{
						try
						{
							st.execute(sql);
						}
						catch (SQLException e)
						{
							// The failing statement is added to the error; commit is then skipped
							// and the finally block rolls back.
							throw new SQLException("seed.sql 执行失败: " + sql, e);
						}
					}
				}
			});
			em.getTransaction().commit();
			logger.info("已执行初始化数据 seed.sql: " + statements.size() + " 条语句");
		}
		finally
		{
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			em.close();
		}
	}

	/** 当前线程已绑定的上下文（isCreater()==false），否则新建并绑定（isCreater()==true） */
	public static SessionContext currentContext()
	{
		EntityManager em = current.get();
		if (em != null)
			return new SessionContext(em, false);
		em = getFactory().createEntityManager();
		// Binding before returning lets nested calls on this thread get the same manager.
		current.set(em);
		return new SessionContext(em, true);
	}

	/** 在持久化上下文中执行的一段工作 */
	public interface Work<T>
	{
		T run(EntityManager em) throws Exception;
	}

	/** 在当前上下文中执行：创建者开启并提交事务，嵌套时加入调用者的事务；最后 closeSession */
	public static <T> T execute(Work<T> work) throws Exception
	{
		SessionContext ctx = null;
		try
		{
			ctx = currentContext();
			EntityManager em = ctx.getEntityManager();
			if (ctx.isCreater()) em.getTransaction().begin();
			T result = work.run(em);
			if (ctx.isCreater()) em.getTransaction().commit();
			return result;
		}
		finally
		{
			// If work throws, the creator never reaches commit, so closeSession rolls the
			// transaction back.
			closeSession(ctx);
		}
	}

	/** 仅对创建者：回滚未提交的事务，关闭并解除绑定 */
	public static void closeSession(SessionContext ctx)
	{
		// ctx is null when currentContext itself failed; a nested context is left for its creator
		// to close.
		if (ctx == null || !ctx.isCreater())
			return;
		EntityManager em = ctx.getEntityManager();
		try
		{
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
		}
		finally
		{
			em.close();
			current.remove();
		}
	}
}
