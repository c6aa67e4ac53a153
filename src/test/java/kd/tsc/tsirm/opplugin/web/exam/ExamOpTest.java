/*
 * Exercises two written-exam operations. Saving exams keeps islatest on only the exam with the
 * latest examtime of each application file, whichever exams are in the batch. Message push checks
 * the files' candidates against the channels of the push plan and reports a warning for each
 * contact missing on a chosen channel, while the push still succeeds.
 */
package kd.tsc.tsirm.opplugin.web.exam;

import static kd.tsc.tsirm.opplugin.OpTestSupport.errors;
import static kd.tsc.tsirm.opplugin.OpTestSupport.input;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ExamOpTest {

    /**
     * In the data, 8001 starts flagged latest although 8002 of the same file 6001 has the later
     * examtime. Resume 5002 has no contact row and 5003 has no phone. Plans 9101 to 9104 pick
     * email and shortMsg, only message, email and message, and no channel.
     */
    private static JSONObject exams() {
        return input("{'records':{"
            + "'tsirm_stdrsm':[{'id':5001,'name':'李四'},{'id':5002,'name':'王五'},{'id':5003,'name':'赵六'}],"
            + "'tsirm_percontact':[{'id':5101,'tsirmemployee':5001,'phone':'139','peremail':'ls@x.cn'},"
            + "{'id':5103,'tsirmemployee':5003,'phone':'','peremail':'zl@x.cn'}],"
            + "'tsirm_appfile':[{'id':6001,'stdrsm':5001},{'id':6002,'stdrsm':5002},{'id':6003,'stdrsm':5003}],"
            + "'tsirm_writtenexam':["
            + "{'id':8001,'appfile':6001,'examtime':'2024-05-10 10:00:00','score':62,'islatest':true},"
            + "{'id':8002,'appfile':6001,'examtime':'2024-06-10 10:00:00','score':85},"
            + "{'id':8003,'appfile':6002,'examtime':'2024-07-01 10:00:00','score':70,'islatest':true}],"
            + "'tsrbd_msgchannel':[{'id':9001,'category':'email'},{'id':9002,'category':'shortMsg'},{'id':9003,'category':'message'}],"
            + "'tsirm_messagepush':[{'id':9101,'msgchannel':[9001,9002]},{'id':9102,'msgchannel':[9003]},"
            + "{'id':9103,'msgchannel':[9001,9003]},{'id':9104}]}}");
    }

    /**
     * Reads the stored islatest flag of one exam.
     */
    private static boolean latest(long id) {
        return stored("tsirm_writtenexam", id).getBoolean("islatest");
    }

    @Test
    void savingScoresMarksTheLatestExamOfEachAppFile() {
        // Saving 8002 moves the flag of file 6001 from 8001 to 8002, while 8003 of file 6002 keeps
        // its own flag.
        assertTrue(run(exams(), "tsirm_writtenexam", "save", "8002").getBooleanValue("success"));
        assertTrue(latest(8002));
        assertFalse(latest(8001));
        assertTrue(latest(8003));

        // 保存较早的笔试：最新的仍是考试时间最晚的一条
        run(exams(), "tsirm_writtenexam", "save", "8001,8003");
        assertTrue(latest(8002));
        assertFalse(latest(8001));
        assertTrue(latest(8003));
        // The score of 8002 is still 85 after the second save.
        assertEquals("85", stored("tsirm_writtenexam", 8002).get("score").toString());
    }

    @Test
    void pushWarnsOnlyForMissingContactsOfChosenChannels() {
        // Plan 9101 uses email and shortMsg. Candidate 5002 has no contact row, so both are
        // reported. 5003 lacks only a phone, and 5001 is complete, so three warnings in all.
        JSONObject both = run(exams(), "tsirm_messagepush", "messagepush", "9101", "appfileIds=[6001,6002,6003]");
        assertTrue(both.getBooleanValue("success"));
        assertEquals(3, both.getJSONArray("errors").size());
        String messages = errors(both);
        assertTrue(messages.contains("王五的邮箱为空"));
        assertTrue(messages.contains("王五的手机号为空"));
        assertTrue(messages.contains("赵六的手机号为空"));
        assertFalse(messages.contains("李四"));
        // The errors hold warnings only, so success stays true.
        assertTrue(messages.contains("Warning") && !messages.contains("Error"));

        // Plan 9103 adds the message channel, which needs no contact, so only the missing email of
        // 5002 is reported.
        JSONObject emailOnly = run(exams(), "tsirm_messagepush", "messagepush", "9103", "appfileIds=[6002,6003]");
        assertEquals("王五的邮箱为空", emailOnly.getJSONArray("errors").getJSONObject(0).getString("message"));
        assertEquals(1, emailOnly.getJSONArray("errors").size());

        // No warning when contacts are complete, when only the message channel or no channel is
        // chosen, or when the appfileIds option carries no ids.
        for (String[] quiet : new String[][] {{"9101", "appfileIds=[6001]"}, {"9102", "appfileIds=[6002]"},
            {"9104", "appfileIds=[6002]"}, {"9101", "appfileIds="}}) {
            JSONObject out = run(exams(), "tsirm_messagepush", "messagepush", quiet[0], quiet[1]);
            assertEquals("[]", errors(out), quiet[0] + quiet[1]);
            assertTrue(out.getBooleanValue("success"));
        }
    }
}
