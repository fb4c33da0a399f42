/*
 * JPA entity for a service offering, holding name, state, note, price and its owning Group.
 * ServiceManager persists it after attaching the group and merges later edits.
 */
package ime.bizservice.entity;

import ime.core.entity.Group;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 软件服务（平台开通的服务），归属服务分组（组13之下）。
 */
@Entity(name = "SoftwareService")
@Table(name = "ime_software_service")
public class SoftwareService
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String name;
	private int state;
	@Lob
	private String note;
	private long price;
	/**
	 * Set from em.find on the given group id, so an unknown id stores a null group.
	 */
	@ManyToOne
	private Group group;

	public long getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public long getPrice() { return price; }
	public void setPrice(long price) { this.price = price; }
	public Group getGroup() { return group; }
	public void setGroup(Group group) { this.group = group; }
}
