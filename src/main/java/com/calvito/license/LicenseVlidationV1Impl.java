/*
 * Checks V1.0 licenses by decoding the Base64 key to XML, rebuilding the signed field string and
 * verifying its signature with the embedded public key. It then requires that the license names
 * this application and the framework's licensed customer, and that today falls within its date
 * range. Checks run in that order and the first failure throws a LicenseException with a status;
 * any other error is wrapped in a generic ERPException.
 */
package com.calvito.license;

import com.calvito.Application;
import com.calvito.tools.util.DSAUtils;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.DravedorLicense;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

class LicenseVlidationV1Impl implements LicenseValidation {
	/**
	 * Encoded public key that DSAUtils.verify uses for every signature check.
	 */
	private final static String PUBLIC_KEY = "MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAIclZNDNv+OoYw2HzEuGonHk8TiSgZ2EK/fCDHTJcPUpjHqVkLmm0De1uM7WTNVeDaPa2lS8MKmBFwAyCqthjbc9UGw+tbdDgyAFJau/j7WdoBqY+PvEP1D59tm4nUZXQoXQAUgrZF4DWLJM9xVSx7fmG2Xha6OKQujoCH6uUIYc";
	/*
	 * 授权信息文件包含如下几个信息：
	 * licensedApplication：应用ID，验证已授权应用
	 * licensedCustomer：授权客户，用于验证客户资源一致性
	 * startDate：授权生效日期，生效日期晚于当前日期则认为无效授权
	 * expiringDate：授权失效日期，授权失效日期早于当前日期则认为授权失效
	 * signingDate：授权签名日期，即授权日期
	 * licenseVersion：授权版本，本验证器适用：V1.0
	 * signature：数字签名
	 */

	/* (non-Javadoc)
	 * @see com.calvito.license.LicenseValidation#supported(java.lang.String)
	 */
	@Override
	public boolean supported(String licenseVersion) {
		// Exact, case-sensitive match, so "v1.0" or null are not supported.
		return "V1.0".equals(licenseVersion);
	}

	/* (non-Javadoc)
	 * @see com.calvito.license.LicenseValidation#validate(com.calvito.Application, java.lang.String)
	 */
	@Override
	public void validate(Application application, String licenseKey) {
		try {
			// 解析授权
			String licenseXML = new String(Base64.decodeBase64(licenseKey), "UTF-8");
			SAXReader reader = new SAXReader();
			// 屏蔽外部实体与外部DTD
			reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Document licenseDocument = reader.read(new StringReader(licenseXML));
			Element licenseElement = licenseDocument.getRootElement();
			// The signed text joins fields with & in a fixed order, e.g.
			// "licensedApplication=A&licensedCustomer=C&startDate=S&expiringDate=E&signingDate=G&licenseVersion=V1.0".
			// The order and spelling must match what was signed, missing elements appear as
			// "null", and the version is the constant rather than the XML value.
			StringBuffer signatureBuffer = new StringBuffer();
			signatureBuffer
					.append(String.format("licensedApplication=%s", licenseElement.elementText("licensedApplication")));
			signatureBuffer
					.append("&")
					.append(String.format("licensedCustomer=%s", licenseElement.elementText("licensedCustomer")));
			signatureBuffer.append("&")
					.append(String.format("startDate=%s", licenseElement.elementText("startDate")));
			signatureBuffer.append("&")
					.append(String.format("expiringDate=%s", licenseElement.elementText("expiringDate")));
			signatureBuffer.append("&")
					.append(String.format("signingDate=%s", licenseElement.elementText("signingDate")));
			signatureBuffer.append("&").append(String.format("licenseVersion=%s", "V1.0"));
			String signature = licenseElement.elementText("signature");

			// 验证签名
			if (!DSAUtils.verify(DigestUtils.sha512Hex(signatureBuffer.toString()).getBytes(), PUBLIC_KEY, signature)) {
				throw new LicenseException(LicenseException.LicenseExceptionStatus.Error,
						String.format("\u5e94\u7528%s\u6388\u6743\u4fe1\u606f\u65e0\u6548\uff0c\u6388\u6743\u5b8c\u6574\u6027\u9519\u8bef", application.getId()));
			}

			// 验证应用匹配
			String applicationId = licenseElement.elementText("licensedApplication");
			// These checks come after signature verification, so the id and customer compared are
			// signed values.
			if (!application.getId().equals(applicationId)) {
				throw new LicenseException(LicenseException.LicenseExceptionStatus.Error,
						String.format("\u5e94\u7528%s\u6388\u6743\u4fe1\u606f\u65e0\u6548\uff0c\u6388\u6743\u5e94\u7528\u4e0d\u5339\u914d", application.getId()));
			}
			// 验证客户匹配
			String licensedCustomer = licenseElement.elementText("licensedCustomer");
			// The customer is taken from the framework's "framework" license, so an application
			// license works only on an installation licensed to the same customer.
			DravedorLicense frameworkLicense = dravedor.erp.framework.license.LicenseManager.getLicense("framework");
			if (!frameworkLicense.getCustomer().equals(licensedCustomer)) {
				throw new LicenseException(LicenseException.LicenseExceptionStatus.Error,
						String.format("\u5e94\u7528%s\u6388\u6743\u4fe1\u606f\u65e0\u6548\uff0c\u6388\u6743\u5ba2\u6237\u4e0d\u5339\u914d", application.getId()));
			}
			// 验证日期
			Date toDay = new Date();
			// Dates must use yyyy/MM/dd and parse to midnight, while toDay includes the time of
			// day, so a license counts as expired from the first moment after midnight at the
			// start of its expiringDate.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
			Date startDate = dateFormat.parse(licenseElement.elementText("startDate"));
			Date expiringDate = dateFormat.parse(licenseElement.elementText("expiringDate"));
			if (toDay.compareTo(startDate) < 0)
				throw new LicenseException(LicenseException.LicenseExceptionStatus.NotEffective,
						String.format("\u65e0\u6548\u7684\u5e94\u7528\u6388\u6743\uff1a\u5e94\u7528\u3010%s\u3011\u6388\u6743\u65f6\u95f4\u672a\u751f\u6548", application.getId()));
			if (toDay.compareTo(expiringDate) > 0)
				throw new LicenseException(LicenseException.LicenseExceptionStatus.Expire,
						String.format("\u5e94\u7528\u3010%s\u3011\u6388\u6743\u5df2\u8fc7\u671f\uff0c\u6388\u6743\u5931\u6548\u65e5\u671f\uff1a%s", application.getId(), dateFormat.format(expiringDate)));

		} catch (Exception e) {
			// LicenseException is an ERPException through ApplicationException and is rethrown
			// unchanged, while parse and other errors get the generic wrapper.
			if (e instanceof ERPException)
				throw (ERPException) e;
			throw new ERPException(ERPExceptionType.ERROR, String.format("\u5e94\u7528%s\u6388\u6743\u6821\u9a8c\u9519\u8bef", application.getId()), e);
		}
	}

}
