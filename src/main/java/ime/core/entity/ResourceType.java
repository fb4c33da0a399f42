/*
 * JPA entity for a resource type with a database-generated id and a name; Reserved looks rows up
 * by fixed id.
 */
package ime.core.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 资源类型（预置：2 菜单，3 操作，4 权限）。
 */
@Entity(name = "ResourceType")
@Table(name = "ime_resource_type")
public class ResourceType
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String name;

	public long getId() { return id; }
	/**
	 * setId lets Resource.setResourceTypeId build a reference that holds only an id.
	 */
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
