package com.garrinex.open.client.unmarshaller;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import com.garrinex.open.client.DhApiClientException;

/**
 * 用 JAXB 把 xml 响应转成对象
 */
public class JaxbXmlRopUnmarshaller implements ApiUnmarshaller {

	@Override
	public <T> T unmarshaller(String body, Class<T> returnType) {
		try {
			return JAXBContext.newInstance(returnType).createUnmarshaller()
					.unmarshal(new StreamSource(new StringReader(body)), returnType).getValue();
		} catch (Exception e) {
			throw new DhApiClientException(e);
		}
	}
}
