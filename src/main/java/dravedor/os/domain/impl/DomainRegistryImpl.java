/*
 * Registers this server as a domain in Nacos once the server has started, and lazily builds the
 * single NamingService used both here and by DomainManagerImpl lookups. Registration reads the
 * domain name, IP and master flag from domain-configuration and takes the port from the web
 * server. It then publishes master and access_token metadata under DOMAIN_NACOS_GROUP. In
 * standalone mode the startup listener skips registration entirely.
 */
package dravedor.os.domain.impl;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingFactory;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.calvito.util.InetUtils;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.os.domain.DomainRegistry;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DomainRegistryImpl implements DomainRegistry, ApplicationListener<ServerStartedEvent> {
    private static Logger log = Logger.getLogger(DomainRegistryImpl.class);
    /**
     * Volatile so that the double-checked initialization in getNamingService publishes a fully
     * built service to other threads.
     */
    private volatile NamingService namingService = null;

    @Override
    public void registry() {
        Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
        ConfigurationSection osConfiguration = configuration.getSection("domain-configuration");
        if (osConfiguration == null) {
            throw new ERPException(ERPExceptionType.ERROR, "Config.xml配置文件缺少数字域配置domain-configuration");
        } else {
            String domainName = osConfiguration.getProperty("domain.name");
            if (StringUtils.isBlank(domainName)) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("数字域名称未配置，无法域注册：%s", "domain-configuration/domain.name"));
            } else {
                // The IP is resolved in this order: the configured registry.networkInterface.ip,
                // then loopback in debug mode, then the first non-loopback address found with the
                // ignore setting, and loopback again if none is found.
                String ipAddress = osConfiguration.getProperty("registry.networkInterface.ip");
                if (StringUtils.isBlank(ipAddress)) {
                    if (FrameworkEnvironment.isDebug()) {
                        ipAddress = "127.0.0.1";
                    } else {
                        InetAddress address = InetUtils.findFirstNonLoopbackAddress(osConfiguration.getProperty("registry.networkInterface.ignore"));
                        if (address != null) {
                            ipAddress = address.getHostAddress();
                        } else {
                            ipAddress = "127.0.0.1";
                        }
                    }
                }

                // A non-numeric port string makes parseInt throw NumberFormatException before
                // anything is registered.
                int port = Integer.parseInt(WebServerUtils.getWebServerPort());
                NamingService namingService = this.getNamingService();
                if (namingService == null) {
                    throw new ERPException(ERPExceptionType.ERROR, "获取Nacos名称服务错误，无法进行域注册");
                } else {
                    log.info(String.format("注册数字域：name=%s, ip=%s, port=%s", domainName, ipAddress, port));
                    try {
                        Instance instance = new Instance();
                        instance.setIp(ipAddress);
                        instance.setPort(port);
                        // Any value other than true (ignoring case), including a missing property,
                        // registers the domain as non-master.
                        boolean master = Boolean.parseBoolean(osConfiguration.getProperty("domain.master"));
                        instance.addMetadata("master", Boolean.toString(master));
                        // A new random token is created on every call, so each registration
                        // publishes a different token.
                        instance.addMetadata("access_token", UUID.randomUUID().toString());
                        namingService.registerInstance(domainName, DomainManagerImpl.DOMAIN_NACOS_GROUP, instance);
                    } catch (NacosException e) {
                        throw new ERPException(ERPExceptionType.ERROR, "数字域注册错误", e);
                    }
                }
            }
        }
    }

    @Override
    public NamingService getNamingService() {
        if (this.namingService == null) {
            // The lock is the DomainRegistry class object, so it is shared by every instance of
            // this class and by any other code that locks on that class.
            synchronized (DomainRegistry.class) {
                if (this.namingService == null) {
                    Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
                    ConfigurationSection domainConfiguration = configuration.getSection("domain-configuration");
                    String serverAddr = domainConfiguration.getProperty("nacos.serverAddr");
                    if (StringUtils.isBlank(serverAddr)) {
                        throw new ERPException(ERPExceptionType.ERROR, "数字域配置domain-configuration未配置Nacos服务地址nacos.serverAddr");
                    }
                    try {
                        Properties properties = new Properties();
                        properties.put("serverAddr", serverAddr);
                        log.info(String.format("创建Nacos名称服务：%s", properties));
                        // The group-named cache directory is emptied first so the client does not
                        // start from names cached by an earlier run. If deletion fails, a fresh
                        // UUID-named directory is used instead.
                        File cacheDir = new File(FrameworkEnvironment.getDravedorDir(), "/Temp/nacos/naming/" + DomainManagerImpl.DOMAIN_NACOS_GROUP);
                        if (cacheDir.exists()) {
                            try {
                                FileUtils.deleteDirectory(cacheDir);
                            } catch (IOException e) {
                                cacheDir = new File(FrameworkEnvironment.getDravedorDir(), "/Temp/nacos/naming/" + UUID.randomUUID().toString());
                            }
                        }
                        cacheDir.mkdirs();
                        // The cache location is set as a JVM-wide system property before the
                        // factory call so that the newly created client uses it.
                        System.setProperty("com.alibaba.nacos.naming.cache.dir", cacheDir.getAbsolutePath());
                        this.namingService = NamingFactory.createNamingService(properties);
                    } catch (NacosException e) {
                        throw new ERPException(ERPExceptionType.ERROR, "Nacos名称服务创建失败", e);
                    }
                }
            }
        }
        return this.namingService;
    }

    @Override
    public void onApplicationEvent(ServerStartedEvent event) {
        if (DomainManagerImpl.isStandaloneMode()) {
            log.warn("当前数字域环境未接入GongqiOS，域管理自动设置为单机模式");
        } else {
            // Registration failures are logged and swallowed so server startup continues. The
            // domain then stays unregistered, and DomainManagerImpl finds no instance for its
            // name.
            try {
                this.registry();
            } catch (Exception e) {
                log.warn("数字域注册失败", e);
            }
        }
    }
}
