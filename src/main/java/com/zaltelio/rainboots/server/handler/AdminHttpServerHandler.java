/*
 * Serves an HTTP admin API. Each request URI is decoded, and an optional JSONP callback is taken
 * from the query string. The path /{command}/{target}/{params...} is then dispatched to
 * AdminHttpServerService, and the service's string result becomes the response body. Unsupported
 * commands, unsupported targets and missing parameters produce "{}". Every request gets a 200 JSON
 * response, and the connection closes after the write. One shared instance serves all admin
 * channels, and RainbootsMetrics counts them on activation and deactivation.
 */
package com.zaltelio.rainboots.server.handler;

import com.zaltelio.rainboots.server.metrics.RainbootsMetrics;
import com.zaltelio.rainboots.server.service.AdminHttpServerService;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Handles admin API requests of the form /{command}/{target}/{param1}/{param2}/...
 */
@Component
@Qualifier("adminHttpServerHandler")
@ChannelHandler.Sharable
public class AdminHttpServerHandler extends ChannelInboundHandlerAdapter {
	
	static final Logger logger = LoggerFactory.getLogger(AdminHttpServerHandler.class);
	
    /**
     * Matched by valueOf against the upper-cased first path segment. Any other word leads to the
     * empty-object reply.
     */
    public enum AdminCommand {GET, POST, PUT, DELETE};
    public enum AdminTarget {TOPIC, SERVER};
	
	/**
	 * Static, so one group spans every instance. Channels are added on activation and removed by
	 * DefaultChannelGroup when they close, so size() gives the number of open admin connections.
	 */
	private static final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	
	/**
	 * Holds the most recent request seen on any connection. channelRead works from its own local
	 * copy.
	 */
	private HttpRequest request;
	
	@Autowired private AdminHttpServerService adminHttpServerService;
	@Autowired private RainbootsMetrics serverMetrics;

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		channels.add(ctx.channel());
		// Paired with the decrement in channelInactive, so the metric tracks currently open admin
		// connections.
		serverMetrics.increamentAdminApiChannel();
		
