/*
 * Tests the batch recommend operation on batch 901. It takes the batch's presentees and message
 * channels and the appFileIds variable, saves one tsirm_filterrecommend record for each app file
 * found in the store, and returns their ids in options.filterRecommendIds. Presentees who lack the
 * email or phone that a chosen channel needs are reported as messages.
 */
package kd.tsc.tsirm.opplugin.web.resumefilter;

import static kd.tsc.tsirm.opplugin.OpTestSupport.errors;
import static kd.tsc.tsirm.opplugin.OpTestSupport.input;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

class RecommendBatchOpTest {

    /**
     * The channels text is inserted as raw JSON for msgchannel. User 7 has email and phone, user 8
     * has email only, and user 9 has phone only. Channel 801 is email and 802 is shortMsg.
     */
    private static JSONObject data(String channels) {
        return input("{'user':7,'records':{"
            + "'bos_user':[{'id':7,'name':'王经理','email':'w@x.cn','phone':'1'},{'id':8,'name':'李主管','email':'l@x.cn'},"
            + "{'id':9,'name':'赵工','phone':'9'}],"
            + "'tsirm_appfile':[{'id':3001,'filestatus':'A'},{'id':3002,'filestatus':'A'}],"
            + "'tsrbd_msgchannel':[{'id':801,'category':'email'},{'id':802,'category':'shortMsg'}],"
            + "'tsirm_recommendbatch':[{'id':901,'presentee':[7,8,9],'msgchannel':" + channels + ",'description':'请筛选'}]}}");
    }

    @Test
    void recommendSavesOneRecordPerFileAndReturnsTheirIds() {
        // App file 3999 is not in the store, so three ids give two records. ids.get(1) is read as
        // the record for 3002, the second id.
        JSONObject out = run(data("[801,802]"), "tsirm_recommendbatch", "recommendbatch", "901", "appFileIds=[3001,3002,3999]");
        List<Long> ids = JSON.parseArray(out.getJSONObject("options").getString("filterRecommendIds"), Long.class);
        assertEquals(2, ids.size());
        DynamicObject recommend = stored("tsirm_filterrecommend", ids.get(1));
        assertEquals(3002L, recommend.getLong("appfile.id"));
        // The record copies all three presentees and the batch description, and takes the current
        // user 7 as recommender.
        assertEquals(3, recommend.getDynamicObjectCollection("presentee").size());
        assertEquals(7L, recommend.getLong("recommender.id"));
        assertEquals("请筛选", recommend.getString("description"));
        // warnings only: the records are saved all the same
        assertTrue(errors(out).contains("赵工的邮箱为空"), errors(out));
        // User 8 has no phone, while user 9's missing email is checked above. User 7 has both, so
        // no message names them.
        assertTrue(errors(out).contains("李主管的手机号为空"), errors(out));
        assertFalse(errors(out).contains("王经理"));
    }

    @Test
    void onlyTheChosenChannelsAreCheckedAndNoIdsMeansNothingSaved() {
        // With only the email channel chosen, user 9's missing email is reported and no phone
        // message appears. Without appFileIds, no ids are returned and no record is saved.
        JSONObject out = run(data("[801]"), "tsirm_recommendbatch", "recommendbatch", "901");
        assertTrue(errors(out).contains("赵工的邮箱为空"));
        assertFalse(errors(out).contains("手机号"));
        assertNull(out.getJSONObject("options").get("filterRecommendIds"));
        assertEquals(0, Store.query("tsirm_filterrecommend", null).length);
        // With no channels chosen, nothing is checked, and the message list is empty.
        out = run(data("[]"), "tsirm_recommendbatch", "recommendbatch", "901", "appFileIds=[3001]");
        assertEquals("[]", errors(out));
    }
}
