/*
 * Appends a v query parameter to a URL, holding either a given version or a random number.
 */
package com.xm4399.ytzg.utils;

/**
 * URL的帮助工具类
 */
public class MyURLUtil {

	/**
	 * 获取随机版本号的URL
	 * 随机版本号的URL的好处：
	 * 		防止有些时候由于缓存原因，用户使用了旧版本的内容
	 * @param url 原始的URL
	 * @return 添加版本号（本例是随机的）的URL
	 */
	public static String getRandomVersionURL(String url) {
		return getVersionedURL(url, Math.random() + "");
	}

	/**
	 * 获取带版本号的URL
	 * @param url 原始的URL
	 * @param version 版本号
	 * @return 添加版本号的URL
	 */
	public static String getVersionedURL(String url, String version) {
		// Any ? means a query already exists, so x?a=1 becomes x?a=1&v=2.
		if (url.indexOf("?") != -1) {
			return url + "&v=" + version;
		} else {
			return url + "?v=" + version;
		}
	}

}
