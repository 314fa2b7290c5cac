/*
 * Configures Spring MVC for the domain web layer: AccessTokenValidate runs in front of every path
 * under /os/domain, including the SchedulingController endpoints, and a RestTemplate bean is
 * published. The bean is built like the static client in DomainServiceCall, with 5000 ms connect
 * and connection-request timeouts and fastjson output for SQL dates, decimals and the dateNull,
 * timeNull and dateTimeNull values. It is a separate instance, so a change to one client does not
 * reach the other.
 */
package dravedor.os.web.interceptor;

import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;
import com.alibaba.fastjson.support.config.FastJsonConfig;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import dravedor.erp.framework.web.DateTimeNullSerializer;
import dravedor.erp.framework.web.DecimalSerializer;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.handler.MappedInterceptor;

/**
 * Spring Web配置
 *
 */
@Configuration  
public class DomainWebConfigurer implements WebMvcConfigurer {  
        
	/**
	 * Shared prefix with SchedulingController.MappingPrefix; if one changes without the other, the
	 * scheduling endpoints fall outside the token check.
	 */
	public static final String MAPPING = "/os/domain";
	
	/**
	 * 注册拦截器
	 */
    @Override  
    public void addInterceptors(InterceptorRegistry registry) {  
        registry.addInterceptor(new MappedInterceptor(new String[]{MAPPING + "/**"}, new AccessTokenValidate()));
    }
    
    @Bean
	public RestTemplate restTemplate(){
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(5000)
				.setConnectionRequestTimeout(5000)
				.build();
		CloseableHttpClient httpClient = HttpClientBuilder.create()
				.setDefaultRequestConfig(requestConfig).build();
		HttpComponentsClientHttpRequestFactory httpRequestFactory = 
				new HttpComponentsClientHttpRequestFactory(httpClient);
		RestTemplate restTemplate = new RestTemplate(httpRequestFactory);
		
		FastJsonConfig fastJsonConfig = new FastJsonConfig();
		SerializeConfig serializeConfig = new SerializeConfig();
		
		serializeConfig.put(Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd"));
		serializeConfig.put(Time.class, new SimpleDateFormatSerializer("HH:mm:ss"));
		serializeConfig.put(Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
		serializeConfig.put(BigDecimal.class, new DecimalSerializer());
		serializeConfig.put(SysDateHelper.dateNull().getClass(), new DateTimeNullSerializer());
		serializeConfig.put(SysTimeHelper.timeNull().getClass(), new DateTimeNullSerializer());
		serializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(), new DateTimeNullSerializer());
		
		fastJsonConfig.setSerializeConfig(serializeConfig);
		
		// Null map values are kept and repeated references are written in full, the same as in
		// DomainServiceCall.
		fastJsonConfig.setSerializerFeatures(new SerializerFeature[]{
				SerializerFeature.DisableCircularReferenceDetect,
				SerializerFeature.WriteMapNullValue
		});
		FastJsonHttpMessageConverter fastJsonHttpMessageConverter = new FastJsonHttpMessageConverter();
		fastJsonHttpMessageConverter.setFastJsonConfig(fastJsonConfig);
		// Added after the default converters, which RestTemplate tries first in list order.
		restTemplate.getMessageConverters().add(fastJsonHttpMessageConverter);
		
		return restTemplate;
	}
    
}
