/*
 * Hire approval operations, each pairing an operation key with an OpName that loads its localised
 * name. getEnum maps a key back to its constant.
 */
package kd.tsc.tsirm.common.enums.hire;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 录用审批操作：操作编码与操作名称
 */
public enum HireOpEnum {

    SAVE("save", new OpName("保存", "HireOpEnum_0")),
    SUBMIT("submit", new OpName("提交", "HireOpEnum_1")),
    EFFECT("effect", new OpName("生效", "HireOpEnum_2"));

    private final String operateKey;
    private final OpName text;

    HireOpEnum(String operateKey, OpName text) {
        this.operateKey = operateKey;
        this.text = text;
    }

    public OpName getText() {
        return text;
    }

    /**
     * 按操作编码取枚举，未知的操作返回 null
     */
    public static HireOpEnum getEnum(String operateKey) {
        // Exact, case-sensitive match on the key; null or an unknown key gives null.
        for (HireOpEnum op : values()) {
            if (op.operateKey.equals(operateKey)) {
                return op;
            }
        }
        return null;
    }

    /**
     * 多语言的操作名称
     */
    public static final class OpName {

        private final String name;
        private final String resourceId;

        OpName(String name, String resourceId) {
            this.name = name;
            this.resourceId = resourceId;
        }

        /**
         * Looked up through ResManager in the tsc-tsirm-common resources on every call, with name
         * as the default text.
         */
        public String loadKDString() {
            return ResManager.loadKDString(name, resourceId, "tsc-tsirm-common");
        }
    }
}
