/*
 * Tests the advert detail operations refresh, stop, top, urgent, untop, unurgent, start and
 * modify. Each runs through the stub runner over twelve fixture adverts, and the test checks
 * successPkIds, the per-pk error messages and the stored fields. data takes an appParams fragment
 * keyed by organisation id, which is how the top and urgent quotas are set, and advert loads one
 * stored detail.
 */
package kd.tsc.tsirm.opplugin.web.advert;

import static kd.tsc.tsirm.opplugin.OpTestSupport.input;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static kd.tsc.tsirm.opplugin.web.advert.AdvertBillOpTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

class AdvertDetailOpTest {

    /**
     * 渠道 31 线上、32 插件发布、33 线下、34 已禁用；职位 1 招聘中、2 已关闭；
     * 广告 1-3 已发布（3 已置顶、已急招，属组织 200），4 插件渠道，5 禁用渠道且已停用，6 线下，
     * 7 有未完结申请单，8 已停用且职位关闭，9 发布失败，10 已发布且职位关闭，11 已发布（组织 200），
     * 12 已停用且有未完结申请单
     */
    private static JSONObject data(String appParams) {
        // appParams is wrapped in braces here, so callers pass only the inner org entries such as
        // '100':{...}. Bill 50 at status D links adverts 7 and 12; bill 51 at F links advert 1.
        return input("{'user':7,'org':100,'appParams':{" + appParams + "},'records':{"
            + "'bos_org':[{'id':100,'name':'总部'},{'id':200,'name':'分部'}],"
            + "'tsrbd_channel':[{'id':31,'name':'官网','advertisement':'A','enable':'1'},"
            + "{'id':32,'name':'招聘网站','advertisement':'C','enable':'1'},{'id':33,'name':'招聘会','advertisement':'D','enable':'1'},"
            + "{'id':34,'name':'旧渠道','advertisement':'A','enable':'0'}],"
            + "'tsirm_position':[{'id':1,'positionstatus':'A'},{'id':2,'positionstatus':'D'}],"
            + "'tsirm_advertbill':[{'id':50,'billno':'AB-50','billstatus':'D','entryentity':[{'channel':31,'advert':7},{'channel':32,'advert':12}]},"
            + "{'id':51,'billno':'AB-51','billstatus':'F','entryentity':[{'channel':31,'advert':1}]}],"
            + "'tsirm_advertdetail':["
            + "{'id':1,'position':1,'createorg':100,'channel':31,'advertstatus':'S','approvestatus':'F'},"
            + "{'id':2,'position':1,'createorg':100,'channel':31,'advertstatus':'S','approvestatus':'H'},"
            + "{'id':3,'position':1,'createorg':200,'channel':31,'advertstatus':'S','istop':true,'topuser':7,"
            + "'topstarttime':'2026-01-01','isurgent':true,'urgentuser':7,'urgentstarttime':'2026-01-01'},"
            + "{'id':4,'position':1,'createorg':100,'channel':32,'advertstatus':'S'},"
            + "{'id':5,'position':1,'createorg':100,'channel':34,'advertstatus':'D'},"
            + "{'id':6,'position':1,'createorg':100,'channel':33,'advertstatus':'S'},"
            + "{'id':7,'position':1,'createorg':100,'channel':31,'advertstatus':'S','approvestatus':'D'},"
            + "{'id':8,'position':2,'createorg':100,'channel':31,'advertstatus':'D'},"
            + "{'id':9,'position':1,'createorg':100,'channel':31,'advertstatus':'E'},"
            + "{'id':10,'position':2,'createorg':100,'channel':31,'advertstatus':'S'},"
            + "{'id':11,'position':1,'createorg':200,'channel':31,'advertstatus':'S'},"
            + "{'id':12,'position':1,'createorg':100,'channel':31,'advertstatus':'D'}]}}");
    }

    private static DynamicObject advert(long id) {
        return stored("tsirm_advertdetail", id);
    }

    @Test
    void refreshStampsPublishedOnlineAdverts() {
        // Plug-in advert 4 may be refreshed; only offline advert 6 fails the publishing-mode
        // check.
        JSONObject out = run(data(""), "tsirm_advertdetail", "refresh", "1,4,5,6");
        assertEquals("[1,4]", out.getString("successPkIds"));
        assertNotNull(advert(1).getDate("refreshtime"));
        assertNull(advert(5).getDate("refreshtime"));
        // 渠道禁用与状态两条都报
        assertEquals(1, count(out, "5", "渠道被禁用，不允许操作。"));
        assertEquals(1, count(out, "5", "请选择状态为“已发布”的广告进行刷新。"));
        assertEquals(1, count(out, "6", "请选择“发布方式”为“线上发布”的广告进行刷新操作。"));
    }

    @Test
    void stopClosesTopAndUrgentAndRecountsPosition() {
        // Only 1 and 3 stop; 4, 5 and 7 each fail with the messages checked below.
        JSONObject out = run(data(""), "tsirm_advertdetail", "stop", "3,1,4,5,7");
        assertEquals("[1,3]", out.getString("successPkIds"));
        DynamicObject stopped = advert(3);
        assertEquals("D", stopped.getString("advertstatus"));
        assertNotNull(stopped.getDate("stoptime"));
        // Stopping clears both flags and topstarttime and stamps the top and urgent end times.
        assertFalse(stopped.getBoolean("istop") || stopped.getBoolean("isurgent"));
        assertNull(stopped.getDate("topstarttime"));
        assertNotNull(stopped.getDate("topendtime"));
        assertNotNull(stopped.getDate("urgentendtime"));
        // 职位 1 仍发布中：2、4、6、7、11
        assertEquals(5, stored("tsirm_position", 1).getInt("advertnum"));
        // Plug-in advert 4 is refused, and the message points the user to stop it on the site
        // itself.
        assertEquals(1, count(out, "4", "插件发布广告的停用仅做内部记录，请您前往招聘网站渠道手动停用。"));
        assertEquals(1, count(out, "5", "请选择状态为“已发布”的广告进行停用。"));
        // 广告 1 只关联已废弃的申请单，广告 7 的申请单审批中
        assertEquals(1, count(out, "7", "当前招聘广告存在未完结的审批单AB-50，请先将审批单撤回。"));
    }

