/*
 * Runs JDBC against tables named after dynamic entities. The write methods check the entity
 * exists, turn submitted strings into typed arguments for the properties present in the map, and
 * build a parameterized statement with quoted names. Statements run on the connection behind the
 * given EntityManager, or a fresh unit of work when none is given. Create and modify read the row
 * back, so callers see generated and defaulted columns. Custom events are dispatched inside a unit
 * of work and return the event's argument map.
 */
package ime.core.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;

import ime.core.dynamic.DynamicEntity;
import ime.server.expression.Event;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.hibernate.Session;
import org.hibernate.jdbc.ReturningWork;

/**
 * 动态实体数据服务：按实体定义增删改实体表（表名为实体名，列为 "id" 及各属性名），并触发实体的自定义事件。
 * 参数 em 为 null 时使用当前线程的持久化上下文。
 */
public class DynamicEntityService
{
	/** 创建实体，返回保存后的记录（含 id） */
	public static Map<String, Object> createEntity(String name, Map<String, String> values, EntityManager em) throws Exception
	{
		DynamicEntity entity = entity(name);
		List<String> columns = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		collect(entity, values, columns, args);
		String table = WorkshopService.quote(entity.getName());
		// With properties a and b this gives INSERT INTO "T" ("a", "b") VALUES (?, ?); with none,
		// the row gets only defaults.
		String sql = "INSERT INTO " + table + (columns.isEmpty() ? " DEFAULT VALUES" : " (" + String.join(", ", columns)
				+ ") VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")");
		return jdbc(em, c -> {
			try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
			{
				bind(ps, args);
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				// The first generated key is taken as the new "id".
				rs.next();
				// The row is read back on the same connection, so it reflects the insert inside
				// the same transaction.
				return row(c, table, rs.getLong(1));
			}
		});
	}

	/** 按 values 中的 id 修改实体（只改出现的属性），返回修改后的记录 */
	public static Map<String, Object> modifyEntity(String name, Map<String, String> values, EntityManager em) throws Exception
	{
		DynamicEntity entity = entity(name);
		String id = values.get("id");
		// A non-numeric id passes this check and then fails in Long.parseLong with
		// NumberFormatException.
		if (id == null || id.trim().length() == 0)
			throw new BusinessException("Entity.NoId", "缺少实体ID。");
		long rowId = Long.parseLong(id.trim());
		List<String> columns = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		collect(entity, values, columns, args);
		// The id goes last to match the final ? in WHERE.
		args.add(rowId);
		String table = WorkshopService.quote(entity.getName());
		// With columns "a" and "b": UPDATE "T" SET "a" = ?, "b" = ? WHERE "id" = ?.
		String sql = "UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE \"id\" = ?";
		Map<String, Object> row = jdbc(em, c -> {
			// With nothing to change, no UPDATE runs and the current row is just read.
			if (!columns.isEmpty())
			{
				try (PreparedStatement ps = c.prepareStatement(sql))
				{
					bind(ps, args);
					ps.executeUpdate();
				}
			}
			return row(c, table, rowId);
		});
		// An id that matches no row updates nothing and reads back null, which is reported here.
		if (row == null)
			throw new BusinessException("Entity.NotFound", "实体记录不存在：" + name + "[" + rowId + "]");
		return row;
	}

	/** 删除实体记录 */
	public static void removeEntity(Long id, String name, EntityManager em) throws Exception
	{
		// Deleting an id that matches no row raises no error.
		String sql = "DELETE FROM " + WorkshopService.quote(entity(name).getName()) + " WHERE \"id\" = ?";
		jdbc(em, c -> {
			try (PreparedStatement ps = c.prepareStatement(sql))
			{
				ps.setLong(1, id);
				return ps.executeUpdate();
			}
		});
	}

