package com.calvito.tools.core;

import java.util.Date;

/**
 * 应用授权构造工厂
 */
public interface ApplicationLicenseFactory {
    /**
     * 构造授权
     *
     * @param applicationId 应用编号
     * @param customer 应用所有者，通常是购买者
     * @param startDate 授权生效日期
     * @param expiredDate 授权过期日期
     * @param privateKey 私钥信息
     * @return Base64编码格式的授权信息文件
     */
    String createLicense(String applicationId, String customer, Date startDate, Date expiredDate, String privateKey);
}
