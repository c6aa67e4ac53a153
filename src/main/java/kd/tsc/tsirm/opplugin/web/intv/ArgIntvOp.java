/*
 * Saves an interview arrangement in three phases. beginOperationTransaction stamps the arrangement
 * time, fills each record's manager from the position of its application file and builds a
 * combined location string. It then has the domain service generate the interview flow and
 * collects message variables keyed by receiver type: interviewer, candidate and receiver. Those
 * variables are serialized to JSON into both the operation option and the result's custom data.
 * endOperationTransaction recomputes "islatest" across every arrangement of the affected
 * application files, and afterExecuteOperationTransaction sends confirmation tasks to the
 * interviewers.
 */
package kd.tsc.tsirm.opplugin.web.intv;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.intv.service.ArgIntvHelper;
import kd.tsc.tsirm.business.domain.intv.service.IArgIntvDomainService;
import kd.tsc.tsirm.business.domain.intv.service.impl.ArgIntvDomainServiceImpl;
import kd.tsc.tsirm.business.domain.intv.service.intvmail.IntvMailCommonHelper;
import kd.tsc.tsirm.business.domain.intv.service.intvmail.IntvMsgArrangementHelper;
import kd.tsc.tsirm.business.domain.intv.service.util.TsrbsHelper;
import kd.tsc.tsirm.common.entity.intv.intvmail.InterviewNoticeModel;
import kd.tsc.tsirm.common.enums.intv.InterviewMailType;
import kd.tsc.tsirm.common.util.IntvDateUtil;
import kd.tsc.tsirm.opplugin.web.intv.validator.ArgIntvValidator;
import kd.tsc.tsrbd.common.enums.CfgMsgRecvType;

/**
 *安排面试
 * 发起安排面试后，系统向面试官发送确认任务。
 */
