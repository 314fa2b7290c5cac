package com.calvito.web;

/**
 * 接口响应
 */
public class R {
	private int errcode;
	private String errmsg;

	public static R ok() {
		R r = new R();
		r.errcode = 200;
		r.errmsg = "success";
		return r;
	}

	public static R error(String errmsg) {
		R r = new R();
		r.errcode = 500;
		r.errmsg = errmsg;
		return r;
	}

	public int getErrcode() {
		return errcode;
	}

	public void setErrcode(int errcode) {
		this.errcode = errcode;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}
}
