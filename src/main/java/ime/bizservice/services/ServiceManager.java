/*
 * Creates and edits SoftwareService and BusinessServiceItem rows and records which services an
 * enterprise has opened. Each method runs its work through EntityManagerUtil.execute. It commits
 * its own transaction when called alone and joins the caller's transaction when a context is
 * already bound to the thread.
 */
package ime.bizservice.services;

import apf.util.EntityManagerUtil;

import ime.bizservice.ApplyServiceBill;
import ime.bizservice.entity.BusinessServiceItem;
import ime.bizservice.entity.SoftwareService;
import ime.bizservice.entity.UsedService;
import ime.core.entity.Domain;
import ime.core.entity.Group;

import java.util.List;


/**
 * 软件服务管理：软件服务、服务项目的维护，以及企业开通服务的记录（平台自身的开通记录，不涉及支付）。
 */
public class ServiceManager
{
	public SoftwareService createSoftwareService(SoftwareService service, long groupId) throws Exception
	{
		return EntityManagerUtil.execute(em -> {
			// em.find returns null for an unknown groupId, and the service is then saved with no
			// group.
			service.setGroup(em.find(Group.class, groupId));
			em.persist(service);
			return service;
		});
	}

	public SoftwareService modifySoftwareService(SoftwareService service) throws Exception
	{
		// merge copies the detached object's state onto a managed instance and returns that
		// instance; the argument itself stays detached.
		return EntityManagerUtil.execute(em -> em.merge(service));
	}

	public BusinessServiceItem createServiceItem(BusinessServiceItem item, long serviceId) throws Exception
	{
		return EntityManagerUtil.execute(em -> {
			item.setService(em.find(SoftwareService.class, serviceId));
			em.persist(item);
			return item;
		});
	}

	public BusinessServiceItem modifyServiceItem(BusinessServiceItem item) throws Exception
	{
		return EntityManagerUtil.execute(em -> em.merge(item));
	}

	/** 开通服务：新建该企业该服务的开通记录 */
	public void applyService(ApplyServiceBill bill) throws Exception
	{
		// No existing record is checked, so two calls for the same enterprise and service leave
		// two rows.
		EntityManagerUtil.execute(em -> {
			UsedService used = new UsedService();
			used.setEnterpriseUser(em.find(Domain.class, bill.getEnterpriseId()));
			used.setService(em.find(SoftwareService.class, bill.getServiceId()));
			used.setServiceItems(bill.getServiceItems());
			used.setBillingTime(bill.getBillingTime());
			em.persist(used);
			return used;
		});
	}

	/** 重新开通：更新该企业该服务已有的开通记录 */
	public void reapplyService(ApplyServiceBill bill) throws Exception
	{
		EntityManagerUtil.execute(em -> {
			List<UsedService> list = em.createQuery(
					"from UsedService u where u.enterpriseUser.id = :enterpriseId and u.service.id = :serviceId", UsedService.class)
					.setParameter("enterpriseId", bill.getEnterpriseId())
					.setParameter("serviceId", bill.getServiceId()).getResultList();
			// The loaded rows are managed, so these changes are written at commit without a merge;
			// if no row matches, nothing changes.
			for (UsedService used : list) {
				used.setServiceItems(bill.getServiceItems());
				used.setBillingTime(bill.getBillingTime());
			}
			return null;
		});
	}
}
