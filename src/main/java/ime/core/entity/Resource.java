/*
 * JPA entity for a resource owned by a Group and typed by a ResourceType, with a large
 * privateValue text.
 */
package ime.core.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 资源：菜单、操作、权限等，属于某个组。
 */
@Entity(name = "Resource")
@Table(name = "ime_resource")
public class Resource
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String name;
	private String note;
	@Lob
	private String privateValue;
	/**
	 * The type tells menus from operations; Reserved looks those types up by id.
	 */
	@ManyToOne
	private ResourceType resourceType;
	@ManyToOne
	private Group group;

	/** 只按编号指定资源类型（保存时由ResourceService换成受管对象）。 */
	public void setResourceTypeId(long resourceTypeId)
	{
		// The new ResourceType is transient and holds only its id, so its name stays null until it
		// is replaced by the managed row.
		ResourceType type = new ResourceType();
		type.setId(resourceTypeId);
		this.resourceType = type;
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public String getPrivateValue() { return privateValue; }
	public void setPrivateValue(String privateValue) { this.privateValue = privateValue; }
	public ResourceType getResourceType() { return resourceType; }
	public void setResourceType(ResourceType resourceType) { this.resourceType = resourceType; }
	public Group getGroup() { return group; }
	public void setGroup(Group group) { this.group = group; }
}
