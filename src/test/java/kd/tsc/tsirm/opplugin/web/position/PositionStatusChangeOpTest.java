package kd.tsc.tsirm.opplugin.web.position;

import static kd.tsc.tsirm.opplugin.OpTestSupport.errors;
import static kd.tsc.tsirm.opplugin.OpTestSupport.input;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class PositionStatusChangeOpTest {

    private static JSONObject positions() {
        return input("{'records':{'tsirm_position':["
            + "{'id':1,'positionstatus':'A','billstatus':'C'},"
            + "{'id':2,'positionstatus':'C','billstatus':'C'},"
            + "{'id':3,'positionstatus':'A','billstatus':'G'},"
            + "{'id':4,'positionstatus':'D','billstatus':'C'}]}}");
    }

    @Test
    void stopWritesCodeOnlyForRecruitingPositions() {
        JSONObject out = run(positions(), "tsirm_position", "stop_donothing", "1,2");
        assertEquals("C", stored("tsirm_position", 1).getString("positionstatus"));
        assertEquals("C", stored("tsirm_position", 2).getString("positionstatus"));
        assertEquals("[1]", out.getString("successPkIds"));
        assertTrue(errors(out).contains("请选择状态为“招聘中”的招聘职位进行操作。"));
    }
}