		if(logger.isDebugEnabled())
			logger.debug("[AdminApi Channel size : {}]", channels.size());
		
	}
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		serverMetrics.decreamentAdminApiChannel();
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
		// Sends everything channelRead queued, including the 100 Continue reply that
		// send100Continue writes without flushing.
		ctx.flush();
	}

	/**
	 * Accepts only non-empty names made of letters, digits, '_', '$' and '.'. "cb.done" passes,
	 * while "alert(1)" or "" fails and the reply goes out without a wrapper.
	 */
	private static boolean isCallbackName(String name) {
		if (name.isEmpty()) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.')) {
				return false;
			}
		}
		return true;
	}

	private static void send100Continue(ChannelHandlerContext ctx) {
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
		ctx.write(response);
	}


	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		// Only HttpRequest objects are answered, and any other inbound object is ignored here.
		if (msg instanceof HttpRequest) {
			final HttpRequest request;

			request = this.request = (HttpRequest) msg;

			// A client that sent Expect: 100-continue gets the interim reply before the final
			// response written below.
			if (HttpHeaders.is100ContinueExpected(request)) {
				
				send100Continue(ctx);
				
			}
			
			// one answer per request: the handler is shared by every admin connection
			StringBuffer buf = new StringBuffer();
			
            // The whole URI, query included, is decoded before splitting, so percent-encoded '?',
            // '&' or '/' act as real delimiters.
            String uri = QueryStringDecoder.decodeComponent(request.getUri(), CharsetUtil.UTF_8);
            
            // The last '?' separates path from query. Example:
            // "/get/monitor/user/abc?callback=cb&x=1" gives the query "callback=cb&x=1", the
            // callback "cb" and the path "/get/monitor/user/abc".
            int idxParamDelim = uri.lastIndexOf("?");
            String uriParam = (idxParamDelim == -1) ? "" : uri.substring(idxParamDelim + 1);
            String[] params = uriParam.split("&");
            String callback = "";
            // Pairs without '=' are skipped. If callback appears more than once, the last value
            // wins.
            for (String param : params) {
                int idx = param.indexOf("=");
                if(idx != -1) {
                    String key = param.substring(0, idx);
                    if(key.equals("callback")) callback = param.substring(idx+1);
                }
            }
            // An invalid name is dropped rather than rejected, so the reply becomes plain JSON.
            if(!isCallbackName(callback)) callback = "";
            if(idxParamDelim != -1) uri = uri.substring(0, idxParamDelim);
            
            logger.debug("uri {}", uri);
            logger.debug("callback : {}", callback);
            
            // A leading '/' yields an empty first element, so the command sits at index 1 and the
            // target at index 2. "/get/topic" splits into ["", "get", "topic"], length 3. Trailing
            // empty parts are removed, so "/get/" has length 2 and is unsupported.
            String[] adminParams = uri.split("/");
            String command = "";
            String target = "";
            boolean commandFlag = false;
            AdminCommand adminCommand = AdminCommand.GET;
            
		    if(!callback.equals("")){
                buf.append(callback + "(");
            }
		    // Fewer than three segments, or a word valueOf rejects, leaves commandFlag false.
		    // Example: "/fetch/topic" makes valueOf throw IllegalArgumentException, which is
		    // swallowed, and the reply is "{}".
		    if (adminParams.length >= 3) {
		        command = adminParams[1].toUpperCase();
    		    try {
    		        adminCommand = AdminCommand.valueOf(command);
    		        commandFlag = true;
    		    } catch (Exception e) {
    		    }
		    }
		    
		    if(!commandFlag) {
		        buf.append("{}"); //not support command..
		    } else {
		        // Segments after the target become param1, param2 and so on, in order.
		        // "/post/topic/a/b/c" gives param1=a, param2=b and param3=c, and absent ones read
		        // as "" below.
		        target = adminParams[2];
                Properties propParam = new Properties();
                for(int i = 3, j = 1; i < adminParams.length; i++, j++) {
                    propParam.setProperty("param" + j, adminParams[i]);
                }
                
                logger.debug("target : {}, param : {}", target, propParam);
                
                // Target matching is case-sensitive, unlike the command, so "/GET/Topic" gets
                // "{}".
                if (target.equals("topic")) {
                    // All four commands apply to topics, and GET ignores any parameters and lists
                    // the topics.
                    if (adminCommand == AdminCommand.POST){
                        buf.append(adminHttpServerService.postTopic(
                                    propParam.getProperty("param1", ""), propParam.getProperty("param2", ""), propParam.getProperty("param3", "")));
                    } else if(adminCommand == AdminCommand.PUT) {
                        buf.append(adminHttpServerService.putTopic(
                                    propParam.getProperty("param1", ""), propParam.getProperty("param2", ""), propParam.getProperty("param3", "")));
                    } else if(adminCommand == AdminCommand.DELETE) {
                        buf.append(adminHttpServerService.deleteTopic(propParam.getProperty("param1", "")));
                    } else if(adminCommand == AdminCommand.GET) {
                        buf.append(adminHttpServerService.getTopicList());
                    }
                } else if (target.equals("active_users")) {
                    if(adminCommand == AdminCommand.GET) {
                        String topicName = propParam.getProperty("param1", "");
                        String param2 = propParam.getProperty("param2", "");
                        
                        // Both the topic name and the second parameter are required, and either
                        // one missing yields "{}".
                        if(topicName.equals("") || param2.equals("")) {
                            buf.append("{}"); //not support command..
                        } else {
                            buf.append(adminHttpServerService.getActiveUsers(topicName, param2));
                        }
                    } else {
                        buf.append("{}"); //not support command..
                    }
                } else if (target.equals("monitor")) {
                    if(adminCommand == AdminCommand.GET) {
                        String param1 = propParam.getProperty("param1", "");
                        String param2 = propParam.getProperty("param2", "");
                        
                        // param1 selects the report: "user" passes param2, which may be empty, and
                        // "server" needs nothing more.
                        if(param1.equals("")) {
                            buf.append("{}"); //not support command..
                        } else if (param1.equals("user")){
                            buf.append(adminHttpServerService.getMonitorUser(param2));
                        } else if (param1.equals("server")){
                            buf.append(adminHttpServerService.getMonitorServer());
                        } else {
                            buf.append("{}"); //not support command..
                        }
                    } else {
                        buf.append("{}"); //not support command..
                    }
                } else {
                    buf.append("{}"); //not support command..
	           }
	        }
            
            // Closes the JSONP wrapper opened earlier, giving for example "cb({...})".
            if(!callback.equals("")){
                buf.append(")");
            }
            if(logger.isDebugEnabled()){
                logger.debug("return : {}", buf.toString());
            }
            
            // Response ... 
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,	ctx.alloc().buffer().writeBytes(buf.toString().getBytes()));
                      // The body is encoded with the platform default charset, because getBytes
                      // gets no charset. Content-Length is taken from the buffer's readable bytes,
                      // so it matches the body exactly.
                      response.headers().set("Content-Type", "application/json");
                      response.headers().set("Content-Length", response.content().readableBytes());
    
            // The CLOSE listener ends the connection once the write completes, so each connection
            // serves one request. The flush itself happens in channelReadComplete.
            ctx.write(response).addListener(ChannelFutureListener.CLOSE);
            
	    }
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		cause.printStackTrace();
		// Any pipeline error closes the admin connection, after the stack trace is printed to
		// standard error.
		ctx.close();
	}
}
