package com.zaltelio.rainboots;

import com.zaltelio.rainboots.context.RainbootsContextInitializer;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the server: the Spring context from config/rainboots_context.xml, initialized by
 * RainbootsContextInitializer before the refresh. The shutdown hook stops every server.
 */
public class RainbootsMain {

	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[] {"config/rainboots_context.xml"}, false);
		new RainbootsContextInitializer().initialize(context);
		context.refresh();
		context.registerShutdownHook();
	}
}
