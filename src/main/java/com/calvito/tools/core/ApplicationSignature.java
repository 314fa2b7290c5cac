package com.calvito.tools.core;

import java.io.File;
import java.util.Map;

/**
 * 应用程序签名
 *
 */
public interface ApplicationSignature {
    /**
     * These are the element names in the application descriptor XML. The signed text is built from
     * these elements, so renaming one changes what every signature covers.
     */
    String PROPERTY_KEY_ID = "id";
    String PROPERTY_KEY_NAME = "name";
    String PROPERTY_KEY_VERSION = "version";
    String PROPERTY_KEY_SYSTEM = "system";
    String PROPERTY_KEY_FREE_DAY = "freeDay";
    String PROPERTY_KEY_SIGNATURE = "signature";

    /**
     * 签名应用程序
     *
     * @param appId 应用编号
     * @param appName 应用名称
     * @param appVersion 应用版本号
     * @param systemApplication 是否系统应用
     * @param freeDay 	免费试用天数
     * @param logoImageData 	应用Logo图像数据
     * @param extendedProperties 	扩展属性
     * @param applicationFile 应用程序包
     * @param privateKey 密钥
     */
    void signature(String appId, String appName, String appVersion, boolean systemApplication,
                   int freeDay, byte[] logoImageData, Map<String,String> extendedProperties,
                   File applicationFile, String privateKey);

    /**
     * 校验应用程序签名
     * @param applicationFile 应用程序包
     * @return 校验结果，true 校验成功，反之失败
     */
    boolean verify(File applicationFile);
}
