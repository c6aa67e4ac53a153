/*
 * Loads message templates from tsrbd_msgtemplate through one static data service. The public
 * INSTANCE is what the interface's getInstance hands out.
 */
package kd.tsc.tsrbd.business.application.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsrbd.business.application.service.IMsgTemplateApplicationService;

/**
 * @Description 消息模板应用服务实现，读取消息模板 tsrbd_msgtemplate
 */
public final class MsgTemplateApplicationServiceImpl implements IMsgTemplateApplicationService {

    public static final MsgTemplateApplicationServiceImpl INSTANCE = new MsgTemplateApplicationServiceImpl();

    private static final HRBaseServiceHelper TEMPLATE_HELPER = new HRBaseServiceHelper("tsrbd_msgtemplate");

    private MsgTemplateApplicationServiceImpl() {
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        // Passes the filters straight to the shared data service and returns its array.
        return TEMPLATE_HELPER.loadDynamicObjectArray(filters);
    }
}
