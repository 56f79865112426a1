package com.garrinex.open.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.queryParam;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

import com.garrinex.open.client.unmarshaller.JacksonJsonRopUnmarshaller;
import com.garrinex.open.client.unmarshaller.JaxbXmlRopUnmarshaller;

class GarrinexDefaultClientTest {

	/** SHA-1 of "" and of "biz_no1001", upper-case hex, worked out by hand */
	static final String SIGN_OF_NOTHING = "DA39A3EE5E6B4B0D3255BFEF95601890AFD80709";
	static final String SIGN_OF_BIZ_NO = "DB2233FA8D8CB14FA470167C00029DD65AF07908";

	GarrinexDefaultClient client;
	MockRestServiceServer server;

	@BeforeEach
	void setUp() {
		client = new GarrinexDefaultClient("http://api.test/router").buildRequestClient("tok");
		server = MockRestServiceServer.bindTo(client.getRestTemplate()).build();
	}

	static String body(ClientHttpRequest request) {
		return ((MockClientHttpRequest) request).getBodyAsString();
	}

	static String decodedQueryParam(ClientHttpRequest request, String name) {
		return UriUtils.decode(UriComponentsBuilder.fromUri(request.getURI()).build().getQueryParams().getFirst(name), StandardCharsets.UTF_8);
	}

	static final String AWKWARD = "a&b=#{c} +";

