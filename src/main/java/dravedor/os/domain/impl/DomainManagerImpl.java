/*
 * Answers domain lookups from the Nacos naming service, or from a single local domain when the
 * configuration has no domain-configuration section. Each lookup checks standalone mode first.
 * Otherwise it picks one healthy instance per service name in DOMAIN_NACOS_GROUP and rebuilds a
 * DomainInfo from its address plus the master and access_token metadata that DomainRegistryImpl
 * writes at registration.
 */
package dravedor.os.domain.impl;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.os.domain.DomainInfo;
import dravedor.os.domain.DomainManager;
import dravedor.os.domain.DomainRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.log4j.Logger;

public class DomainManagerImpl implements DomainManager {
    private Logger log = Logger.getLogger(DomainManagerImpl.class);
    /**
     * Once isStandaloneMode sets this to true it is never reset, so the mode stays fixed for the
     * life of the class.
     */
    private static boolean standaloneMode = false;
    private static final String standaloneDomainName = "DefaultDomain";
    /**
     * Generated once when the class initializes, so the standalone token differs on every JVM
     * start.
     */
    private static final String standaloneAccessToken = UUID.randomUUID().toString();
    static final String DOMAIN_NACOS_GROUP = "DEFAULT_GROUP";

    @Override
    public Optional<DomainInfo> getMasterDomain() {
        // Returns the first master in the order getAllDomain lists them; if several domains
        // register as master, only that first one is seen.
        return getAllDomain().stream().filter(domainInfo -> domainInfo.isMaster()).findFirst();
    }


    @Override
    public Optional<DomainInfo> getCurrentDomain() {
        if (isStandaloneMode()) {
            return getDomain(standaloneDomainName);
        } else {
            Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
            ConfigurationSection osConfiguration = configuration.getSection("domain-configuration");
            if (osConfiguration == null) {
                return Optional.empty();
            } else {
                String domainName = osConfiguration.getProperty("domain.name");
                return getDomain(domainName);
            }
        }
    }

    @Override
    public Optional<DomainInfo> getDomain(String domainName) {
        if (isStandaloneMode()) {
            // Standalone mode ignores domainName and always reports a master domain on loopback
            // with the local web server port.
            DomainInfo domainInfo = new DomainInfo(standaloneDomainName, "127.0.0.1", Integer.parseInt(WebServerUtils.getWebServerPort()), true, standaloneAccessToken);
            return Optional.of(domainInfo);
        }
        NamingService namingService = ObjectContainer.getInstance(DomainRegistry.class).getNamingService();
        if (namingService == null) {
            return Optional.empty();
        } else {
            try {
                Instance instance = namingService.selectOneHealthyInstance(domainName, DOMAIN_NACOS_GROUP);
                // An instance without a master metadata key is not treated as a domain at all.
                if (instance != null && instance.getMetadata().containsKey("master")) {
                    DomainInfo domainInfo = new DomainInfo(domainName, instance.getIp(), instance.getPort(), Boolean.parseBoolean(instance.getMetadata().get("master")), instance.getMetadata().get("access_token"));
                    return Optional.of(domainInfo);
                }
            } catch (Exception e) {
                log.debug(String.format("获取数字域注册信息错误：%s", domainName), e);
            }
            return Optional.empty();
        }
    }

    @Override
    public Collection<DomainInfo> getAllDomain() {
        if (isStandaloneMode()) {
            return Arrays.asList(getDomain(standaloneDomainName).get());
        }
        NamingService namingService = ObjectContainer.getInstance(DomainRegistry.class).getNamingService();
        if (namingService == null) {
            return Collections.EMPTY_LIST;
        } else {
            try {
                List<DomainInfo> domainList = new ArrayList<>();
                // Page 1 with a page size of Integer.MAX_VALUE asks for every service name in the
                // group in a single page.
                List<String> serviceNames = namingService.getServicesOfServer(1, Integer.MAX_VALUE, DOMAIN_NACOS_GROUP).getData();

                for (String serviceName : serviceNames) {
                    Optional<DomainInfo> optional = this.getDomain(serviceName);
                    if (optional.isPresent()) {
                        domainList.add(optional.get());
                    }
                }
                return domainList;
            } catch (NacosException e) {
                this.log.warn("获取数字域列表错误", e);
                return Collections.EMPTY_LIST;
            }
        }
    }

    /**
     * Reads the configuration only while the flag is false. The first call that finds no
     * domain-configuration section switches to standalone for good.
     */
    static boolean isStandaloneMode() {
        if (!standaloneMode) {
            Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
            ConfigurationSection domainConfiguration = configuration.getSection("domain-configuration");
            if (domainConfiguration == null) {
                standaloneMode = true;
            }
        }

        return standaloneMode;
    }
}
