/*
 * Outcome of one call: a success flag, an error response, or a typed success body.
 */
package com.garrinex.open.client;

public interface CompositeResponse<T> {

	public boolean isSuccessful();

	public ErrorResponse getErrorResponse();

	public T getSuccessResponse();
}
