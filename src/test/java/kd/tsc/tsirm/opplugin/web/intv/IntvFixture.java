/*
 * Builds the shared input for the interview tests as one JSON text handed to OpTestSupport.input.
 * The records cover users, a position, two candidates with contact records, their application
 * files, an address, two message channels, a template, arrangements, evaluations, tasks and one
 * confirm record. data splices test-specific records into the arrangement, evaluation and form
 * arrays. levels reduces a run's errors to a pk-sorted map.
 */
package kd.tsc.tsirm.opplugin.web.intv;

import static kd.tsc.tsirm.opplugin.OpTestSupport.input;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

/** Records for the interview tests: candidates 601 (full contacts) and 602 (no email), arrangements, evaluations, tasks. */
final class IntvFixture {

    /**
     * The class only offers static helpers.
     */
    private IntvFixture() {
    }

    /** The records, with extra arrangements/evaluations appended and the given formRecords of tsirm_argintv. */
    static JSONObject data(String moreArgIntvs, String moreEvls, String formArgIntvs) {
        // The extra strings are concatenated raw into the arrays. moreArgIntvs and moreEvls must
        // therefore start with a comma, while formArgIntvs must be bare comma-separated objects.
        // Users 12 and 13 lack usable contacts, and contact 552 has an empty peremail, which
        // drives the missing-contact warnings. The arrangement times 32400 and 36000 are 09:00 and
        // 10:00.
        return input("{'user':7,'org':100,'records':{"
            + "'bos_user':[{'id':7,'name':'王芳'},{'id':11,'name':'李强','email':'l@x.cn','phone':'1'},"
            + "{'id':12,'name':'张伟','email':'','phone':''},{'id':13,'name':'赵敏'},{'id':14,'name':'孙丽','email':'s@x.cn','phone':'4'}],"
            + "'tsirm_position':[{'id':1001,'name':'Java 工程师','manager':11}],"
            + "'tsirm_stdrsm':[{'id':501,'name':'陈晨'},{'id':502,'name':'刘洋'}],"
            + "'tsirm_percontact':[{'id':551,'tsirmemployee':501,'phone':'138','peremail':'c@x.cn'},"
            + "{'id':552,'tsirmemployee':502,'phone':'139','peremail':''}],"
            + "'tsirm_appfile':[{'id':601,'stdrsm':501,'position':1001},{'id':602,'stdrsm':502,'position':1001}],"
            + "'tsrbd_address':[{'id':701,'name':'A座'}],"
            + "'tsrbd_msgchannel':[{'id':801,'category':'email'},{'id':802,'category':'shortMsg'}],"
            + "'tsrbd_msgtemplate':[{'id':901,'title':'{positionname}面试取消','content':'{candidatename}：{intvtime}面试取消',"
            + "'msgchannel':[801,802]}],"
            + "'tsirm_argintv':["
            + "{'id':3001,'appfile':601,'interviewstatus':'A','taskstatus':'A','islatest':'1','intvdate':'2099-05-06',"
            + "'intvstarttime':32400,'intvendtime':36000,'intvdatetime':'2099-05-06 09:00:00','interviewlocation':'A座301','intver':[11,12]},"
            + "{'id':3002,'appfile':602,'interviewstatus':'A','taskstatus':'A','intvdate':'2099-05-08',"
            + "'intvstarttime':32400,'intvendtime':36000,'intver':[11,12]},"
            + "{'id':3003,'appfile':602,'interviewstatus':'C','taskstatus':'B','intvdate':'2099-05-01','intver':[11]},"
            + "{'id':3004,'appfile':601,'interviewstatus':'A','taskstatus':'A','intvdate':'2099-04-01','intver':[11,12]},"
            + "{'id':3005,'appfile':601,'interviewstatus':'A','taskstatus':'A','intvdate':'2020-04-01','intver':[11]}" + moreArgIntvs + "],"
            + "'tsirm_intvevl':["
            + "{'id':4001,'argintv':3001,'interviewer':11,'handlestatus':'A','interveranswer':'A'},"
            + "{'id':4007,'argintv':3001,'interviewer':12,'handlestatus':'A','interveranswer':'C'},"
            + "{'id':4002,'argintv':3002,'interviewer':11,'handlestatus':'A','interveranswer':'A'},"
            + "{'id':4003,'argintv':3002,'interviewer':12,'handlestatus':'A','interveranswer':'B'},"
            + "{'id':4004,'argintv':3004,'interviewer':11,'handlestatus':'A','interveranswer':'B','intvevlrslt':'A'},"
            + "{'id':4005,'argintv':3004,'interviewer':12,'handlestatus':'A','interveranswer':'B','intvevlrslt':'C'},"
            + "{'id':4006,'argintv':3003,'interviewer':11,'handlestatus':'C','interveranswer':'A'}" + moreEvls + "],"
            + "'tsirm_intvbiztask':[{'id':5001,'receiver':11,'intvevl':4001,'argintv':3001,'taskstatus':'A'},"
            + "{'id':5002,'receiver':11,'intvevl':4002,'argintv':3002,'taskstatus':'A'}],"
            + "'tsirm_cancelintvconfirm':[{'id':1}]},"
            + "'formRecords':{'tsirm_argintv':[" + formArgIntvs + "]}}");
    }

    /** pk -> "level message" of the run's errors, sorted by pk. */
    static Map<String, String> levels(JSONObject out) {
        // The TreeMap orders pks as strings, which matches numeric order for these equal-length
        // ids: "4003" before "4006".
        Map<String, String> levels = new TreeMap<>();
        // Each value joins level and message with a space, e.g. "Error 面试已结束。"; a second error on
        // the same pk would overwrite the first.
        out.getJSONArray("errors").forEach(e -> levels.put(((JSONObject) e).getString("pk"),
            ((JSONObject) e).getString("level") + " " + ((JSONObject) e).getString("message")));
        return levels;
    }

    /**
     * No extra or form records.
     */
    static JSONObject data() {
        return data("", "", "");
    }
}
