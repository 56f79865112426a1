package com.garrinex.open.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 错误响应：json 为 {"error":{"code":"…","message":"…"}}，xml 为 &lt;error code="…"&gt;&lt;message&gt;…&lt;/message&gt;&lt;/error&gt;
 */
@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorResponse {

	@XmlAttribute
	private String code;

	@XmlElement
	private String message;

	/**
	 * json 的错误码和错误信息包在 error 里
	 */
	@JsonProperty("error")
	private void setError(ErrorResponse error) {
		this.code = error.code;
		this.message = error.message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