	@Test
	void setUpSendsSystemParametersAndRebuildDropsQueuedOnes(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("a.txt"), "old file");
		client.addParam("biz_no", "1001").addMultiPart("file", file.toString());
		client.buildRequestClient("tok2");
		server.expect(queryParam("access_token", "tok2")).andExpect(queryParam("format", "json"))
				.andExpect(queryParam("locale", "zh_CN")).andExpect(queryParam("sign", SIGN_OF_NOTHING))
				.andExpect(request -> {
					assertNotNull(Long.valueOf(request.getURI().getQuery().replaceAll(".*timestamp=(\\d+).*", "$1")));
					assertFalse(request.getURI().getQuery().contains("biz_no"));
					assertFalse(body(request).contains("old file"));
				}).andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));
		client.postForEntity("a.b", "1.0");
		server.verify();

		assertEquals("serverUrl 不能为空.", assertThrows(RuntimeException.class, () -> new GarrinexDefaultClient("")).getMessage());
		assertEquals("token 不能为空.", assertThrows(RuntimeException.class, () -> client.buildRequestClient("")).getMessage());
	}

	@Test
	void rawPostSendsOneSignedFormAndReturnsTheBody() {
		client.addParam("biz_no", "1001").addParam("count", 2);
		server.expect(method(HttpMethod.POST))
				.andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_FORM_URLENCODED))
				.andExpect(content().formDataContains(Map.of("method", "biz.status.get", "v", "1.0",
						"access_token", "tok", "biz_no", "1001", "count", "2",
						"sign", "A2A7A19CC66DB7D3106BD202B40D0AAFC9DDF418"))) // SHA-1 of "biz_no1001count2"
				.andRespond(withSuccess("{\"status\":\"FAIL\"}", MediaType.APPLICATION_JSON));
		CompositeResponse<String> response = client.post("biz.status.get", "1.0");
		server.verify();
		assertTrue(response.isSuccessful());
		assertEquals("{\"status\":\"FAIL\"}", response.getSuccessResponse());

		assertThrows(IllegalArgumentException.class, () -> client.addParam("", "x"));
		assertThrows(IllegalArgumentException.class, () -> client.addParam("n", null));
	}

	@Test
	void typedPostUnmarshalsTheBodyIgnoringUnknownFields() {
		server.expect(method(HttpMethod.POST))
				.andRespond(withSuccess("{\"status\":\"SUCCESS\",\"biz_no\":\"1001\"}", MediaType.APPLICATION_JSON));
		CompositeResponse<BizStatusResponse> response = client.post(BizStatusResponse.class, "biz.status.get", "1.0");
		assertEquals(BizStatus.SUCCESS, response.getSuccessResponse().getStatus());
	}

	@Test
	void getCarriesBusinessParametersInTheQueryString() {
		client.addParam("biz_no", "1001").addParam("remark", AWKWARD, true);
		server.expect(method(HttpMethod.GET)).andExpect(queryParam("method", "biz.status.get"))
				.andExpect(queryParam("biz_no", "1001")).andExpect(queryParam("sign", SIGN_OF_BIZ_NO))
				.andExpect(request -> assertEquals(AWKWARD, decodedQueryParam(request, "remark")))
				.andRespond(withSuccess("{\"status\":\"PROCESSING\"}", MediaType.APPLICATION_JSON));
		CompositeResponse<BizStatusResponse> response = client.get(BizStatusResponse.class, "biz.status.get", "1.0");
		server.verify();
		assertEquals(BizStatus.PROCESSING, response.getSuccessResponse().getStatus());
	}

	@Test
	void uploadSendsTheFileAsMultipartWithParametersInTheQuery(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("up.txt"), "hello upload");
		client.addParam("biz_no", "1001").addParam("remark", AWKWARD, true).addMultiPart("file", file.toString());
		server.expect(method(HttpMethod.POST)).andExpect(queryParam("method", "file.upload"))
				.andExpect(queryParam("biz_no", "1001")).andExpect(queryParam("sign", SIGN_OF_BIZ_NO))
				.andExpect(request -> assertEquals(AWKWARD, decodedQueryParam(request, "remark")))
				.andExpect(content().contentTypeCompatibleWith(MediaType.MULTIPART_FORM_DATA))
				.andExpect(request -> assertTrue(body(request).contains("name=\"file\"; filename=\"up.txt\"")
						&& body(request).contains("hello upload")))
				.andRespond(withSuccess("{\"file\":12}", MediaType.APPLICATION_JSON));
		CompositeResponse<String> response = client.postForEntity("file.upload", "1.0");
		server.verify();
		assertEquals("{\"file\":12}", response.getSuccessResponse());
	}

	@Test
	void errorBodyGivesTheErrorResponse() {
		server.expect(method(HttpMethod.POST)).andRespond(withSuccess(
				"{\"error\":{\"code\":\"40001\",\"message\":\"bad sign\"}}", MediaType.APPLICATION_JSON));
		CompositeResponse<BizStatusResponse> response = client.post(BizStatusResponse.class, "biz.status.get", "1.0");
		assertFalse(response.isSuccessful());
		assertEquals("40001", response.getErrorResponse().getCode());
		assertEquals("bad sign", response.getErrorResponse().getMessage());
	}

	@Test
	void signSortsNamesAndLeavesOutIgnoredOnesThatAreStillSent() {
		client.addParam("b", "2").addParam("remark", "hi", true).addParam("a", "1");
		server.expect(content().formDataContains(Map.of("remark", "hi", "a", "1", "b", "2",
				"sign", "87F7FF9D1E933E7B40A6B46CC6A3C6663247D915"))) // SHA-1 of "a1b2"
				.andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));
		client.post("a.b", "1.0");
		server.verify();
	}

	@Test
	void unmarshallersReadXmlErrorsAndRefuseBadBodies() {
		ErrorResponse error = new JaxbXmlRopUnmarshaller().unmarshaller(
				"<error code=\"40001\"><message>bad sign</message></error>", ErrorResponse.class);
		assertEquals("40001", error.getCode());
		assertEquals("bad sign", error.getMessage());
		assertThrows(DhApiClientException.class, () -> new JaxbXmlRopUnmarshaller().unmarshaller("<error", ErrorResponse.class));
		assertThrows(DhApiClientException.class, () -> new JacksonJsonRopUnmarshaller().unmarshaller("{", BizStatusResponse.class));
	}
}
