/*
 * Declares the advert application operations: build or update one advert per channel row of
 * application bills, copy advert ids back onto those rows, and mark adverts discarded, with
 * getInstance returning the shared implementation.
 */
package kd.tsc.tsirm.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.tsirm.business.application.service.impl.AdvertApplicationServiceImpl;

/**
 * @Description 招聘广告应用服务：申请单同步到广告，回写广告主键，作废广告
 */
public interface IAdvertApplicationService {

    static IAdvertApplicationService getInstance() {
        return AdvertApplicationServiceImpl.getInstance();
    }

    /**
     * 按申请单明细（每个渠道一行）新建或更新广告；effect 为 true 时申请生效，已发布过的广告也取申请单内容
     */
    void syncBillToAdvert(DynamicObject[] bills, boolean effect);

    /**
     * 将招聘广告/渠道的主键回写到招聘广告申请明细
     */
    void writeBackAdvertId(DynamicObject[] bills);

    /**
     * 作废广告：广告的审批状态置为已废弃
     */
    void discardAdvert(List<Long> advertIds);
}
