/*
 * Stand-in for the mail and SMS servers outside the application: it sends nothing and records what it was
 * asked as a "msg_sent" record in the store (channel "email" or "shortMsg", address, title, content).
 */
package kd.bos.stub;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class MsgServer {

    private MsgServer() {
    }

    public static void send(String channel, String address, String title, String content) {
        DynamicObject sent = new DynamicObject(Metadata.type("msg_sent"));
        sent.set("channel", channel);
        sent.set("address", address);
        sent.set("title", title);
        sent.set("content", content);
        sent.set("sendtime", new Date());
        Store.save(sent);
    }
}
