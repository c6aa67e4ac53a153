/*
 * Keeps one written exam per application file flagged islatest. updateLatestExam groups the exams
 * being saved by file, loads each file's other stored exams, picks the latest by examtime and
 * rewrites the flags, saving only stored exams whose flag changed.
 */
package kd.tsc.tsirm.business.domain.intv.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 笔试领域服务
 */
public final class ExamDomainService {

    private static final HRBaseServiceHelper EXAM_HELPER = new HRBaseServiceHelper("tsirm_writtenexam");

    private ExamDomainService() {
    }

    /**
     * 更新最新笔试：每个申请档案的笔试中考试时间最晚的一条为最新（时间相同时取本次保存的），其余取消最新标记。
     * 本次保存的笔试只改标记，随保存操作入库；其他已有笔试的标记有变化时在此保存
     */
    public static void updateLatestExam(DynamicObject[] savedEntities) {
        Map<Long, List<DynamicObject>> savedByAppFile = new LinkedHashMap<>();
        for (DynamicObject exam : savedEntities) {
            savedByAppFile.computeIfAbsent(exam.getLong("appfile_id"), k -> new ArrayList<>()).add(exam);
        }
        // Ids of 0 are left out, so only exams that already have an id are excluded from the
        // stored query.
        List<Long> savedIds = savedByAppFile.values().stream().flatMap(List::stream).map(exam -> exam.getLong("id"))
            .filter(id -> id != 0L).collect(Collectors.toList());
        List<DynamicObject> changed = new ArrayList<>();
        for (Map.Entry<Long, List<DynamicObject>> entry : savedByAppFile.entrySet()) {
            // 同一申请档案的其他笔试在前，本次保存的在后
            List<DynamicObject> exams = new ArrayList<>(List.of(EXAM_HELPER.loadDynamicObjectArray(new QFilter[]{
                new QFilter("appfile", "=", entry.getKey()), new QFilter("id", "not in", savedIds)})));
            int storedCount = exams.size();
            exams.addAll(entry.getValue());
            DynamicObject latest = null;
            for (DynamicObject exam : exams) {
                // The >= lets a later list entry win ties, and saved exams come after stored ones;
                // e.g. a stored exam at 10:00 and a saved one at 10:00 gives the saved one, while
                // a stored exam at 11:00 would win.
                if (latest == null || compareTime(exam.getDate("examtime"), latest.getDate("examtime")) >= 0) {
                    latest = exam;
                }
            }
            for (int i = 0; i < exams.size(); i++) {
                DynamicObject exam = exams.get(i);
                boolean isLatest = exam == latest;
                boolean stored = i < storedCount;
                // Saved exams are only flagged in memory; stored ones are queued for saving only
                // when their flag flips.
                if (stored && exam.getBoolean("islatest") != isLatest) {
                    changed.add(exam);
                }
                exam.set("islatest", isLatest);
            }
        }
        EXAM_HELPER.save(changed.toArray(new DynamicObject[0]));
    }

    private static int compareTime(Date a, Date b) {
        if (a == null || b == null) {
            // A null time sorts before any date, and two nulls are equal.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }
}
