/*
 * Immutable holder for a candidate's name, phone and email. Each is set once in the constructor
 * with no checks, so any of them may be null.
 */
package kd.tsc.tsirm.common.entity.intv;

/**
 * @Description 应聘档案的候选人联系信息
 */
public class AppFileUser {

    private final String name;
    private final String phone;
    private final String email;

    public AppFileUser(String name, String phone, String email) {
        this.name = name;
        this.phone = phone;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
