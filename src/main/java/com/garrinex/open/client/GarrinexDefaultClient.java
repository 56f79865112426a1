/*
 * Builds and sends signed calls to one server URL through Spring's RestTemplate, and wraps each
 * reply in a CompositeResponse. Each instance keeps request state between calls: a system
 * parameter map (format, locale, timestamp, token, then method, version and sign), a business
 * parameter map, a list of names left out of the signature, and a file map. The expected order is
 * buildRequestClient, which sets the token and clears the earlier request, then addParam or
 * addMultiPart, then one post, postForEntity or get. Every send signs the business parameters,
 * reads the body as a String, checks it for error markers and unmarshals it.
 */
package com.garrinex.open.client;

import com.garrinex.open.client.unmarshaller.ApiUnmarshaller;
import com.garrinex.open.client.unmarshaller.JacksonJsonRopUnmarshaller;
import com.garrinex.open.client.unmarshaller.JaxbXmlRopUnmarshaller;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

/**
 * 默认的Rop客户端，不分配账号，是DH的客户端类
 */
public class GarrinexDefaultClient implements ClientRequest {
	private final Log logger = LogFactory.getLog(getClass());
	
	private String serverUrl;
	private String access_token;
	/**
	 * Never reassigned in the code here; isSuccessful and toCompositeResponse branch on it, so
	 * replies are read as JSON.
	 */
	private MessageFormat messageFormat = MessageFormat.json;//默认是json 格式
	private Locale locale = Locale.SIMPLIFIED_CHINESE;

	private RestTemplate restTemplate = new RestTemplate();

	private ApiUnmarshaller xmlUnmarshaller = new JaxbXmlRopUnmarshaller();

	private ApiUnmarshaller jsonUnmarshaller = new JacksonJsonRopUnmarshaller();

	private Map<Class<?>, List<String>> requestIgnoreSignFieldNames = new HashMap<Class<?>, List<String>>();

	/**
	 * Shared by every send: method, v and sign are overwritten in place on each call rather than
	 * rebuilt, and buildRequestClient does not clear this map.
	 */
	private Map<String, String> sysparamMap = new HashMap<String, String>(20);//系统参数
	
	private Map<String, String> bizparamMap = new HashMap<String, String>(20);//业务参数
	
	private MultiValueMap<String, Object> bizfileMap = new LinkedMultiValueMap<String, Object>(5);//业务参数（文件）
	
	
	/**
	 * A name stays here until buildRequestClient clears the list, so a name added once with
	 * ignoreSign stays out of the signature even if it is set again without it.
	 */
	private List<String> ignoreSignParams = new ArrayList<String>();//不参与签名的参数
	
