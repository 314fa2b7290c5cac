package dravedor.os.domain;

import com.alibaba.nacos.api.naming.NamingService;

/**
 * 数字域注册接口
 */
public interface DomainRegistry {
    /**
     * 数字域注册
     */
    void registry();

    /**
     * 获取NamingService
     */
    NamingService getNamingService();
}
