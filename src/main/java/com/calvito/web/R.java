package com.calvito.web;

import dravedor.os.web.model.Response;

/**
 * 接口响应
 */
public class R extends Response {

	public static Response ok() {
		return success();
	}
}
