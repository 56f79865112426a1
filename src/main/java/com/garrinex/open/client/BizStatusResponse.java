/*
 * Serializable holder for a single BizStatus value, read and written through its getter and
 * setter.
 */
package com.garrinex.open.client;

import java.io.Serializable;

/**
 * 查询交易状态的
 */
public class BizStatusResponse implements Serializable {
	
	private BizStatus status;

	public BizStatus getStatus() {
		return status;
	}

	public void setStatus(BizStatus status) {
		this.status = status;
	}

	
}
