/*
 * Tests the advert application bill operations save, submit, submiteffect, the workflow steps,
 * delete and discard. Each operation runs through the stub runner on a freshly built data set, and
 * the stored records are read back afterwards. data builds the fixture with an optional extra
 * top-level fragment, count tallies errors per pk, and detailOf follows a bill entry's advert link
 * to the stored advert detail.
 */
package kd.tsc.tsirm.opplugin.web.advert;

import static kd.tsc.tsirm.opplugin.OpTestSupport.errors;
import static kd.tsc.tsirm.opplugin.OpTestSupport.input;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class AdvertBillOpTest {

    /** 职位 1 招聘中、2 已关闭；单 10 新单两个渠道；单 20 含已发布广告 61 与草稿广告 62 */
    private static JSONObject data(String extra) {
        // The extra fragment is spliced in before records and must end with a comma, as in the
        // disabledProcesses call. Bills 11 to 13 each break save rules: 11 has a closed position
        // and a lower bound of 5 over an upper bound of 3; 12 has equal bounds and an end date
        // before its start; 13 has an upper bound of 0 and equal dates.
        return input("{'user':7,'org':100," + extra + "'records':{"
            + "'tsrbd_jobclass':[{'id':11,'name':'技术'},{'id':12,'name':'研发','parent':11}],"
            + "'tsrbd_channel':[{'id':31,'name':'官网','enable':'1'},{'id':32,'name':'招聘网站','enable':'1'}],"
            + "'tsirm_position':[{'id':1,'positionstatus':'A'},{'id':2,'positionstatus':'G'}],"
            + "'tsirm_advertbill':["
            + "{'id':10,'billno':'AB-10','name':'新广告','billstatus':'A','position':1,'createorg':100,'jobclass':12,"
            + "'workexpdown':1,'workexpup':3,'entryentity':[{'channel':31,'startdate':'2026-01-01','enddate':'2026-02-01'},"
            + "{'channel':32}]},"
            + "{'id':11,'billstatus':'A','position':2,'workexpdown':5,'workexpup':3,"
            + "'entryentity':[{'channel':31,'startdate':'2026-02-01','enddate':'2026-01-01'}]},"
            + "{'id':12,'billstatus':'A','position':1,'workexpdown':3,'workexpup':3,"
            + "'entryentity':[{'channel':31,'startdate':'2026-02-01','enddate':'2026-01-01'}]},"
            + "{'id':13,'billstatus':'A','position':1,'workexpdown':3,'workexpup':0,"
            + "'entryentity':[{'channel':31,'startdate':'2026-02-01','enddate':'2026-02-01'}]},"
            + "{'id':20,'billno':'AB-20','name':'改后名称','billstatus':'G','position':1,'createorg':100,"
            + "'entryentity':[{'channel':31,'advert':61},{'channel':32,'advert':62}]}],"
            + "'tsirm_advertbilleffect':[{'id':30,'name':'直接发布','billstatus':'A','position':1,'createorg':100,"
            + "'entryentity':[{'channel':31}]}],"
            + "'tsirm_advertdetail':["
            + "{'id':61,'name':'原名称','position':1,'channel':31,'advertstatus':'S','approvestatus':'H','approvalid':20},"
            + "{'id':62,'name':'改后名称','position':1,'channel':32,'advertstatus':'A','approvestatus':'G','approvalid':20}],"
            + "'wf_process':[{'id':90,'businesskey':'20','state':'running'}]}}");
    }

    /**
     * Finds the entry row for channelId on the stored bill and loads the advert it points to;
     * get() throws if the bill has no row for that channel.
     */
    private static DynamicObject detailOf(long billId, long channelId) {
        DynamicObjectCollection rows = stored("tsirm_advertbill", billId).getDynamicObjectCollection("entryentity");
        long advertId = rows.stream().filter(r -> r.getLong("channel_id") == channelId).findFirst().get().getLong("advert_id");
        return stored("tsirm_advertdetail", advertId);
    }

    @Test
    void saveSetsNameAndAuditFieldsAndCreatesOneAdvertPerChannel() {
        JSONObject out = run(data(""), "tsirm_advertbill", "save", "10");
        assertEquals("[10]", out.getString("successPkIds"));
        DynamicObject bill = stored("tsirm_advertbill", 10);
        // advfullname joins the job-class path from parent to child: class 12 under 11 gives
        // 技术/研发.
        assertEquals("技术/研发", bill.getString("advfullname"));
        // The fixture's user 7 becomes both creator and modifier.
        assertEquals(7L, bill.getLong("creator_id"));
        assertEquals(7L, bill.getLong("modifier_id"));
        assertNotNull(bill.getDate("createtime"));
        DynamicObject advert = detailOf(10, 31);
        // approvalid on each created advert points back to the bill id.
        assertEquals(10L, advert.getLong("approvalid"));
        assertEquals("新广告", advert.getString("name"));
        assertEquals(1L, advert.getLong("position_id"));
        assertEquals(3, advert.getInt("workexpup"));
        assertEquals("A", advert.getString("advertstatus"));
        assertEquals(32L, detailOf(10, 32).getLong("channel_id"));
        // Four details in total: the fixture's adverts 61 and 62, plus one new advert for each of
        // bill 10's two channel rows.
        assertEquals(4, out.getJSONObject("records").getJSONArray("tsirm_advertdetail").size());
    }

    /** 该 pk 的错误条数；message 为 null 时不论信息 */
    static long count(JSONObject out, String pk, String message) {
        // Package-private so that AdvertDetailOpTest can reuse it by static import. The pk is
        // compared as text, so callers pass ids as strings.
        return out.getJSONArray("errors").stream().map(JSONObject.class::cast)
            .filter(e -> e.getString("pk").equals(pk) && (message == null || e.getString("message").equals(message))).count();
    }

    @Test
    void saveRefusesClosedPositionWorkExpRangeAndDates() {
        JSONObject out = run(data(""), "tsirm_advertbill", "save", "11,12,13");
        // 职位关闭时不再校验年限与日期；上限为 0 不校验，日期相等可通过
        assertEquals("[13]", out.getString("successPkIds"));
        // Bill 11 yields exactly one error, the closed-position message, even though its
        // work-experience bounds and dates are also wrong.
        assertEquals(1, count(out, "11", null));
        assertEquals(1, count(out, "11", "关联的招聘职位已关闭或已禁用，不允许操作。"));
        // Bill 12 gets both messages; equal bounds fail because the lower bound must be strictly
        // smaller than the upper.
        assertEquals(1, count(out, "12", "工作年限下限必须小于工作年限上限。"));
        assertEquals(1, count(out, "12", "“截止日期”不能小于“生效日期”。"));
    }

    @Test
    void submitStartsWorkflowAndMarksAdvertsSubmitted() {
        JSONObject out = run(data(""), "tsirm_advertbill", "submit", "10");
        assertEquals("[10]", out.getString("successPkIds"));
        assertEquals("B", stored("tsirm_advertbill", 10).getString("billstatus"));
        // Submit moves both the bill and the advert's approvestatus to B, while advertstatus stays
        // A.
        assertEquals("B", detailOf(10, 31).getString("approvestatus"));
        assertEquals("A", detailOf(10, 31).getString("advertstatus"));
        // The new process is found by its businesskey, which is the bill id as text.
        assertTrue(out.getJSONObject("records").getJSONArray("wf_process").toJSONString().contains("\"businesskey\":\"10\""));

        // Putting tsirm_advertbill under disabledProcesses leaves no workflow to match.
        out = run(data("'disabledProcesses':['tsirm_advertbill'],"), "tsirm_advertbill", "submit", "10");
        assertEquals(1, count(out, "10", "未匹配到工作流，请联系管理员配置。"));
        // The error is reported as a FatalError, and the bill stays at A, so a failed submit
        // changes no status.
        assertTrue(errors(out).contains("FatalError"));
        assertEquals("A", stored("tsirm_advertbill", 10).getString("billstatus"));
    }

    @Test
    void submitEffectPublishesAdvertsAndCountsThemOnThePosition() {
        // 保存时已发布的广告保留线上内容，生效时才取申请单内容
        run(data(""), "tsirm_advertbill", "save", "20");
        // After save, the already published advert 61 keeps its old name, while draft 62 takes the
        // bill's name.
        assertEquals("原名称", stored("tsirm_advertdetail", 61).getString("name"));
        assertEquals("改后名称", stored("tsirm_advertdetail", 62).getString("name"));

        // submiteffect sets the bill to H, copies the bill content onto 61, and publishes 62 with
        // status S.
        run(data(""), "tsirm_advertbill", "submiteffect", "20");
        assertEquals("H", stored("tsirm_advertbill", 20).getString("billstatus"));
        DynamicObject published = stored("tsirm_advertdetail", 61);
        assertEquals("改后名称", published.getString("name"));
        assertEquals("H", published.getString("approvestatus"));
        assertEquals("S", stored("tsirm_advertdetail", 62).getString("advertstatus"));
        // advertnum counts position 1's published adverts: 61 and 62 give 2.
        assertEquals(2, stored("tsirm_position", 1).getInt("advertnum"));

        // 无需审批的申请单：提交即生效，审批状态为 C
        run(data(""), "tsirm_advertbilleffect", "submit", "30");
        assertEquals("C", stored("tsirm_advertbilleffect", 30).getString("billstatus"));
        DynamicObject advert = stored("tsirm_advertdetail",
            stored("tsirm_advertbilleffect", 30).getDynamicObjectCollection("entryentity").get(0).getLong("advert_id"));
        assertEquals("C", advert.getString("approvestatus"));
        assertEquals("S", advert.getString("advertstatus"));
        // Still 2, because this run starts from fresh data: 61 plus the new advert of bill 30,
        // while 62 is still a draft here.
        assertEquals(2, stored("tsirm_position", 1).getInt("advertnum"));
    }

    @Test
    void workflowStepsMoveBillAndAdvertStatuses() {
        // {操作, 单据状态, 审批状态, 草稿广告状态}；已发布的广告状态不随审批变化
        String[][] steps = {{"wfauditing", "D", "D", "A"}, {"wfauditnotpass", "E", "E", "K"},
            {"wfrejecttosubmit", "G", "G", "A"}, {"unsubmit", "A", "A", "A"}};
        // Each step runs on fresh data with bill 20 moved to D, so it starts in approval.
        for (String[] step : steps) {
            // 单据在审批中
            JSONObject data = data("");
            // Index 4 of the bill array is bill 20, the fifth entry.
            data.getJSONObject("records").getJSONArray("tsirm_advertbill").getJSONObject(4).put("billstatus", "D");
            run(data, "tsirm_advertbill", step[0], "20");
            // The step name is passed as the assertion message, so a failing step can be told
            // apart.
            assertEquals(step[1], stored("tsirm_advertbill", 20).getString("billstatus"), step[0]);
            assertEquals(step[2], stored("tsirm_advertdetail", 61).getString("approvestatus"), step[0]);
            assertEquals("S", stored("tsirm_advertdetail", 61).getString("advertstatus"), step[0]);
            assertEquals(step[3], stored("tsirm_advertdetail", 62).getString("advertstatus"), step[0]);
        }
        // Checked after the loop, so this reflects only the last step, unsubmit, which withdraws
        // process 90 (businesskey 20).
        assertEquals("withdrawn", stored("wf_process", 90).getString("state"));
    }

    @Test
    void deleteRemovesBillsAndTheirUnpublishedAdverts() {
        // Both bills are deleted although the ids are given as 20,10; successPkIds lists them as
        // [10,20].
        JSONObject out = run(data(""), "tsirm_advertbill", "delete", "20,10");
        assertEquals("[10,20]", out.getString("successPkIds"));
        assertNull(stored("tsirm_advertbill", 20));
        // Draft 62 is removed with its bill, while published 61 remains.
        assertNull(stored("tsirm_advertdetail", 62));
        assertNotNull(stored("tsirm_advertdetail", 61));
    }

    @Test
    void discardOnlyBillsAwaitingResubmission() {
        JSONObject out = run(data(""), "tsirm_advertbill", "discard", "20,10");
        // Only bill 20, at status G, is discarded; bill 10, at A, is refused with the message
        // below.
        assertEquals("[20]", out.getString("successPkIds"));
        assertEquals(1, count(out, "10", "请选择状态为“待重新提交”的广告申请单进行废弃。"));
        DynamicObject bill = stored("tsirm_advertbill", 20);
        // Discard sets F on the bill and on the approvestatus of both its adverts, stamps modifier
        // 7, and abandons process 90.
        assertEquals("F", bill.getString("billstatus"));
        assertEquals(7L, bill.getLong("modifier_id"));
        assertEquals("F", stored("tsirm_advertdetail", 61).getString("approvestatus"));
        assertEquals("F", stored("tsirm_advertdetail", 62).getString("approvestatus"));
        assertEquals("abandoned", stored("wf_process", 90).getString("state"));
        assertEquals("A", stored("tsirm_advertbill", 10).getString("billstatus"));
        // The overall success flag is false when any pk fails, even though bill 20 succeeded.
        assertFalse(out.getBoolean("success"));
    }
}
