/*
 * Lists, as display text, the recommended people who lack an email address or a mobile number.
 * Both public methods pass a field check to one shared routine, which walks the recommendation
 * rows, reads the person from each row's fbasedataid and joins the names of those failing the
 * check.
 */
package kd.tsc.tsirm.business.domain.recommend;

import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 人才推荐：被推荐人的联系方式
 */
public final class ResumeFilterHelper {

    /**
     * Holds no state, so one instance serves every caller.
     */
    private static final ResumeFilterHelper INSTANCE = new ResumeFilterHelper();

    private ResumeFilterHelper() {
    }

    public static ResumeFilterHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 没有邮箱的被推荐人姓名，以空格分隔；都有时为空串
     */
    public String getPresenteeWithoutEmail(DynamicObjectCollection presentee) {
        return namesOf(presentee, user -> HRStringUtils.isBlank(user.getString("email")));
    }

    /**
     * 没有手机号的被推荐人姓名，以空格分隔；都有时为空串
     */
    public String getPresenteeWithoutPhone(DynamicObjectCollection presentee) {
        return namesOf(presentee, user -> HRStringUtils.isBlank(user.getString("phone")));
    }

    /**
     * A null collection gives "", and so does an empty one or one where nobody lacks the field.
     * Rows with no fbasedataid are skipped. Example: rows A (no email), B (email), C (blank email)
     * give "A C" from getPresenteeWithoutEmail.
     */
    private static String namesOf(DynamicObjectCollection presentee, Predicate<DynamicObject> lacking) {
        if (presentee == null) {
            return "";
        }
        return presentee.stream().map(row -> row.getDynamicObject("fbasedataid"))
                .filter(user -> user != null && lacking.test(user))
                .map(user -> user.getString("name"))
                .collect(Collectors.joining(" "));
    }
}
