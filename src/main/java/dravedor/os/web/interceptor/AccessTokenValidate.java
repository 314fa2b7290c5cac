/*
 * Rejects a request whose access_token header is blank or differs from the token of the domain
 * this node runs as, writing a JSON error body and returning false so the handler never runs.
 */
package dravedor.os.web.interceptor;

import com.alibaba.fastjson.JSON;
import com.calvito.util.DomainUtils;

import dravedor.os.domain.DomainInfo;
import dravedor.os.web.model.Response;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 检验请求携带的access_token是否与当前数字域的token一致
 *
 */
public class AccessTokenValidate implements HandlerInterceptor {
	private static Logger log = Logger.getLogger(AccessTokenValidate.class);
	
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String access_token = request.getHeader("access_token");
        // 校验access_token是否为空
		if (StringUtils.isBlank(access_token)) {
			response(response, "拒绝访问：access_token无效");
			return false;
		}
		// Checked after the blank test, so a request without a token gets the token error even on
		// a node with no domain.
		DomainInfo domain = DomainUtils.getCurrentDomain();
		if(domain == null) {
			response(response, "拒绝访问：当前环境非OS数字域");
			return false;
		}
		
		if(!access_token.equals(domain.getAccessToken())) {
			response(response, "拒绝访问：access_token无效");
			return false;
		}
        return true;
    }
	
	private void response(HttpServletResponse response, String errorMsg) { 
		response.setHeader("content-type", "text/json;charset=UTF-8");
		try {
			// The error goes out as a serialized Response in UTF-8; the HTTP status is not set
			// here.
			String responseBody = JSON.toJSONString(Response.error(errorMsg));
			response.getOutputStream().write(responseBody.getBytes("UTF-8"));
		} catch (IOException e) {
			// A failed write is only logged, and preHandle still returns false.
			log.warn("响应Http请求错误", e);
		}
	}

    
}
