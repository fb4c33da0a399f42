/*
 * JPA entity whose rows each tie a SoftwareService and one of its BusinessServiceItems to Resource
 * and Group rows through many-to-one references.
 */
package ime.bizservice.entity;

import ime.core.entity.Group;
import ime.core.entity.Resource;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 服务项目包含的菜单、操作或菜单组。
 */
@Entity(name = "SoftwareServiceDetail")
@Table(name = "ime_software_service_detail")
public class SoftwareServiceDetail
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	/**
	 * Each reference is a nullable foreign key by JPA default, and no code here requires any of
	 * them to be set.
	 */
	@ManyToOne
	private SoftwareService service;
	@ManyToOne
	private BusinessServiceItem serviceItem;
	/**
	 * menu and operation both point to Resource; which kind a row is comes from that Resource's
	 * resourceType.
	 */
	@ManyToOne
	private Resource menu;
	@ManyToOne
	private Resource operation;
	@ManyToOne
	private Group menuGroup;
	@ManyToOne
	private Resource menuGroupResource;

	/**
	 * Apart from id and service, these fields are write-only in this class.
	 */
	public long getId() { return id; }
	public SoftwareService getService() { return service; }
	public void setService(SoftwareService service) { this.service = service; }
	public void setServiceItem(BusinessServiceItem serviceItem) { this.serviceItem = serviceItem; }
	public void setMenu(Resource menu) { this.menu = menu; }
	public void setOperation(Resource operation) { this.operation = operation; }
	public void setMenuGroup(Group menuGroup) { this.menuGroup = menuGroup; }
	public void setMenuGroupResource(Resource menuGroupResource) { this.menuGroupResource = menuGroupResource; }
}