	/**
	 * 
	 * @param serverUrl   服务器地址
	 */
	public GarrinexDefaultClient(String serverUrl) {
		// A null or empty URL fails at once with a RuntimeException, before any field is set.
		if (serverUrl == null || serverUrl.length() == 0) {
			throw new RuntimeException("serverUrl 不能为空.");
		}
		this.serverUrl = serverUrl;
		sysparamMap.put(SystemParameterNames.FORMAT, messageFormat.name());
		sysparamMap.put(SystemParameterNames.LOCALE, locale.toString());
		// The timestamp is taken once, when the client is built, and is sent unchanged with every
		// later request from this instance.
		sysparamMap.put(SystemParameterNames.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
	}
	/**
	 * 
	 * @param serverUrl   服务器地址
	 * @param format	消息格式（始终使用json）
	 * @param local	语言环境
	 */
	public GarrinexDefaultClient(String serverUrl, MessageFormat format, Locale local) {
		this.serverUrl = serverUrl;
		// FORMAT is fixed to json, which matches messageFormat, the field that decides how replies
		// are parsed.
		sysparamMap.put(SystemParameterNames.FORMAT, MessageFormat.json.name());
		sysparamMap.put(SystemParameterNames.LOCALE, local.toString());
		sysparamMap.put(SystemParameterNames.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
	}
	
	@Override
	public GarrinexDefaultClient buildRequestClient(String access_token) {
		// An empty token is rejected before any state changes, so the previous request's
		// parameters survive the failure.
		if (access_token == null || access_token.length() == 0) {
			throw new RuntimeException("token 不能为空.");
		}
		this.access_token = access_token;
		this.sysparamMap.put(SystemParameterNames.ACCESS_TOKEN, access_token);
		//these code for avoid future param not cleanly 
		bizparamMap.clear();
		bizfileMap.clear();
		ignoreSignParams.clear();
		return this;
	}

	
	@Override
	public ClientRequest addParam(final String paramName, final Object paramValue){
		// Delegates with ignoreSign false, so the value is covered by the signature.
		addParam(paramName, paramValue, false);
		return this;
	}
	
	@Override
	public ClientRequest addParam(final String paramName, final Object paramValue, final boolean ignoreSign){
		// Spring's Assert throws IllegalArgumentException for an empty name or a null value, and
		// nothing is stored in that case.
		Assert.isTrue(paramName != null && paramName.length() > 0, "参数名不能为空");
		Assert.notNull(paramValue, "参数值不能为null");
 		// paramValue is sent as String.valueOf(paramValue). A repeated name replaces the earlier value.
 		this.bizparamMap.put(paramName, String.valueOf(paramValue));
 		if(ignoreSign){
 			this.ignoreSignParams.add(paramName);
 		}
		return this;
	}
	
	@Override
	public ClientRequest addMultiPart(final String paramName, final String filePath){
		Assert.isTrue(paramName != null && paramName.length() > 0, "参数名不能为空");
		Assert.notNull(filePath, "文件不能为null");
		// add appends, so calling twice with the same name sends two files under one part name;
		// the path is not opened here, and only postForEntity sends this map.
		this.bizfileMap.add(paramName, new FileSystemResource(filePath));
		return this;
	}
	
	@Override
	public <T> CompositeResponse<T> post(String methodName, String version) {
		// addsysParamMap returns the shared sysparamMap itself, not a copy; passing no class makes
		// the reply come back as its raw String.
		Map<String, String> requestParams = this.addsysParamMap(methodName, version);
		return post(null, requestParams);
	}

	@Override
	public <T> CompositeResponse<T> post(Class<T> ropResponseClass,
			String methodName, String version) {
		Map<String, String> requestParams = this.addsysParamMap(methodName, version);
		return post(ropResponseClass, requestParams);
	}

	
	private <T> CompositeResponse<T> post(
			Class<T> ropResponseClass, Map<String, String> requestParams) {
		// Form POST: toMultiValueMap merges system and business parameters into the body, and the
		// reply is read as a String whatever its content type.
		String responseContent = restTemplate.postForObject(this.serverUrl,
				toMultiValueMap(requestParams), String.class);

		if (logger.isDebugEnabled()) {
			logger.debug("response:\n" + responseContent);
		}

		return toCompositeResponse(responseContent, ropResponseClass);
	}

	@Override
	public <T> CompositeResponse<T> postForEntity(String methodName,
			String version) {
		// A null class means the raw body String is returned.
		return this.postForEntity(methodName, version, null);
	}

	@Override
	public <T> CompositeResponse<T> postForEntity(String methodName,
			String version, Class<T> ropResponseClass) {
    	HttpHeaders requestHeaders = new HttpHeaders();
    	// The multipart body carries only the files, while system and business parameters travel
    	// in the query string built below; with no addMultiPart call the body is empty.
    	requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
    	requestHeaders.set("Accept-Charset", "UTF-8");
		HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(bizfileMap, requestHeaders);
		
		Map<String, String> requestParams = this.toConveterReqMap(methodName, version);
		ResponseEntity<String> responseEntity = restTemplate.postForEntity(buildGetUrl(requestParams), requestEntity, String.class);
		
		if (logger.isDebugEnabled()) {
			logger.debug("response:\n" + responseEntity.getBody());
		}
		
		return toCompositeResponse(responseEntity.getBody(), ropResponseClass);
	}

	@Override
	public <T> CompositeResponse<T> get(Class<T> ropResponseClass,
			String methodName, String version) {
		// GET puts every parameter in the query string through toConveterReqMap and buildGetUrl.
		Map<String, String> requestParams = this.toConveterReqMap(methodName, version);
		return this.get(ropResponseClass, requestParams);
	}

	@Override
	public <T> CompositeResponse<T> get(String methodName, String version) {
		Map<String, String> requestParams = this.toConveterReqMap(methodName, version);
		return this.get(null, requestParams);
	}

	private <T> CompositeResponse<T> get(
			Class<T> ropResponseClass, Map<String, String> requestParams) {
		String responseContent = this.restTemplate.getForObject(buildGetUrl(requestParams),
				String.class);

		if (logger.isDebugEnabled()) {
			logger.debug("response:\n" + responseContent);
		}

		return toCompositeResponse(responseContent, ropResponseClass);
	}

	private Map<String, String> addsysParamMap(String methodName, String version){
		//set method name 
		sysparamMap.put(SystemParameterNames.METHOD, methodName);
		sysparamMap.put(SystemParameterNames.VERSION, version);
		//sign the all params if need
		String signValue = SignUtils.sign(bizparamMap, ignoreSignParams, "");
		sysparamMap.put(SystemParameterNames.SIGN, signValue);
		
		return sysparamMap;
	}
	
	private <T> CompositeResponse<T> toCompositeResponse(String content,
			Class<T> ropResponseClass) {
		boolean successful = isSuccessful(content);

		DefaultCompositeResponse<T> compositeResponse = new DefaultCompositeResponse<T>(
				successful);

		// For a JSON reply, success is unmarshalled into the given class, and a failure is always
		// unmarshalled into ErrorResponse, whether or not a class was given.
		if (MessageFormat.json == messageFormat) {
			if (successful) {
				if (ropResponseClass != null) {
					compositeResponse.setSuccessRopResponse(jsonUnmarshaller.unmarshaller(content,
							ropResponseClass));
				} else {
					// Unchecked cast: with no class the raw String is stored, so the caller must
					// treat T as String or get a ClassCastException on use.
					compositeResponse.setSuccessRopResponse((T) content);
				}
			} else {
				ErrorResponse errorResponse = jsonUnmarshaller.unmarshaller(
						content, ErrorResponse.class);
				compositeResponse.setErrorResponse(errorResponse);
			}
		} else {
			if (successful) {
				if (ropResponseClass != null) {
					compositeResponse.setSuccessRopResponse(xmlUnmarshaller.unmarshaller(content,
							ropResponseClass));
				} else {
					compositeResponse.setSuccessRopResponse((T) content);
				}

			} else {
				ErrorResponse errorResponse = xmlUnmarshaller.unmarshaller(
						content, ErrorResponse.class);
				compositeResponse.setErrorResponse(errorResponse);
			}
		}
		return compositeResponse;
	}

	private boolean isSuccessful(String content) {
		if (MessageFormat.json == messageFormat) {
			// Failure needs both markers: {"error":{"code":"x"}} has both and counts as a failure,
			// while {"error":"x"} lacks "code": and counts as a success; a null body throws
			// NullPointerException.
			return !content.contains("{\"error\"")
					|| !content.contains("\"code\":");
		} else {
			// An XML reply counts as a failure only when it contains both <error and code=".
			return !content.contains("<error") || !content.contains("code=\"");
		}
	}
	
	/**
	 * Joins entries as key=value with '&', each percent-encoded: {method=a, v=2} gives
	 * serverUrl?method=a&v=2, in HashMap iteration order. An empty map still leaves a trailing '?'.
	 * A URI, so RestTemplate sends it as it is.
	 */
	private URI buildGetUrl(Map<String, String> form) {
		StringBuilder requestUrl = new StringBuilder();
		requestUrl.append(this.serverUrl);
		requestUrl.append("?");
		// The empty first separator keeps a '&' from following the '?'.
		String joinChar = "";
		Set<Entry<String, String>> fromEntrySet = form.entrySet();
		for (Entry<String, String> entry : fromEntrySet) {
			requestUrl.append(joinChar);
			requestUrl.append(UriUtils.encode(entry.getKey(), StandardCharsets.UTF_8));
			requestUrl.append("=");
			requestUrl.append(UriUtils.encode(entry.getValue(), StandardCharsets.UTF_8));
			joinChar = "&";
		}
		return URI.create(requestUrl.toString());
	}
	
	private Map<String, String> toConveterReqMap(String methodName, String version) {
		Map<String, String> reqBizMap = new HashMap<String, String>();
		
		//set method name 
		sysparamMap.put(SystemParameterNames.METHOD, methodName);
		// This is the same signing step as in addsysParamMap, so the shared sysparamMap is updated
		// here as well before it is copied.
		sysparamMap.put(SystemParameterNames.VERSION, version);
    	//sign the all params if need
    	String signValue = SignUtils.sign(bizparamMap, ignoreSignParams, "");
		sysparamMap.put(SystemParameterNames.SIGN, signValue);
		if(this.sysparamMap != null && this.sysparamMap.size() > 0){
			Set<Entry<String, String>> fromEntrySet = this.sysparamMap.entrySet();
			for (Entry<String, String> entry : fromEntrySet) {
				// System entries are copied first and business entries after, so a business
				// parameter with a system name replaces it; for example, a business v=3 overrides
				// the system v=1.0.
				reqBizMap.put(entry.getKey(), entry.getValue());
			}
		}
		if(this.bizparamMap == null || this.bizparamMap.size() == 0){
			return reqBizMap;
		}
		Set<Entry<String, String>> fromEntrySet = this.bizparamMap.entrySet();
		for (Entry<String, String> entry : fromEntrySet) {
			reqBizMap.put(entry.getKey(), entry.getValue());
		}
		
		return reqBizMap; 
	}
	

	private MultiValueMap<String, String> toMultiValueMap(
			Map<String, String> form) {
		// Unlike toConveterReqMap, add appends: a business v=3 next to a system v=1.0 is sent as
		// two v values.
		MultiValueMap<String, String> mvm = new LinkedMultiValueMap<String, String>();
		Set<Entry<String, String>> fromEntrySet = form.entrySet();
		for (Entry<String, String> entry : fromEntrySet) {
			mvm.add(entry.getKey(), entry.getValue());
		}
		
		if(this.bizparamMap == null || this.bizparamMap.size() == 0){
			return mvm;
		}
		fromEntrySet = this.bizparamMap.entrySet();
		for (Entry<String, String> entry : fromEntrySet) {
			mvm.add(entry.getKey(), entry.getValue());
		}
		
		return mvm;
	}

	private String sign(Class<?> ropRequestClass, String appSecret,Map<String, String> form) {
		List<String> ignoreFieldNames = this.requestIgnoreSignFieldNames.get(ropRequestClass);
		return SignUtils.sign(form, ignoreFieldNames, appSecret);
	}

	/**
	 * Returns the live template used by every call, so converters or timeouts set on it apply to
	 * later requests.
	 */
	public RestTemplate getRestTemplate() {
		return restTemplate;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getAccess_token() {
		return access_token;
	}
}
