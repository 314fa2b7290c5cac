/*
 * Static entry point that decides whether an application may run. System and Elink applications
 * are exempt. Without a license key, an application runs only within its free trial counted from
 * the install date. With a key, the Base64 XML is parsed for its licenseVersion, and every
 * registered LicenseValidation that supports that version validates it.
 */
package com.calvito.license;

import com.calvito.Application;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public final class LicenseManager {
	/**
	 * Shared static list of validators, filled once in the static block with the V1 validator.
	 */
	private static List<LicenseValidation> validations = new ArrayList<LicenseValidation>();
	static {
		validations.add(new LicenseVlidationV1Impl());
	}

	/**
	 * 验证应用授权，如果无效则抛出异常
	 * 
	 * @param application   应用
	 * @param licenseKey    授权Key
	 */
	public static void validateLicense(Application application, String licenseKey) {
		if (application.isSystemApp())
			return; // 系统应用无需授权
		if (application.getType() == Application.Type.Elink)
			return; // Elink应用无需授权
		// Blank covers null, empty and whitespace-only keys, which all fall back to the trial
		// check.
		if (StringUtils.isBlank(licenseKey)) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(application.getInstallDate());
			calendar.add(Calendar.DATE, application.getFreeDay());
			// The trial lasts freeDay days from the install instant, e.g. freeDay 30 allows
			// running until the same time of day 30 days after installation; after that, NotFound
			// is thrown.
			if (calendar.getTimeInMillis() >= System.currentTimeMillis())
				return; // 有效
			throw new LicenseException(LicenseException.LicenseExceptionStatus.NotFound,
					String.format("\u5e94\u7528%s\u514d\u8d39\u8bd5\u7528\u5df2\u5230\u671f\uff08%s\u5929\uff09\uff0c\u7f3a\u5c11\u6709\u6548\u6388\u6743\u4fe1\u606f", application.getId(), application.getFreeDay()));

		} else {
			try {
				// 解析授权
				String licenseXML = new String(Base64.decodeBase64(licenseKey), "UTF-8");
				SAXReader reader = new SAXReader();
				// 屏蔽外部实体与外部DTD
				reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
				Document licenseDocument = reader.read(new StringReader(licenseXML));
				Element licenseElement = licenseDocument.getRootElement();
				// The key is decoded here only to read the version, and each validator decodes it
				// again itself.
				String licenseVersion = licenseElement.element("licenseVersion").getText();
				boolean success = false;
				// 遍历授权Validations执行验证
				for (LicenseValidation licenseValidation : validations) {
					// Every supporting validator runs, not just the first, and a throwing one ends
					// validation; success only records that at least one matched.
					if (licenseValidation.supported(licenseVersion)) {
						success = true;
						licenseValidation.validate(application, licenseKey);
					}
				}
				if (!success)
					throw new LicenseException(LicenseException.LicenseExceptionStatus.Error,
							String.format("\u5e94\u7528%s\u6388\u6743\u4fe1\u606f\u7248\u672c\u9519\u8bef\uff0c\u65e0\u6cd5\u627e\u5230\u5408\u9002\u7684\u6388\u6743\u6821\u9a8c\u5668", application.getId()));
			} catch (UnsupportedEncodingException | DocumentException e) {
				// Encoding and XML parse errors are reported as Error status along with the cause.
				throw new LicenseException(LicenseException.LicenseExceptionStatus.Error,
						String.format("\u5e94\u7528%s\u6388\u6743\u4fe1\u606f\u65e0\u6cd5\u8bc6\u522b", application.getId()), e);
			}
		}
	}

}
