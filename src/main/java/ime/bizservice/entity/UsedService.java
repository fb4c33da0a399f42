/*
 * JPA entity for a service an enterprise has opened. applyService inserts one row per call, and
 * reapplyService rewrites serviceItems and billingTime on every row that matches the enterprise
 * and service ids.
 */
package ime.bizservice.entity;

import ime.core.entity.Domain;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * 企业（域）已开通的软件服务记录。
 */
@Entity(name = "UsedService")
@Table(name = "ime_used_service")
public class UsedService
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	/**
	 * The Domain reference is named enterpriseUser, and the query in ServiceManager filters on
	 * enterpriseUser.id.
	 */
	@ManyToOne
	private Domain enterpriseUser;
	@ManyToOne
	private SoftwareService service;
	/** 开通的服务项目id，逗号分隔 */
	private String serviceItems;
	/**
	 * TIMESTAMP keeps the time of day as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date billingTime;

	public long getId() { return id; }
	public void setEnterpriseUser(Domain enterpriseUser) { this.enterpriseUser = enterpriseUser; }
	public SoftwareService getService() { return service; }
	public void setService(SoftwareService service) { this.service = service; }
	public String getServiceItems() { return serviceItems; }
	public void setServiceItems(String serviceItems) { this.serviceItems = serviceItems; }
	public Date getBillingTime() { return billingTime; }
	public void setBillingTime(Date billingTime) { this.billingTime = billingTime; }
}
