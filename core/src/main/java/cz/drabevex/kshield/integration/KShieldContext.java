package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.UserInfo;

/**
 * Holds the user found for the request that the current thread serves.
 *
 */
public final class KShieldContext {

	/**
	 * The value is per thread, so a pooled thread keeps its user until closeKShieldSession removes
	 * it.
	 */
	private static final ThreadLocal<UserInfo> userInfo = new ThreadLocal<UserInfo>();

	public static UserInfo getUserInfo() {
		return userInfo.get();
	}

	static void setUserInfo(UserInfo info) {
		userInfo.set(info);
	}

	public static void closeKShieldSession() {
		userInfo.remove();
	}

	private KShieldContext() {
	}
}
