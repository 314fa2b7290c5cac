/*
 * Sends JSON POST requests from this node to another digital domain's web services and returns the
 * decoded response body. A static initializer builds one shared RestTemplate with connection
 * timeouts and a fastjson converter before callService can run. callService resolves the target
 * domain by name, builds its URL and sends that domain's token in the access_token header that
 * AccessTokenValidate checks on the receiving side. A missing domain or a non-200 status becomes
 * an ERPException.
 */
package dravedor.os.utils;

import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;
import com.alibaba.fastjson.support.config.FastJsonConfig;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;
import com.calvito.util.DomainUtils;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.web.DateTimeNullSerializer;
import dravedor.erp.framework.web.DecimalSerializer;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;
import dravedor.os.domain.DomainInfo;
import dravedor.os.web.model.Request;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class DomainServiceCall {
	
	/**
	 * Created once in the static block and shared by every callService call.
	 */
	private static RestTemplate restTemplate;
	
	static{
		// Both values are in milliseconds and bound only connecting and waiting for a pooled
		// connection; no socket read timeout is set here.
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(5000)
				.setConnectionRequestTimeout(5000)
				.build();
		CloseableHttpClient httpClient = HttpClientBuilder.create()
				.setDefaultRequestConfig(requestConfig).build();
		HttpComponentsClientHttpRequestFactory httpRequestFactory =   
		        new HttpComponentsClientHttpRequestFactory(httpClient);
		
		restTemplate = new RestTemplate(httpRequestFactory);
		FastJsonConfig fastJsonConfig = new FastJsonConfig();
		SerializeConfig serializeConfig = new SerializeConfig();
		
		serializeConfig.put(Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd"));
		serializeConfig.put(Time.class, new SimpleDateFormatSerializer("HH:mm:ss"));
		serializeConfig.put(Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
		serializeConfig.put(BigDecimal.class, new DecimalSerializer());
		// The runtime classes of the values returned by dateNull, timeNull and dateTimeNull are
		// each mapped to DateTimeNullSerializer, so those values skip the general date formats
		// above.
		serializeConfig.put(SysDateHelper.dateNull().getClass(), new DateTimeNullSerializer());
		serializeConfig.put(SysTimeHelper.timeNull().getClass(), new DateTimeNullSerializer());
		serializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(), new DateTimeNullSerializer());
		
		fastJsonConfig.setSerializeConfig(serializeConfig);
		
		// An object reached twice is written in full rather than as a $ref pointer, and null
		// fields are kept as null instead of dropped.
		fastJsonConfig.setSerializerFeatures(new SerializerFeature[]{
				SerializerFeature.DisableCircularReferenceDetect,
				SerializerFeature.WriteMapNullValue
		});
		FastJsonHttpMessageConverter fastJsonHttpMessageConverter = new FastJsonHttpMessageConverter();
		fastJsonHttpMessageConverter.setFastJsonConfig(fastJsonConfig);
		// Appended last, and RestTemplate tries converters in list order, so this one is used only
		// for types no earlier converter claims.
		restTemplate.getMessageConverters().add(fastJsonHttpMessageConverter);
	}
	
	public static <T> T callService(String domainName, String uri, Request request, Class<T> responseType){
		DomainInfo domain = DomainUtils.getDomain(domainName);
		if(domain == null)
			throw new ERPException(ERPExceptionType.ERROR, String.format("数字域【%s】不存在", domainName));
		
		String url = String.format("http://%s:%s/DravedorERP/web%s",
				domain.getIp(), domain.getPort(), uri);
		
		HttpHeaders requestHeaders = new HttpHeaders();
		requestHeaders.add("access_token", domain.getAccessToken());
		requestHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);
		
		HttpEntity<?> httpEntity = new HttpEntity<>(request, requestHeaders);
		
		ResponseEntity<T> responseEntity = 
				restTemplate.postForEntity(url, httpEntity, responseType);
		
		// With RestTemplate's default error handler, 4xx and 5xx already throw inside
		// postForEntity, so this turns the remaining codes, such as 201 or 204, into an
		// ERPException.
		if(responseEntity.getStatusCodeValue() != 200)
			throw new ERPException(ERPExceptionType.ERROR, String.format("域【%s】服务【%s】调用错误：httpStatusCode=%s"
					, domainName, uri, responseEntity.getStatusCodeValue()));
		
		// May be null when the 200 response has no body.
		return responseEntity.getBody();
	}
}