    @Test
    void topChecksEachAdvertThenTheOrgQuotaInBatchOrder() {
        // Org 100 limits top adverts to one, with checking turned on.
        String quota = "'100':{'advcntchkfield':true,'topadvertcnt':1}";
        // Advert 1 takes the only slot, so 2 then exceeds the quota; 3, 5 and 6 fail their own
        // checks instead.
        JSONObject out = run(data(quota), "tsirm_advertdetail", "top", "1,2,3,5,6");
        assertEquals("[1]", out.getString("successPkIds"));
        DynamicObject top = advert(1);
        assertTrue(top.getBoolean("istop"));
        assertEquals(7L, top.getLong("topuser_id"));
        assertNotNull(top.getDate("topstarttime"));
        // The message names the org by its bos_org name, followed by the limit.
        assertEquals(1, count(out, "2", "总部置顶数量限制1个。"));
        assertEquals(1, count(out, "3", "请选择未置顶的广告进行置顶。"));
        assertEquals(1, count(out, "5", "渠道被禁用，不允许操作。"));
        assertEquals(1, count(out, "5", "请选择状态为“已发布”的广告进行置顶。"));
        assertEquals(1, count(out, "6", "请选择“发布方式”为“线上发布”的广告进行置顶操作。"));

        // 用户已置顶的广告占用名额；未设置是否校验时校验，不校验时不限
        out = run(data("'200':{'topadvertcnt':1}"), "tsirm_advertdetail", "top", "11");
        assertEquals(1, count(out, "11", "分部置顶数量限制1个。"));
        // An advcntchkfield of '0' turns checking off, so both 1 and 2 are topped despite a limit
        // of 1.
        assertEquals("[1,2]", run(data("'100':{'advcntchkfield':'0','topadvertcnt':1}"), "tsirm_advertdetail", "top", "1,2")
            .getString("successPkIds"));
    }

    @Test
    void urgentHasItsOwnQuota() {
        String quota = "'100':{'urgadvcntchkfield':true,'urgentadvertcnt':2}";
        // Adverts 1 and 2 fill the two urgent slots, 3 is already urgent, so 4 hits the limit; the
        // top quota plays no part.
        JSONObject out = run(data(quota), "tsirm_advertdetail", "urgent", "1,2,3,4");
        assertEquals("[1,2]", out.getString("successPkIds"));
        assertTrue(advert(2).getBoolean("isurgent"));
        assertEquals(7L, advert(2).getLong("urgentuser_id"));
        assertEquals(1, count(out, "3", "请选择未急招的广告进行急招。"));
        assertEquals(1, count(out, "4", "总部急招数量限制2个。"));
    }

    @Test
    void untopAndUnurgentOnlyFlaggedAdverts() {
        // untop touches only the top fields: advert 3 keeps isurgent, and its cleared top user
        // reads as 0.
        JSONObject out = run(data(""), "tsirm_advertdetail", "untop", "3,1");
        assertEquals("[3]", out.getString("successPkIds"));
        assertEquals(1, count(out, "1", "广告未置顶。"));
        DynamicObject untopped = advert(3);
        assertFalse(untopped.getBoolean("istop"));
        assertEquals(0L, untopped.getLong("topuser_id"));
        assertNotNull(untopped.getDate("topendtime"));
        assertTrue(untopped.getBoolean("isurgent"));

        out = run(data(""), "tsirm_advertdetail", "unurgent", "3,1");
        assertEquals(1, count(out, "1", "广告未急招。"));
        assertFalse(advert(3).getBoolean("isurgent"));
        assertNotNull(advert(3).getDate("urgentendtime"));
    }

    @Test
    void startAndModifyChecks() {
        // Start succeeds only for advert 9 (E): 5 has a disabled channel, 8 a closed position, 2
        // is already published, and 12 is tied to pending bill 50.
        JSONObject out = run(data(""), "tsirm_advertdetail", "start", "9,5,8,2,12");
        assertEquals("[9]", out.getString("successPkIds"));
        assertEquals(1, count(out, "5", "渠道被禁用，不允许操作。"));
        assertEquals(1, count(out, "8", "关联的招聘职位已关闭或已禁用，不允许操作。"));
        assertEquals(1, count(out, "2", "请选择状态为“已停用/发布失败”的广告进行启用。"));
        // The bill number comes from bill 50, at status D, which links advert 12.
        assertEquals(1, count(out, "12", "当前广告存在未完结的审批单AB-50，无法提交新的启用广告申请。"));

        // Modify succeeds only for advert 2: 9 is not published, 10 has a closed position, and 7
        // has pending bill 50.
        out = run(data(""), "tsirm_advertdetail", "modify", "2,9,10,7");
        assertEquals("[2]", out.getString("successPkIds"));
        assertEquals(1, count(out, "9", "请选择状态为“已发布”的广告进行修改。"));
        assertEquals(1, count(out, "10", "关联的招聘职位已关闭或已禁用，不允许操作。"));
        assertEquals(1, count(out, "7", "当前广告存在未完结的审批单AB-50，无法提交新的修改广告申请。"));
    }
}
