package ime.bizservice.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.bizservice.ApplyServiceBill;
import ime.bizservice.entity.BusinessServiceItem;
import ime.bizservice.entity.SoftwareService;
import ime.bizservice.entity.UsedService;
import ime.core.entity.Domain;
import ime.core.entity.Group;

import java.util.List;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * 软件服务管理：软件服务、服务项目的维护，以及企业开通服务的记录（平台自身的开通记录，不涉及支付）。
 */
public class ServiceManager
{
	public SoftwareService createSoftwareService(SoftwareService service, long groupId)
	{
		return run(em -> {
			service.setGroup(em.find(Group.class, groupId));
			em.persist(service);
			return service;
		});
	}

	public SoftwareService modifySoftwareService(SoftwareService service)
	{
		return run(em -> em.merge(service));
	}

	public BusinessServiceItem createServiceItem(BusinessServiceItem item, long serviceId)
	{
		return run(em -> {
			item.setService(em.find(SoftwareService.class, serviceId));
			em.persist(item);
			return item;
		});
	}

	public BusinessServiceItem modifyServiceItem(BusinessServiceItem item)
	{
		return run(em -> em.merge(item));
	}

	/** 开通服务：新建该企业该服务的开通记录 */
	public void applyService(ApplyServiceBill bill)
	{
		run(em -> {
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
	public void reapplyService(ApplyServiceBill bill)
	{
		run(em -> {
			List<UsedService> list = em.createQuery(
					"from UsedService u where u.enterpriseUser.id = :enterpriseId and u.service.id = :serviceId", UsedService.class)
					.setParameter("enterpriseId", bill.getEnterpriseId())
					.setParameter("serviceId", bill.getServiceId()).getResultList();
			for (UsedService used : list) {
				used.setServiceItems(bill.getServiceItems());
				used.setBillingTime(bill.getBillingTime());
			}
			return null;
		});
	}

	// 在当前上下文中执行（加入调用者的事务，或自建事务）
	private <T> T run(Function<EntityManager, T> work)
	{
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			EntityTransaction tx = em.getTransaction();
			if (ctx.isCreater()) tx.begin();
			T result = work.apply(em);
			if (ctx.isCreater()) tx.commit();
			return result;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
