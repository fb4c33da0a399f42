/*
 * Resolves a dynamic entity by name and returns cached definitions directly. On a miss it searches
 * Group rows with that name for a privateValue starting with an Entity element, uses its uid to
 * find the entity file, and caches the parsed definition. It then publishes the service extension
 * if an extension file exists. dropEntity clears entries by uid so the next lookup rereads the
 * file.
 */
package ime.core.dynamic;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.services.WorkshopService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;

/**
 * 动态实体管理器：按名称查找实体节点（privateValue 为 &lt;Entity uid&gt; 的 Group），读取实体文件并缓存。
 */
public class EntityManager
{
	private static Logger logger = Logger.getLogger(EntityManager.class);
	private static EntityManager instance = new EntityManager();

	private Map<String, DynamicEntity> entities = new ConcurrentHashMap<String, DynamicEntity>();

	public static EntityManager instance()
	{
		return instance;
	}

	/** 取实体定义，不存在时返回 null */
	public DynamicEntity getEntity(String name) throws Exception
	{
		if (name == null)
			return null;
		DynamicEntity entity = entities.get(name);
		if (entity != null)
			return entity;

		String uid = null;
		SessionContext ctx = null;
		try
		{
			ctx = EntityManagerUtil.currentContext();
			List<?> list = ctx.getEntityManager().createQuery("select g.privateValue from Group g where g.name = :name")
					.setParameter("name", name).getResultList();
			for (Object pv : list)
			{
				// When several groups share the name, the first matching value wins.
				if (pv != null && pv.toString().startsWith("<Entity "))
				{
					uid = DocumentHelper.parseText(pv.toString()).getRootElement().attributeValue("uid");
					break;
				}
			}
		} finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
		// A miss is not cached, so each later call queries the database again.
		if (uid == null || !new File(WorkshopService.getEntityFile(uid)).exists())
			return null;

		entity = new DynamicEntity(uid, WorkshopService.getEntityXml(uid).getRootElement());
		// The entity is cached before its extension loads, and an extension failure is only
		// logged, so the entity stays cached without it until dropEntity.
		entities.put(name, entity);
		// 加载实体服务扩展（事件处理器）
		if (new File(WorkshopService.getEntityExtFile(uid)).exists())
		{
			try
			{
				new WorkshopService().publishServiceExtension(uid, name);
			} catch (Exception e)
			{
				logger.error("实体服务扩展加载失败：" + name, e);
			}
		}
		return entity;
	}

	/** 删除指定 uid 的实体缓存，下次读取时重新加载 */
	public void dropEntity(String uid)
	{
		// Every cached name that maps to this uid is removed.
		entities.values().removeIf(e -> e.getUid().equals(uid));
	}
}
