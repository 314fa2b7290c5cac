/*
 * Represents one application as a mutable value object whose package-private setters let code in
 * this package fill it in. License data is not stored on the object: each license call reads the
 * key again from the `ApplicationRegistry`. It then decodes the key from Base64 into UTF-8 XML and
 * reads its dates. Running state, extensions and plugins are likewise looked up on demand through
 * `ObjectContainer` services, keyed by the application id.
 */
package com.calvito.core.impl;

import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;
import com.calvito.license.LicenseManager;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.util.SysDateHelper;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 描述Application的对象
 * 
 * 
 */
public class ApplicationImpl implements Application {
	/**
	 * The id is the key for every registry and framework lookup below, so it must be set before
	 * any license, plugin or extension method is called.
	 */
	private String id;
	private String name;
	private String version = "1.0";
	private Application.Type type;
	private Application.State status = State.Enable;
	/**
	 * Trial length in days. It is added to the install date when no license key exists.
	 */
	private int freeDay = 0;
	private boolean systemApp = false;
	private String url = "";
	private Date installDate;
	private Map<String, String> properties = new HashMap<String, String>();
	private byte[] logoData;

	@Override
	public String getId() {
		return id;
	}

	void setId(String appId) {
		this.id = appId;
	}

	@Override
	public String getName() {
		return name;
	}

	void setName(String appName) {
		this.name = appName;
	}

	@Override
	public String getVersion() {
		return version;
	}

	void setVersion(String appVersion) {
		this.version = appVersion;
	}

	@Override
	public State getStatus() {
		return status;
	}

	void setStatus(Application.State status) {
		this.status = status;
	}

	@Override
	public Type getType() {
		return type;
	}

	void setType(Application.Type appType) {
		this.type = appType;
	}

	@Override
	public int getFreeDay() {
		return freeDay;
	}

	void setFreeDay(int freeDay) {
		this.freeDay = freeDay;
	}

	@Override
	public boolean isSystemApp() {
		return systemApp;
	}

	void setSystemAPP(boolean systemAPP) {
		this.systemApp = systemAPP;
	}

	@Override
	public String getUrl() {
		return url;
	}

	void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getExtendProperty(String name) {
		return properties.get(name);
	}

	@Override
	public Map<String, String> getExtendProperties() {
		// Callers get a wrapped view instead of the field itself, so entries are meant to be added
		// only through `addExtendProperty`.
		return Collections.unmodifiableMap(properties);
	}

	void addExtendProperty(String name, String value) {
		properties.put(name, value);
	}

	@Override
	public Date getInstallDate() {
		return installDate;
	}

	void setInstallDate(Date date) {
		installDate = date;
	}

	@Override
	public String getLicenseKey() {
		// The registry is asked again on every call, so a key changed there takes effect at once
		// without rebuilding this object.
		ApplicationRegistry registry = ObjectContainer.getInstance(ApplicationRegistry.class);
		return registry.getLicenseKey(getId());
	}

	@Override
	public boolean isValidLicense() {
		// 若为系统应用，则不用校验授权码是否过期
		if (isSystemApp()) {
			return true;
		}

		// Any failure, whether in fetching the key or from `validateLicense` throwing, is turned
		// into `false` instead of being passed on.
		try {
			// 获取应用的授权码
			String licenseKey = getLicenseKey();
			// 验证授权码是否过期
			LicenseManager.validateLicense(this, licenseKey);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean isRuning() {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		return registryManager.isRuning(getId());
	}

	@Override
	public Date getLicenseStartDate() {
		String licenseKey = getLicenseKey();
		// System applications and applications without a key start on their install date.
		if (StringUtils.isBlank(licenseKey) || isSystemApp()) {
			return getInstallDate();
		} else {
			try {
				// The key is decoded from Base64, the result is parsed as XML, and the `startDate`
				// child is read in `yyyy/MM/dd` form. A decode, parse or date error becomes an
				// `ERPException` that names the application.
				String licenseText = new String(Base64.decodeBase64(licenseKey), "UTF-8");
				Document licenseDoc = DocumentHelper.parseText(licenseText);
				Element rootEle = licenseDoc.getRootElement();

				SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
				Date expireDate = fmt.parse(rootEle.elementText("startDate"));
				return expireDate;
			} catch (UnsupportedEncodingException | DocumentException | ParseException e) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("读取应用%s许可开始日期错误", getId()), e);
			}
		}
	}

	@Override
	public Date getLicenseExpireDate() {
		// Elink applications skip the license lookup and always return the framework's null date.
		if (type == Type.Elink) {
			return SysDateHelper.dateNull();
		} else {
			String licenseKey = getLicenseKey();
			// With no key, or for a system application, the expiry date is computed from the
			// install date. A system application gets 100 years added. Any other application gets
			// `freeDay` days, so with `freeDay` set to 30 it expires 30 days after install,
			// rolling over month ends as needed. The install date must be set, because `setTime`
			// receives it directly.
			if (StringUtils.isBlank(licenseKey) || isSystemApp()) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(getInstallDate());
				if (isSystemApp()) {
					calendar.add(Calendar.YEAR, 100);
				} else {
					calendar.add(Calendar.DAY_OF_MONTH, getFreeDay());
				}
				return calendar.getTime();
			} else {
				try {
					String licenseText = new String(Base64.decodeBase64(licenseKey), "UTF-8");
					Document licenseDoc = DocumentHelper.parseText(licenseText);
					Element rootEle = licenseDoc.getRootElement();

					SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
					// Reads the `expiringDate` child using the same Base64, XML and date steps as
					// the start-date lookup.
					Date expireDate = fmt.parse(rootEle.elementText("expiringDate"));
					return expireDate;
				} catch (UnsupportedEncodingException | DocumentException | ParseException e) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("读取应用%s许可过期日期错误", getId()), e);
				}
			}
		}
	}

	@Override
	public boolean hasExtension() {
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);
		return solutionExtensionDefinitionManager.solutionExtensionExists(id);
	}

	@Override
	public byte[] getIconImage() {
		return logoData;
	}

	void setIconImage(byte[] logoData) {
		this.logoData = logoData;
	}

	@Override
	public List<String> getPlugins() {
		// Builds a new list of plugin definition names on every call, so changes made to the
		// returned list do not affect the framework.
		List<String> solutionPluginIds = new ArrayList<String>();
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class);
		List<SolutionPluginDefinition> solutionPlugins = solutionPluginDefinitionManager.getSolutionPlugins(id);
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			solutionPluginIds.add(solutionPluginDefinition.getName());
		}
		return solutionPluginIds;
	}
}
