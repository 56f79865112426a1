package com.garrinex.open.client;

/**
 * 默认的组合响应
 */
public class DefaultCompositeResponse<T> implements CompositeResponse<T> {

	private final boolean successful;

	private ErrorResponse errorResponse;

	private T successRopResponse;

	public DefaultCompositeResponse(boolean successful) {
		this.successful = successful;
	}

	@Override
	public boolean isSuccessful() {
		return successful;
	}

	@Override
	public ErrorResponse getErrorResponse() {
		return errorResponse;
	}

	public void setErrorResponse(ErrorResponse errorResponse) {
		this.errorResponse = errorResponse;
	}

	@Override
	public T getSuccessResponse() {
		return successRopResponse;
	}

	public void setSuccessRopResponse(T successRopResponse) {
		this.successRopResponse = successRopResponse;
	}
}
