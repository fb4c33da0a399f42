/*
 * JPA entity for one item under a SoftwareService, holding price, state, a large note and two
 * default flags. ServiceManager creates it with its service looked up by id and saves later edits
 * by merge.
 */
package ime.bizservice.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 软件服务的服务项目。
 */
@Entity(name = "BusinessServiceItem")
@Table(name = "ime_business_service_item")
public class BusinessServiceItem
{
	/**
	 * The database assigns id on insert; there is no setter, so the field reads 0 until the row is
	 * persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String name;
	private int state;
	@Lob
	private String note;
	private long price;
	/**
	 * Both default flags can be set but no getter in this class reads them.
	 */
	private boolean enterpriseDefault;
	private boolean personalDefault;
	@ManyToOne
	private SoftwareService service;

	public long getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public long getPrice() { return price; }
	public void setPrice(long price) { this.price = price; }
	public void setEnterpriseDefault(boolean enterpriseDefault) { this.enterpriseDefault = enterpriseDefault; }
	public void setPersonalDefault(boolean personalDefault) { this.personalDefault = personalDefault; }
	public SoftwareService getService() { return service; }
	public void setService(SoftwareService service) { this.service = service; }
}
