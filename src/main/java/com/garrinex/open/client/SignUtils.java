package com.garrinex.open.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名工具
 */
public class SignUtils {

	/**
	 * 参数名排序（跳过 ignoreParamNames），拼成 secret + name1 + value1 + … + secret，
	 * 取 UTF-8 字节的 SHA-1，大写十六进制。
	 */
	public static String sign(Map<String, String> params, List<String> ignoreParamNames, String secret) {
		StringBuilder text = new StringBuilder(secret);
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (ignoreParamNames == null || !ignoreParamNames.contains(entry.getKey())) {
				text.append(entry.getKey()).append(entry.getValue());
			}
		}
		text.append(secret);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().withUpperCase().formatHex(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new DhApiClientException(e);
		}
	}
}
