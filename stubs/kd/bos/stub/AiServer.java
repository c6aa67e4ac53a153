/*
 * Stand-in for the AI analysis server outside the application. It records each request as an ai_request record
 * and analyses nothing.
 */
package kd.bos.stub;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class AiServer {

    private AiServer() {
    }

    /** Asks for every AI analysis of an application file to be made anew. */
    public static void updateAppFile(long appFileId, long orgId) {
        DynamicObject request = new DynamicObject(Metadata.type("ai_request"));
        request.set("action", "updateAllAppFileAi");
        request.set("appfile", appFileId);
        request.set("org", orgId);
        request.set("requesttime", new Date());
        Store.save(request);
    }
}
