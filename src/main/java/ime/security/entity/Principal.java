/*
 * JPA entity for a login account, stored in ime_principal. It links many-to-one to a department
 * Group and a Domain, and many-to-many to granted Resource rows through ime_principal_resource.
 * The login, department and permission code elsewhere reads it through its getters.
 */
package ime.security.entity;

import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.entity.Resource;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * 用户（登录主体）：所属部门、所属域及被授予的权限资源。
 */
@Entity(name = "Principal")
@Table(name = "ime_principal")
public class Principal
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String loginId;
	private String name;
	private String password;
	private String note;
	private String email;
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;
	@Temporal(TemporalType.TIMESTAMP)
	private Date updateTime;
	@ManyToOne
	private Group group;
	@ManyToOne
	private Domain domain;
	/**
	 * Starts as an empty set, so a new instance never returns null permissions.
	 */
	@ManyToMany
	@JoinTable(name = "ime_principal_resource", joinColumns = @JoinColumn(name = "principal_id"),
			inverseJoinColumns = @JoinColumn(name = "resource_id"))
	private Set<Resource> permissions = new HashSet<Resource>();

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getLoginId() { return loginId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPassword() { return password; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public String getEmail() { return email; }
	public Date getCreateTime() { return createTime; }
	public Date getUpdateTime() { return updateTime; }
	public Group getGroup() { return group; }
	public void setGroup(Group group) { this.group = group; }
	public Domain getDomain() { return domain; }
	public Set<Resource> getPermissions() { return permissions; }
}
