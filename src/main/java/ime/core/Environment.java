/*
 * Gives access to groups, domains, dictionary entries and the system.properties and server.xml
 * files in the resource directory. Entity lookups close only the EntityManagerUtil contexts they
 * create. Dictionary lists are cached per reference, and properties are cached under the instance
 * lock; undoSavedAction drops both caches.
 */
package ime.core;

import apf.framework.Framework;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Dictionary;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.utils.NumberUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * 系统环境：分组、域、字典、系统属性（WEB-INF/classes/system.properties）与 server.xml。
 * 字典与系统属性有缓存，reinitialize()/undoSavedAction() 清除缓存。
 */
public class Environment
{
	private static final String PROPERTIES_FILE = "system.properties";
	/**
	 * Created eagerly at class load, so all callers share this one instance.
	 */
	private static Environment _instance = new Environment();

	private final Map<String, List<Dictionary>> dictionaries = new ConcurrentHashMap<String, List<Dictionary>>();
	private Map<String, String> properties = null;

	public static Environment instance()
	{
		return _instance;
	}

	public static void reinitialize()
	{
		_instance.undoSavedAction();
	}

	public void undoSavedAction()
	{
		dictionaries.clear();
		synchronized (this)
		{
			properties = null;
		}
	}

	public Group getGroup(long id) throws Exception
	{
		return load(Group.class, id);
	}

	public Domain getDomain(long id) throws Exception
	{
		return load(Domain.class, id);
	}

	private <T> T load(Class<T> cls, long id) throws Exception
	{
		SessionContext ctx = null;
		try
		{
			// When this call creates the context it also closes it before returning, which leaves
			// the entity detached, so lazy collections such as Group.children cannot load
			// afterwards.
			ctx = EntityManagerUtil.currentContext();
			return ctx.getEntityManager().find(cls, id);
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * 按“类型.字典项”取值为 value 的字典条目，找不到返回 null。
	 * 字典分组不分域，domainId 仅为调用方保留。
	 */
	public Dictionary getDictionary(String ref, String value, long domainId) throws Exception
	{
		List<Dictionary> list = dictionaries.get(ref);
		if (list == null)
		{
			// The first '.' splits the reference: "a.b.c" gives type "a" and entry "b.c"; with no
			// '.', nothing is queried or cached.
			int index = ref.indexOf('.');
			if (index == -1)
				return null;
			SessionContext ctx = null;
			try
			{
				ctx = EntityManagerUtil.currentContext();
				EntityManager em = ctx.getEntityManager();
				list = em.createQuery("from Dictionary d where d.dictionaryType.name = :entry"
						+ " and d.dictionaryType.parent.name = :type and d.dictionaryType.parent.parent.id = 7"
						+ " order by d.orderNo", Dictionary.class)
						.setParameter("type", ref.substring(0, index))
						.setParameter("entry", ref.substring(index + 1))
						.getResultList();
			}
			finally
			{
				EntityManagerUtil.closeSession(ctx);
			}
			// An empty result is cached too, so later lookups skip the database until the cache is
			// cleared.
			dictionaries.put(ref, list);
		}
		// A null value still loads and caches the list before returning null.
		if (value == null)
			return null;
		for (Dictionary dict : list)
		{
			if (value.equals(dict.getStringValue()))
				return dict;
			// Numbers compare as doubles: numberValue 3 becomes 3.0 and matches a string that
			// NumberUtil converts to 3.0.
			if (dict.getNumberValue() != null && NumberUtil.isNumber(value)
					&& dict.getNumberValue().doubleValue() == NumberUtil.toDouble(value))
				return dict;
		}
		return null;
	}

	public synchronized Map<String, String> getSystemProperties() throws Exception
	{
		if (properties == null)
		{
			Map<String, String> map = new HashMap<String, String>();
			// A missing file yields an empty map, which is cached like a loaded one.
			File file = new File(Framework.instance().getResourcePath(), PROPERTIES_FILE);
			if (file.exists())
			{
				java.util.Properties props = new java.util.Properties();
				try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8"))
				{
					props.load(reader);
				}
				for (String key : props.stringPropertyNames())
					map.put(key, props.getProperty(key));
			}
			properties = map;
		}
		// Callers get a copy, so changing it leaves the cache untouched.
		return new HashMap<String, String>(properties);
	}

	public synchronized void setSystemProperty(String key, String value) throws Exception
	{
		Map<String, String> map = getSystemProperties();
		// The copy is edited and the whole map is written back; the cache is replaced only after
		// the write succeeds, so a failed write leaves it unchanged.
		map.put(key, value);
		java.util.Properties props = new java.util.Properties();
		props.putAll(map);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(
				new File(Framework.instance().getResourcePath(), PROPERTIES_FILE)), "UTF-8"))
		{
			props.store(writer, null);
		}
		properties = map;
	}

	public Document getServerXml() throws Exception
	{
		// The file is parsed again on every call and is never cached.
		return new SAXReader().read(new File(Framework.instance().getResourcePath(), "server.xml"));
	}
}
