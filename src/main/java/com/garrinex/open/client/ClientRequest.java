package com.garrinex.open.client;

/**
 * 发布出去的客户端请求接口标准
 */
public interface ClientRequest {
	/**
	 * build request client
	 * 
	 * @param access_token
	 * @return
	 */
	public GarrinexDefaultClient buildRequestClient(String access_token);

	/**
	 * Same as addParam with ignoreSign false, so the parameter is signed.
	 */
	public ClientRequest addParam(final String paramName,
			final Object paramValue);

	/**
	 * Queues a file under the given name; postForEntity sends queued files as multipart parts.
	 */
	public ClientRequest addMultiPart(final String paramName,
			final String filePath);

	/**
	 * With ignoreSign true the parameter is still sent, but its name is left out of the signature.
	 */
	public ClientRequest addParam(final String paramName,
			final Object paramValue, final boolean ignoreSign);

	/**
	 * post without a response class; the raw response is returned
	 * 
	 * @param methodName
	 * @param version
	 * @return
	 */
	public <T> CompositeResponse<T> post(String methodName, String version);

	/**
	 * post and unmarshal the response into the given class
	 * 
	 * @param ropResponseClass
	 * @param methodName
	 * @param version
	 * @return
	 */
	public <T> CompositeResponse<T> post(Class<T> ropResponseClass,
			String methodName, String version);

	/**
	 * file upload to server
	 * 
	 * @param methodName
	 * @param version
	 * @return
	 */
	public <T> CompositeResponse<T> postForEntity(String methodName,
			String version);

	/**
	 * @param methodName
	 * @param version
	 * @param ropResponseClass
	 * @return
	 */
	public <T> CompositeResponse<T> postForEntity(String methodName,
			String version, Class<T> ropResponseClass);

	/**
	 * get and unmarshal the response into the given class
	 * 
	 * @param ropResponseClass
	 * @param methodName
	 * @param version
	 * @return
	 */
	public <T> CompositeResponse<T> get(Class<T> ropResponseClass,
			String methodName, String version);

	/**
	 * get without a response class; the raw response is returned
	 * 
	 * @param methodName
	 * @param version
	 * @return
	 */
	public <T> CompositeResponse<T> get(String methodName, String version);
}
