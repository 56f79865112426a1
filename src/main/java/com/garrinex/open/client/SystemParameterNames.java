package com.garrinex.open.client;

/**
 * 系统级参数常量
 */
public class SystemParameterNames {
	/**
	 * access_token
	 */
	public static final String ACCESS_TOKEN = "access_token";	
	
	/**
	 * method
	 */
	public static final String METHOD = "method";
	/**
	 * format
	 */
	public static final String FORMAT = "format";
	
	/**
	 * locale
	 */
	public static final String LOCALE = "locale";
	
	/**
	 * session id
	 */
	public static final String SESSION_ID = "session_id";

	/**
	 * application key
	 */
	public static final String APP_KEY = "app_key";
	
	/**
	 * version
	 */
	public static final String VERSION = "v";
	
	/**
	 * sign
	 */
	public static final String SIGN = "sign";
	/**
	 * timestamp
	 */
	public static final String TIMESTAMP = "timestamp";
}
