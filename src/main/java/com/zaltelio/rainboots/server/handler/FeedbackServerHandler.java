/*
 * Answers protobuf feedback requests. Each request first registers its channel in FeedbackServer's
 * channel group under an alias. It then checks the alias and app key, takes up to a limit of
 * stored feedback JSON records for that key from DataStore, and returns them as payload entries
 * with a SUCCESS result. Invalid input, an unknown app key and any exception during lookup or
 * conversion each produce a reply carrying only an error result type.
 */
package com.zaltelio.rainboots.server.handler;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.datastore.DataStore;
import com.zaltelio.rainboots.proto.messages.FeedbackProtos;
import com.zaltelio.rainboots.server.impl.FeedbackServer;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("feedbackServerHandler")
@ChannelHandler.Sharable
public class FeedbackServerHandler extends SimpleChannelInboundHandler<FeedbackProtos.FeedbackRequest> {

	static final Logger logger = LoggerFactory.getLogger(FeedbackServerHandler.class);

    @Autowired
    private DataStore dataStore;

    @Autowired
    private FeedbackServer feedbackServer;

    @Override
    public void channelRead0(final ChannelHandlerContext ctx, FeedbackProtos.FeedbackRequest msg) throws Exception {

        logger.debug("msg : {}", msg);
        
        boolean isValidValue = false;
        String alias = msg.getAlias();
        String appKey = msg.getAppkey();
        int limitCount = msg.getListCount();
        
        // A count of zero or less falls back to 100 records, and positive values pass through
        // unchanged.
        limitCount = (limitCount < 1) ? 100 : limitCount;
        
        // The alias is set and the channel registered before validation, so rejected requests also
        // appear in channel listings. An empty alias is replaced by the client's IP address.
        ctx.channel().attr(RainbootsContext.FEEDBACK_ALIAS_KEY).set(alias.isEmpty()? ((InetSocketAddress)ctx.channel().remoteAddress()).getAddress().getHostAddress() : alias);
        // ChannelGroup is a set, so repeated requests on one channel add it only once.
        feedbackServer.channelGroups.add(ctx.channel());
        

        // Both fields must be non-empty. This check uses the raw alias, not the IP fallback set
        // above.
        if (alias.equals("") || appKey.equals("")) {
            isValidValue = false;
        } else {
            isValidValue = true;
        }

        if(!isValidValue) {
            sendResponse(ctx, FeedbackProtos.FeedbackResponse.ResultType.WRONG_VALUE);
        } else {
            try {

                // Only app keys that DataStore reports as topics are accepted.
                if (!dataStore.isTopic(appKey)) {
                    sendResponse(ctx, FeedbackProtos.FeedbackResponse.ResultType.WRONG_APP_KEY);
                } else {

                    logger.debug("'{}' appkey is valid", appKey);

                    List<String> feedbacks = dataStore.popFeedbackList(appKey, limitCount);
                    
                    FeedbackProtos.FeedbackResponse.Builder builder = FeedbackProtos.FeedbackResponse.newBuilder();

                    logger.debug("feedback list count : {}", feedbacks.size());

                    for (String jsonStr : feedbacks) {
                    	// Each record must parse to a JSON object with a numeric status string.
                    	// Otherwise json or the status is null, a NullPointerException or
                    	// NumberFormatException is thrown, and the whole reply becomes
                    	// SERVER_ERROR.
                    	JSONObject json = (JSONObject) JSONValue.parse(jsonStr);
                        int status = Integer.parseInt((String)json.get(DataStore.FEEDBACK_STATUS));
                        FeedbackProtos.FeedbackResponse.MessageResultType msgResultType = FeedbackProtos.FeedbackResponse.MessageResultType.UNKNOWN_ERROR;
                        
                        // Known codes map to result types: 1000 gives DELIVERED, and 3101 to 3104
                        // give the four failure kinds. Any other number gives UNKNOWN_ERROR.
                        // Example: "3103" yields TIMEOUT.
                        if(1000 == status) {
                        	msgResultType = FeedbackProtos.FeedbackResponse.MessageResultType.DELIVERED;
                        } else if(3101 == status) {
                        	msgResultType = FeedbackProtos.FeedbackResponse.MessageResultType.FAILED;
                        } else if(3102 == status) {
                        	msgResultType = FeedbackProtos.FeedbackResponse.MessageResultType.UNACTIVED_TOKEN;
                        } else if(3103 == status) {
                        	msgResultType = FeedbackProtos.FeedbackResponse.MessageResultType.TIMEOUT;
                        } else if(3104 == status) {
                        	msgResultType = FeedbackProtos.FeedbackResponse.MessageResultType.REJECTED; 
                        } else {
                        	msgResultType = FeedbackProtos.FeedbackResponse.MessageResultType.UNKNOWN_ERROR;
                        }
                        
                        // Generated protobuf setters reject null, so a record missing the id,
                        // token or either time field throws and ends the request with
                        // SERVER_ERROR.
                        builder.addPayload(FeedbackProtos.FeedbackResponse.Payload.newBuilder()
                                                  .setId((String)json.get(DataStore.FEEDBACK_REQ_ID))
                                                  .setResult(msgResultType)
                                                  .setToken((String)json.get(DataStore.FEEDBACK_TOKEN))
                                                  .setSendtime((String)json.get(DataStore.FEEDBACK_SEND_TIME))
                                                  .setRecvtime((String)json.get(DataStore.FEEDBACK_RECV_TIME))
                                                  .build());
                    }

                    // SUCCESS may carry zero payloads when DataStore returns an empty list for the
                    // key.
                    ctx.channel().writeAndFlush(builder.setResult(FeedbackProtos.FeedbackResponse.ResultType.SUCCESS).build());

                }
            } catch(Exception e) {
                // Every exception from lookup, parsing or building ends here.
                logger.error("Error : {}", e);
                sendResponse(ctx, FeedbackProtos.FeedbackResponse.ResultType.SERVER_ERROR);
            }
        }
    }

    private void sendResponse(ChannelHandlerContext ctx, FeedbackProtos.FeedbackResponse.ResultType resultType) {

        // Error replies carry only a result type and no payload entries.
        FeedbackProtos.FeedbackResponse res = FeedbackProtos.FeedbackResponse.newBuilder().setResult(resultType).build();
        ctx.channel().writeAndFlush(res);
    }
}
