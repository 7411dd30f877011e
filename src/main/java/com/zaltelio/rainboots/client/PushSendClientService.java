/*
 * Contract for a client that sends push requests and connect messages to push servers. Each
 * operation has a default form and a form that names a host. The constants are the string keys
 * defined for push message fields.
 */
package com.zaltelio.rainboots.client;

import com.zaltelio.rainboots.proto.messages.PushProtos;

import io.netty.channel.Channel;

public interface PushSendClientService {

    /**
     * Interface fields are implicitly public static final, so implementations and callers share
     * these keys directly.
     */
    public static final String MSG_TYPE = "t";
    public static final String MSG_ID = "i";
    public static final String PUSH_DATA = "d";
    public static final String PUSH_RICH_CONTENT = "message";
    public static final String PUSH_NOTI_MSG = "notiMsg";
    public static final String PUSH_NOTI_TITLE = "notiTitle";
    public static final String PUSH_NOTI_IMG = "notiImg";
    public static final String PUSH_SOUND = "sound";

    void init();

    void connect();

    /**
     * Unlike connect(), this form returns the channel opened to the given host.
     */
    Channel connect(String host);

    boolean isActive();

    boolean isActive(String host);

    PushProtos.PushResponse request(PushProtos.PushRequest pushReq);

    PushProtos.PushResponse request(PushProtos.PushRequest pushReq, String host);

    /**
     * Returns a boolean for the connect request, while request() returns the server's
     * PushResponse.
     */
    boolean requestConnect(PushProtos.Connect connect);

    boolean requestConnect(PushProtos.Connect connect, String host);

    void disconnect();

    void disconnect(String host);

}
