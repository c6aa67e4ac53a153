/*
 * Runs agree, refuse and cancelargintv on evaluation records and checks which pks succeed. Through
 * IntvFixture.levels it also checks the level and message of each refusal.
 */
package kd.tsc.tsirm.opplugin.web.intv;

import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.web.intv.IntvFixture.levels;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class IntvEvlOpTest {

    @Test
    void agreeMarksOpenAndRefusedAnswersAgreed() {
        // 4001 (answer A) and 4007 (answer C) become B. 4003 already answered B and is refused.
        // 4006 is the cancelled evaluation of arrangement 3003.
        JSONObject out = run(IntvFixture.data(), "tsirm_intvevl", "agree", "4001,4007,4003,4006");
        assertEquals("[4001,4007]", out.getJSONArray("successPkIds").toString());
        assertEquals("B", stored("tsirm_intvevl", 4001).getString("interveranswer"));
        assertEquals("B", stored("tsirm_intvevl", 4007).getString("interveranswer"));
        assertEquals("{4003=Error 面试已结束或者已评价。, 4006=Error 面试已结束。}", levels(out).toString());
    }

    @Test
    void refuseAndCancelFromAnEvaluationRefuseWithTheirMessages() {
        // Refuse accepts 4001 (A) and 4003 (B) but not 4007, whose answer is C, nor 4006 on
        // cancelled 3003.
        JSONObject refuse = run(IntvFixture.data(), "tsirm_intvevl", "refuse", "4001,4003,4007,4006");
        assertEquals("[4001,4003]", refuse.getJSONArray("successPkIds").toString());
        assertEquals("{4006=Error 面试已取消。, 4007=Error 面试已结束或者已评价。}", levels(refuse).toString());
        // arrangement 3002 is open with no result, 3004 is evaluated, 3003 is abandoned
        JSONObject cancel = run(IntvFixture.data(), "tsirm_intvevl", "cancelargintv", "4002,4004,4006");
        assertEquals("[4002]", cancel.getJSONArray("successPkIds").toString());
        assertEquals("{4004=FatalError 取消面试失败，面试已结束。, 4006=Error 取消面试失败，面试已结束。}", levels(cancel).toString());
    }
}
