package com.zaltelio.rainboots.utils;

/**
 * Builds the test ids that DataStoreTest writes: an app id per topic, a user id per number, and
 * an app key joining the two. initialze sets the prefix every app id starts with.
 */
public class KeyUtil {

	private static String prefix = "";

	public static void initialze(String keyPrefix) {
		prefix = keyPrefix;
	}

	public static String createAppId(String topic) {
		return String.format("%s%08x", prefix, topic.hashCode());
	}

	public static String createUserId(int number) {
		return String.format("%08d", number);
	}

	public static String createAppKey(String appId, String userId) {
		return appId + userId;
	}
}
