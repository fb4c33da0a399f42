/*
 * Request holder read by ServiceManager to create or update a UsedService; enterpriseId and
 * serviceId are looked up as Domain and SoftwareService ids, while serviceItems and billingTime
 * are copied unchanged.
 */
package ime.bizservice;

import java.util.Date;

/**
 * 服务开通申请单：企业（域）id、软件服务id、服务项目id（逗号分隔）、开通时间。
 */
public class ApplyServiceBill
{
	private long enterpriseId;
	private long serviceId;
	private String serviceItems;
	private Date billingTime;

	public long getEnterpriseId() { return enterpriseId; }
	public void setEnterpriseId(long enterpriseId) { this.enterpriseId = enterpriseId; }
	public long getServiceId() { return serviceId; }
	public void setServiceId(long serviceId) { this.serviceId = serviceId; }
	public String getServiceItems() { return serviceItems; }
	public void setServiceItems(String serviceItems) { this.serviceItems = serviceItems; }
	public Date getBillingTime() { return billingTime; }
	public void setBillingTime(Date billingTime) { this.billingTime = billingTime; }
}
