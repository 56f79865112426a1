package com.garrinex.open.client;

/**
 * 消息格式
 */
public enum MessageFormat {
	xml, json
}