public final class ArgIntvOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(ArgIntvOp.class);
    /**
     * Helper bound to "tsirm_argintvmtpl".
     */
    private static final HRBaseServiceHelper argIntvHelper = new HRBaseServiceHelper("tsirm_argintvmtpl");


    @Override
    public void onAddValidators( AddValidatorsEventArgs evt ) {
        // Only ArgIntvValidator is added here; super.onAddValidators is not called.
        evt.addValidator(new ArgIntvValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs evt) {
        // The three receiver-type lists are seeded up front, so the JSON written at the end always
        // has all three keys, even when nothing is appended to them.
        Map<String, List<Map<String,String>>> result = Maps.newHashMapWithExpectedSize(16);
        result.put(CfgMsgRecvType.INTERVIEWER.getBaseDataId(), Lists.newArrayListWithExpectedSize(10));
        result.put(CfgMsgRecvType.CANDIDATE.getBaseDataId(), Lists.newArrayListWithExpectedSize(10));
        result.put(CfgMsgRecvType.RECEIVER.getBaseDataId(), Lists.newArrayListWithExpectedSize(10));
        DynamicObject[] dataEntities = evt.getDataEntities();

        // 获取主键List
        List<Long> successIds = Arrays.stream(dataEntities).map(entity -> entity.getLong("id")).collect(Collectors.toList());
        // Only the first record drives the arrangement time, the add-or-modify decision and the
        // source of the notice model. All records still get the manager, location and flow steps
        // below.
        if (!Objects.isNull(dataEntities) && dataEntities.length != 0) {
            DynamicObject dataEntity = dataEntities[0];
            logger.info("intv begin id {}", dataEntity.getLong("id"));
            dataEntity.set("arrangeantime", new Date());
            //是否新增安排面试
            boolean isAddNew = !ArgIntvHelper.getInstance().isExists(dataEntity.getLong("id"));
            if (!HRObjectUtils.isEmpty(dataEntity)) {
                IArgIntvDomainService argIntvDomainService = new ArgIntvDomainServiceImpl();
                DynamicObject[] batchDataEntities = evt.getDataEntities();
                // Distinct non-zero application file ids are collected so that positions can be
                // loaded in two batch queries instead of one query per record. An id of 0 means
                // the record has no application file.
                Set<Long> appFileIds = Arrays.stream(batchDataEntities)
                        .map(d -> d.getLong("appfile.id"))
                        .filter(id -> id != 0)
                        .collect(Collectors.toSet());
                Map<Long, Long> appFilePositionMap = new HashMap<>();
                if (!appFileIds.isEmpty()) {
                    HRBaseServiceHelper appFileHelper = new HRBaseServiceHelper("tsirm_appfile");
                    // Only id and position.id are fetched, which is all the file-to-position map
                    // needs.
                    DynamicObject[] appFileArr = appFileHelper.query(
                            "id,position.id",
                            new QFilter[]{new QFilter("id", "in", appFileIds)}
                    );
                    if (appFileArr != null) {
                        for (DynamicObject af : appFileArr) {
                            appFilePositionMap.put(af.getLong("id"), af.getLong("position.id"));
                        }
                    }
                }
                // Positions referenced by those files are loaded in one query for their manager.
                // Files without a position, which have id 0, are dropped.
                Set<Long> positionIds = appFilePositionMap.values().stream()
                        .filter(id -> id != 0)
                        .collect(Collectors.toSet());
                Map<Long, DynamicObject> positionMap = new HashMap<>();
                if (!positionIds.isEmpty()) {
                    HRBaseServiceHelper posHelper = new HRBaseServiceHelper("tsirm_position");
                    DynamicObject[] positions = posHelper.query(
                            "id,manager",
                            new QFilter[]{new QFilter("id", "in", positionIds)}
                    );
                    if (positions != null) {
                        for (DynamicObject pos : positions) {
                            positionMap.put(pos.getLong("id"), pos);
                        }
                    }
                }
                for (DynamicObject batchDataEntity : batchDataEntities) {
                    IntvDateUtil.switchDateTime(batchDataEntity);
                    Long appFileId = batchDataEntity.getLong("appfile.id");
                    // A record whose file or position was not found gets 0 here and keeps its
                    // current manager value.
                    Long positionId = appFilePositionMap.getOrDefault(appFileId, 0L);
                    if (positionId != 0 && positionMap.containsKey(positionId)) {
                        DynamicObject position = positionMap.get(positionId);
                        batchDataEntity.set("manager", position.getDynamicObject("manager"));
                    }
                    logger.info("intv ing id {}", batchDataEntity.getLong("id"));

                    //回写工作地点 地址 + 面试房间号
                    String interviewlocation = "";
                    // The location is the address name followed directly by the room. For example,
                    // address "Building A" and room "301" give "Building A301". With no address,
                    // only the room is stored.
                    if (batchDataEntity.getDynamicObject("addressdetail") != null) {
                        interviewlocation = batchDataEntity.getDynamicObject("addressdetail").getString("name");
                    }
                    String interviewroom = batchDataEntity.getString("interviewroom");
                    batchDataEntity.set("interviewlocation", interviewlocation + interviewroom);
                    // The domain service receives the shared result map, so each record can add
                    // entries to the receiver-type lists.
                    argIntvDomainService.generateFlowOfIntv(batchDataEntity,isAddNew,result);
                }
            }
            Map<String,Object> variableInfoMap=Maps.newHashMapWithExpectedSize(32);
            // 新增与修改分别生成消息参数
            if(isAddNew){
                InterviewNoticeModel interviewNoticeModel = IntvMailCommonHelper
                        .getInterviewNoticeModel(dataEntity, InterviewMailType.ADD);
                // Add path: all records are passed together with a notice model built from the
                // first record. The modify path below passes only dataEntities[0].
                IntvMsgArrangementHelper.generateArrangementMsgParam(dataEntities,variableInfoMap,true,null,interviewNoticeModel,result);
            }else{
                //修改信息
                IntvMsgArrangementHelper.modifyArrangementMsgParam(dataEntities[0],variableInfoMap,result);
            }
        }else {
            // On an empty batch, the result map still holds its three empty lists and is
            // serialized below.
            logger.error("intvdata is empty");
        }
        // The same JSON is stored under "cfgMsgVariableValue" both on the operation option and in
        // the operation result's custom data.
        getOption().setVariableValue("cfgMsgVariableValue", JSON.toJSONString(result));
        Map<String,String> customData=new HashMap<>(3);
        customData.put("cfgMsgVariableValue",JSON.toJSONString(result));
        getOperationResult().setCustomData(customData);
    }


    /**
     * 更新这条候选人的面试最新一条状态为 true。
     *
     * @param evt 在操作事务结束时的事件参数。
     */
    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs evt) {
        super.endOperationTransaction(evt);

        // 获取操作的数据实体
        DynamicObject[] dataEntities = evt.getDataEntities();

        // 检查数据实体是否为空，如果为空则记录错误日志并返回
        if (HRArrayUtils.isEmpty(dataEntities)) {
            // An empty batch leaves the islatest flags untouched.
            logger.error("dataEntities is empty, skip processing");
            return;
        }

        // 将数据实体转换为列表
        List<DynamicObject> validEntities = Arrays.stream(dataEntities).collect(Collectors.toList());

        // 获取所有应聘文件的ID
        List<Long> appFileIds = validEntities.stream()
                .map(dataEntity -> dataEntity.getLong("appfile.id"))
                .collect(Collectors.toList());

        // 初始化面试数据列表
        List<DynamicObject> argIntvs = new ArrayList<>();

        // 如果应聘文件ID列表不为空，则根据ID列表查询面试数据
        if (!appFileIds.isEmpty()) {
            // This reloads every arrangement of the affected application files, not only the ones
            // in this operation, so older arrangements of the same file also get their flag reset.
            // Duplicate file ids in the list do not duplicate rows.
            QFilter filter = new QFilter("appfile.id", "in", appFileIds);
            argIntvs = TsrbsHelper.selectByFilter(filter.toArray(), "tsirm_argintv");
        }

        // 按应聘文件ID分组并按面试日期时间降序排序
        Map<Long, List<DynamicObject>> groupedAndSortedIntvs = argIntvs.stream()
                .collect(Collectors.groupingBy(obj -> obj.getLong("appfile.id"),
                        Collectors.collectingAndThen(Collectors.toList(),
                                list -> list.stream()
                                        .sorted(Comparator.comparing((obj -> obj.getDate("intvdatetime")),
                                                Comparator.nullsLast(Comparator.reverseOrder())))
                                        .collect(Collectors.toList()))));

        // 设置最新面试标识
        for (List<DynamicObject> group : groupedAndSortedIntvs.values()) {
            // Each group is sorted by intvdatetime in descending order, with null dates last, and
            // Stream.sorted keeps query order for equal dates. For a later, an earlier and a null
            // date, the later one gets "1" and the other two get "0". Every reloaded arrangement,
            // whether part of this operation or not, is then written back to tsirm_argintv.
            if (!group.isEmpty()) {
                group.get(0).set("islatest", "1"); // 第一条为最新
                // For a group of one, the sublist is empty and nothing is reset.
                group.subList(1, group.size()).forEach(obj -> obj.set("islatest", "0")); // 其余设置为0
            }
        }

        // 将分组后的数据重新合并为一个列表
        List<DynamicObject> mergedList = new ArrayList<>(groupedAndSortedIntvs.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList()));

        // 更新面试数据
        TsrbsHelper.update(mergedList.toArray(new DynamicObject[0]), "tsirm_argintv");
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();

        // 检查数据实体是否为空，如果为空则记录错误日志并返回
        if (HRArrayUtils.isEmpty(dataEntities)) {
            logger.error("dataEntities is empty, skip processing");
            // With no records, no interviewer tasks are sent.
            return;
        }
        IArgIntvDomainService argIntvDomainService = new ArgIntvDomainServiceImpl();
        // Tasks go to the interviewers of every record, using the "tsirm_intveranswer_layout"
        // form.
        argIntvDomainService.sendTaskToIntvers(dataEntities,"tsirm_intveranswer_layout");
    }
}
