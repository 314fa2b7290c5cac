/*
 * Base result for domain service calls: errcode 200 with "success" marks success, 500 with a
 * message marks failure.
 */
package dravedor.os.web.model;

/**
 * 数字域服务响应
 */
public class Response {
	/**
	 * Left at 0 and null when built with the constructor instead of a factory.
	 */
	private int errcode;
	private String errmsg;

	public static Response success() {
		Response response = new Response();
		response.setErrcode(200);
		response.setErrmsg("success");
		return response;
	}

	public static Response error(String errmsg) {
		Response response = new Response();
		response.setErrcode(500);
		response.setErrmsg(errmsg);
		return response;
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
