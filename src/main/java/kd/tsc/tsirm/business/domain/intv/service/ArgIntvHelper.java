/*
 * Loads interview-arrangement records and the candidate of an application file. The three entity
 * helpers are static and shared by all calls, and the contact lookup runs only after the file has
 * been found.
 */
package kd.tsc.tsirm.business.domain.intv.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsirm.common.entity.intv.AppFileUser;

/**
 * @Description 安排面试数据查询
 */
public class ArgIntvHelper {

    public static final ArgIntvHelper INSTANCE = new ArgIntvHelper();

    private static final HRBaseServiceHelper ARG_INTV_HELPER = new HRBaseServiceHelper("tsirm_argintv");
    private static final HRBaseServiceHelper APP_FILE_HELPER = new HRBaseServiceHelper("tsirm_appfile");
    private static final HRBaseServiceHelper CONTACT_HELPER = new HRBaseServiceHelper("tsirm_percontact");

    public static ArgIntvHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 安排面试是否已保存过
     */
    public boolean isExists(long argIntvId) {
        // Loads the whole record just to test it for null.
        return selectIntvStatusById(argIntvId) != null;
    }

    /**
     * 已保存的安排面试（含面试状态 interviewstatus），未保存时返回 null
     */
    public DynamicObject selectIntvStatusById(long argIntvId) {
        return ARG_INTV_HELPER.loadSingle(argIntvId);
    }

    /**
     * 应聘档案的候选人：姓名取标准简历，手机与邮箱取候选人联系方式；档案不存在时返回空列表
     */
    public List<AppFileUser> getOneAppFileForIntv(long appFileId) {
        List<AppFileUser> users = new ArrayList<>(1);
        DynamicObject appFile = APP_FILE_HELPER.loadSingle(appFileId);
        if (appFile == null) {
            return users;
        }
        DynamicObject[] contacts = CONTACT_HELPER.query("id,phone,peremail",
                new QFilter("tsirmemployee", "=", appFile.getLong("stdrsm_id")).toArray());
        // Only the first contact found is used; with none, phone and email become empty strings,
        // so once the file exists the list holds exactly one user.
        String phone = contacts.length == 0 ? "" : contacts[0].getString("phone");
        String email = contacts.length == 0 ? "" : contacts[0].getString("peremail");
        users.add(new AppFileUser(appFile.getString("stdrsm.name"), phone, email));
        return users;
    }
}
