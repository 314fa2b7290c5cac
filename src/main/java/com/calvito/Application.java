package com.calvito;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An installed application. In ApplicationImpl, the license key, running state, plugins and
 * extensions are fetched from container services on every call, not held on the object.
 */
public interface Application {
	public enum Type {
		Local, Elink
	} // 应用分类

	public enum State {
		Enable, Disable
	} // 应用状态

	public String getId(); // 应用ID（唯一）

	public String getName(); // 应用名称

	public String getVersion(); // 版本号

	public Type getType(); // 应用分类（目前支持：local, elink 两个类型）

	public State getStatus(); // 应用启用禁用状态

	public int getFreeDay(); // 试用期

	/**
	 * In ApplicationImpl a system app always passes isValidLicense, and its license dates come
	 * from the install date instead of a key.
	 */
	public boolean isSystemApp();

	public String getUrl(); // 应用启动时的URL

	public String getExtendProperty(String name); // 获取应用的扩展属性

	public Map<String, String> getExtendProperties(); // 获取应用的全部扩展属性

	public Date getInstallDate(); // 应用安装时间

	public String getLicenseKey(); // 返回app对应的校验码 Base64 格式

	public boolean isValidLicense(); // 检查校验码是否有效

	public Date getLicenseStartDate(); // 授权开始使用日期

	public Date getLicenseExpireDate(); // 授权过期日期

	public byte[] getIconImage(); // 应用图标

	public boolean isRuning(); // 应用是否在运行

	public boolean hasExtension(); // 应用是否有扩展

	public List<String> getPlugins(); // 获取安装的插件列表

}
