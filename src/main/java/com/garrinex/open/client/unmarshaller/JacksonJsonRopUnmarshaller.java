package com.garrinex.open.client.unmarshaller;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrinex.open.client.DhApiClientException;

/**
 * 用 Jackson 把 json 响应转成对象，目标类没有的属性忽略
 */
public class JacksonJsonRopUnmarshaller implements ApiUnmarshaller {

	private final ObjectMapper objectMapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	@Override
	public <T> T unmarshaller(String body, Class<T> returnType) {
		try {
			return objectMapper.readValue(body, returnType);
		} catch (Exception e) {
			throw new DhApiClientException(e);
		}
	}
}
