/*
 * Exposes the current user id of the platform RequestContext.
 */
package kd.tsc.tsrbd.common.util;

import kd.bos.context.RequestContext;

/**
 * @Description 当前请求上下文
 */
public final class TSCRequestContext {

    private TSCRequestContext() {
    }

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
