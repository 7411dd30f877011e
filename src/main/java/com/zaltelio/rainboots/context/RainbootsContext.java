/*
 * Holds shared Netty names and constants, and gives static access to the Spring application
 * context. Spring calls setApplicationContext on an instance of this bean, which stores the
 * context in a static field. getBean and getConext then read that field, so both rely on that call
 * having already happened. The AttributeKey constants tag values stored on a channel, and the
 * string constants name handlers in a channel pipeline.
 */
package com.zaltelio.rainboots.context;

import io.netty.util.AttributeKey;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class RainbootsContext implements ApplicationContextAware {

	public static final int PUSH_DEFAULT_ALPHA = 1;	// 기본 가중치

    public static final int PROTO_VER = 1;
	/**
	 * AttributeKey.valueOf pools keys by name, so any other code calling valueOf with
	 * "PUSH_SERVER_ID" gets this same key and sees the same channel attribute.
	 */
	public static final AttributeKey<String> PUSH_SERVER_ID_KEY = AttributeKey.valueOf("PUSH_SERVER_ID");
	public static final AttributeKey<String> CLIENT_ID_KEY = AttributeKey.valueOf("CLIENT_ID");
	public static final AttributeKey<String> TOPIC_KEY = AttributeKey.valueOf("TOPIC");
	public static final AttributeKey<String> CLEAN_SESSION_KEY = AttributeKey.valueOf("CLEAN_SESSION");
	public static final AttributeKey<String> ALIAS_KEY = AttributeKey.valueOf("ALIAS");
	public static final AttributeKey<String> SEND_SERVER_ALIAS_KEY = AttributeKey.valueOf("SEND_SERVER_ALIAS");
	public static final AttributeKey<String> FEEDBACK_ALIAS_KEY = AttributeKey.valueOf("FEEDBACK_ALIAS");
	
	public static final String HANDLER = "handler";
	public static final String ENCODER = "encoder";
	public static final String DECODER = "decoder";
	public static final String SSL_HANDLER = "ssl";
	public static final String IDLE_HANDLER = "idleStateHandler";
	
	public static final String FRAME_DECODER  		= "frameDecoder";
	public static final String PROTO_BUF_DECODER 	= "protobufDecoder";
	public static final String FRAME_ENCODER 		= "frameEncoder";
	public static final String PROTO_BUF_ENCODER 	= "protobufEncoder";
	
	/**
	 * Static so getBean works without an instance; null until Spring injects a context, and each
	 * later injection replaces it.
	 */
	private static ApplicationContext context;
	
	public ApplicationContext getConext() {
		return context;
	}
	
	public static Object getBean(String beanId) {
		// Fails with a NullPointerException if called before Spring has set the context.
		return context.getBean(beanId);
	}
	
	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		RainbootsContext.context = context;
	}

}
