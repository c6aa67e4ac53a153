/*
 * Holds the six values that name a source and a target attachment panel, each given by form id,
 * record pk and panel key. The values are filled in step by step through the nested Builder, and
 * the built object only exposes getters.
 */
package kd.tsc.tsrbd.common.vo;

/**
 * @Description 附件同步参数：源单据的附件面板同步到目标单据的附件面板
 */
public final class AttachmentParamBo<T> {

    private final String sourceFormId;
    /**
     * The pk values are primitive longs, so a pk never set on the builder is 0.
     */
    private final long sourcePkId;
    private final String sourceAttachKey;
    private final String targetFormId;
    private final long targetPkId;
    private final String targetAttachKey;

    /**
     * Copies each builder field once, so later builder calls don't change an object that is
     * already built.
     */
    private AttachmentParamBo(Builder builder) {
        this.sourceFormId = builder.sourceFormId;
        this.sourcePkId = builder.sourcePkId;
        this.sourceAttachKey = builder.sourceAttachKey;
        this.targetFormId = builder.targetFormId;
        this.targetPkId = builder.targetPkId;
        this.targetAttachKey = builder.targetAttachKey;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getSourceFormId() {
        return sourceFormId;
    }

    public long getSourcePkId() {
        return sourcePkId;
    }

    public String getSourceAttachKey() {
        return sourceAttachKey;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public long getTargetPkId() {
        return targetPkId;
    }

    public String getTargetAttachKey() {
        return targetAttachKey;
    }

    /**
     * Each setter returns the builder for chaining; a form id or key never set stays null.
     */
    public static final class Builder {
        private String sourceFormId;
        private long sourcePkId;
        private String sourceAttachKey;
        private String targetFormId;
        private long targetPkId;
        private String targetAttachKey;

        public Builder sourceFormId(String sourceFormId) {
            this.sourceFormId = sourceFormId;
            return this;
        }

        public Builder sourcePkId(long sourcePkId) {
            this.sourcePkId = sourcePkId;
            return this;
        }

        public Builder sourceAttachKey(String sourceAttachKey) {
            this.sourceAttachKey = sourceAttachKey;
            return this;
        }

        public Builder targetFormId(String targetFormId) {
            this.targetFormId = targetFormId;
            return this;
        }

        public Builder targetPkId(long targetPkId) {
            this.targetPkId = targetPkId;
            return this;
        }

        public Builder targetAttachKey(String targetAttachKey) {
            this.targetAttachKey = targetAttachKey;
            return this;
        }

        /**
         * Each call creates a new instance, so one builder can produce several objects with the
         * same values.
         */
        public <T> AttachmentParamBo<T> build() {
            return new AttachmentParamBo<>(this);
        }
    }
}
