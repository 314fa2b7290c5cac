/*
 * Value object for one domain's name, IP, port, master flag and access token; its fields are set
 * only by the constructor and read through the getters.
 */
package dravedor.os.domain;

public class DomainInfo {
    private String name;
    private String ip;
    private int port;
    private boolean master;
    private String accessToken;

    /**
     * Built by DomainManagerImpl, where the token is null if the Nacos instance metadata has no
     * access_token key.
     */
    public DomainInfo(String name, String ip, int port, boolean master, String accessToken) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.master = master;
        this.accessToken = accessToken;
    }

    /**
     * 获取域名
     */
    public String getName() {
        return name;
    }


    /**
     * 获取IP地址
     */
    public String getIp() {
        return ip;
    }

    /**
     * 获取端口
     */
    public int getPort() {
        return port;
    }

    /**
     * 是否主域
     */
    public boolean isMaster() {
        return master;
    }

    /**
     * 获取访问令牌
     */
    public String getAccessToken() {
        return accessToken;
    }
}
