package kd.tsc.tsirm.business.domain.intv.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 安排面试领域服务
 */
public interface IArgIntvDomainService {

    /**
     * 由面试评价结果更新安排面试的面试总结果
     */
    void updateTotalResult(List<DynamicObject> argIntvs);

    /**
     * 生成面试流程：按面试官生成（或同步）面试评价，并收集面试官的消息变量
     */
    void generateFlowOfIntv(DynamicObject argIntv, boolean isAddNew, Map<String, List<Map<String, String>>> result);

    /**
     * 向面试官发送确认任务
     */
    void sendTaskToIntvers(DynamicObject[] argIntvs, String formId);

    /**
     * 安排面试未取消的面试评价
     */
    DynamicObject[] getIntvIntvels(long argIntvId);
}
