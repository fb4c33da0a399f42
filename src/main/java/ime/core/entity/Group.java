/*
 * JPA entity for a tree node, linked to its parent, to its children ordered by id, and optionally
 * to a Resource, with a free-form privateValue. The name lookups walk the loaded children in
 * memory, one level per path segment.
 */
package ime.core.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * 组：树状结构的节点（菜单组、操作组、部门、字典、应用程序等）。
 */
@Entity(name = "Group")
@Table(name = "ime_group")
public class Group
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String name;
	private String note;
	@Lob
	private String privateValue;
	private int memberType;
	@ManyToOne
	private Group parent;
	/**
	 * parent owns the foreign key, so adding a group to children alone is not persisted; with
	 * ordering by id, findFromName returns the lowest-id child when names repeat.
	 */
	@OneToMany(mappedBy = "parent")
	@OrderBy("id")
	private List<Group> children = new ArrayList<Group>();
	@ManyToOne
	private Resource resource;

	/** 查找名称相同的直接下级组，无则返回null。 */
	public Group findFromName(String name)
	{
		for (Group child : getChildren())
		{
			// A child with a null name never matches, and a null name argument matches nothing.
			if (child.getName() != null && child.getName().equals(name)) return child;
		}
		return null;
	}

	/** 按路径（如 "a/b"）查找下级组，无则返回null。 */
	public Group findFromPath(String path)
	{
		Group group = this;
		// Empty or blank segments are skipped but the others are not trimmed: "/a//b/" looks up
		// "a" then "b", " a" looks for " a", and "" returns this group.
		for (String name : path.split("/"))
		{
			if (name.trim().length() == 0) continue;
			group = group.findFromName(name);
			if (group == null) return null;
		}
		return group;
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public String getPrivateValue() { return privateValue; }
	public void setPrivateValue(String privateValue) { this.privateValue = privateValue; }
	public void setMemberType(int memberType) { this.memberType = memberType; }
	public Group getParent() { return parent; }
	public void setParent(Group parent) { this.parent = parent; }
	public List<Group> getChildren() { return children; }
	public Resource getResource() { return resource; }
	public void setResource(Resource resource) { this.resource = resource; }
}
