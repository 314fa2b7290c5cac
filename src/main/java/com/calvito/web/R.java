package com.calvito.web;

import dravedor.os.web.model.Response;

/**
 * 接口响应
 */
public class R extends Response {

	public static R ok() {
		R r = new R();
		r.setErrcode(200);
		r.setErrmsg("success");
		return r;
	}

	public static R error(String errmsg) {
		R r = new R();
		r.setErrcode(500);
		r.setErrmsg(errmsg);
		return r;
	}
}
