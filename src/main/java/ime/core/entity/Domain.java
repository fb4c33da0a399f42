/*
 * JPA entity for a domain, whose ids are the ones ApplyServiceBill.enterpriseId refers to.
 */
package ime.core.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 域（企业），storageName 为其文档存储目录名。
 */
@Entity(name = "Domain")
@Table(name = "ime_domain")
public class Domain
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String name;
	/**
	 * There is no setter, so storageName only comes from the database row.
	 */
	private String storageName;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getStorageName() { return storageName; }
}
