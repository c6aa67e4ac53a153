/*
 * Gives callers one shared message-template service, whose implementation loads templates by
 * filter.
 */
package kd.tsc.tsrbd.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrbd.business.application.service.impl.MsgTemplateApplicationServiceImpl;

/**
 * @Description 消息模板应用服务
 */
public interface IMsgTemplateApplicationService {

    /**
     * Returns the single shared implementation instance rather than a new object.
     */
    static IMsgTemplateApplicationService getInstance() {
        return MsgTemplateApplicationServiceImpl.INSTANCE;
    }

    /**
     * 按条件加载消息模板（含消息渠道 msgchannel）
     */
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);
}