	/** 触发实体的自定义事件（由实体服务扩展处理），返回事件参数 */
	public static Map<String, Object> fireCustomeEvent(String name, String event, Map<String, Object> params) throws Exception
	{
		DynamicEntity entity = entity(name);
		// Checked before the Event is built, so an unknown event name fails with a business error.
		if (!entity.hasEventListener(event))
			throw new BusinessException("Entity.NoEvent", "实体" + name + "没有自定义服务：" + event);
		Event evt = new Event(event, params, entity);
		// em is null, so the event always runs in a unit of work opened by
		// EntityManagerUtil.execute.
		return execute(null, m -> {
			entity.dispatchEvent(evt);
			return evt.getArgs();
		});
	}

	private static DynamicEntity entity(String name) throws Exception
	{
		DynamicEntity entity = ime.core.dynamic.EntityManager.instance().getEntity(name);
		if (entity == null)
			throw new BusinessException("Entity.NotFound", "实体不存在：" + name);
		return entity;
	}

	/** 取 values 中出现的属性（id 除外），按属性类型转换值 */
	private static void collect(DynamicEntity entity, Map<String, String> values, List<String> columns, List<Object> args)
	{
		for (DynamicEntity.Property prop : entity.getProperties())
		{
			// id is skipped so it is never written, and absent keys leave their columns alone; a
			// key with a null value writes SQL NULL.
			if ("id".equals(prop.name) || !values.containsKey(prop.name))
				continue;
			columns.add(WorkshopService.quote(prop.name));
			args.add(convert(prop.type, values.get(prop.name)));
		}
	}

	private static Object convert(String type, String value)
	{
		if (value == null)
			return null;
		// Typed values are trimmed and empty means null, while the default branch returns the
		// untrimmed original.
		String v = value.trim();
		switch (type)
		{
			case "int": return v.isEmpty() ? null : Integer.valueOf(v);
			case "long": case "relation": case "principal": return v.isEmpty() ? null : Long.valueOf(v);
			case "double": return v.isEmpty() ? null : Double.valueOf(v);
			// Only "true" in any case, or "1", gives true; for example "yes" gives false.
			case "boolean": return v.isEmpty() ? null : "true".equalsIgnoreCase(v) || "1".equals(v);
			// Only the first ten characters are parsed, so a datetime string yields its date part;
			// a shorter value throws StringIndexOutOfBoundsException.
			case "date": return v.isEmpty() ? null : java.sql.Date.valueOf(v.substring(0, 10));
			// A ten-character date gets " 00:00:00" appended, so it parses as midnight.
			case "datetime": return v.isEmpty() ? null : Timestamp.valueOf(v.length() == 10 ? v + " 00:00:00" : v);
			default: return value;
		}
	}

	private static void bind(PreparedStatement ps, List<Object> args) throws java.sql.SQLException
	{
		for (int i = 0; i < args.size(); i++)
			ps.setObject(i + 1, args.get(i));
	}

	/** 读取一条记录为 列名 -> 值，不存在时返回 null */
	private static Map<String, Object> row(java.sql.Connection c, String table, long id) throws java.sql.SQLException
	{
		try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + table + " WHERE \"id\" = ?"))
		{
			ps.setLong(1, id);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				return null;
			ResultSetMetaData md = rs.getMetaData();
			Map<String, Object> row = new HashMap<String, Object>();
			for (int i = 1; i <= md.getColumnCount(); i++)
			{
				Object value = rs.getObject(i);
				// Keys are column labels as the database reports them; Clob values are read into
				// strings.
				row.put(md.getColumnLabel(i), value instanceof Clob ? rs.getString(i) : value);
			}
			return row;
		}
	}

	private static <T> T jdbc(EntityManager em, ReturningWork<T> work) throws Exception
	{
		// The Hibernate session's own JDBC connection is used, so statements share the
		// EntityManager's transaction.
		return execute(em, m -> m.unwrap(Session.class).doReturningWork(work));
	}

	private static <T> T execute(EntityManager em, EntityManagerUtil.Work<T> work) throws Exception
	{
		// A given EntityManager is used as is, and its transaction belongs to the caller.
		return em != null ? work.run(em) : EntityManagerUtil.execute(work);
	}
}
