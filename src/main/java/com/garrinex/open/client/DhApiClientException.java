/*
 * Unchecked exception whose four constructors hand the message and cause straight to
 * RuntimeException, so callers need not declare it.
 */
package com.garrinex.open.client;

/**
 * 有账号分配的DH客户端的RuntimeException
 */
public class DhApiClientException extends RuntimeException{
	public DhApiClientException(){
		super();
	}
	
	public DhApiClientException(String message){
		super(message);
	}
	
	public DhApiClientException(String message, Throwable cause){
		super(message, cause);
	}
	
	public DhApiClientException(Throwable cause){
		super(cause);
	}
}
