package com.garrinex.open.client;

/**
 * 交易状态
 */
public enum BizStatus {
	PROCESSING, SUCCESS, FAIL
}
