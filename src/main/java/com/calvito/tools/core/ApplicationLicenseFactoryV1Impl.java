/*
 * Builds a signed license for one application. Each field is written twice: once as a child of a
 * `license` XML element, and once as a `name=value` pair in a string joined by `&`. The SHA-512
 * hex digest of that string is signed with the given private key through DSAUtils, and the
 * signature is added as the last child. The whole XML is then returned Base64-encoded from its
 * UTF-8 bytes.
 */
package com.calvito.tools.core;

import com.calvito.tools.util.DSAUtils;

import dravedor.erp.framework.exception.ERPException;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 应用授权构造工厂，版本1
 */
public class ApplicationLicenseFactoryV1Impl implements ApplicationLicenseFactory {
    @Override
    public String createLicense(String applicationId, String customer, Date startDate, Date expiredDate, String privateKey) {
        Element licenseElement = DocumentHelper.createElement("license");
        // This buffer must get the same values, in the same order, as the XML children, because a
        // verifier can only rebuild the signed text from those elements; the result reads like
        // "licensedApplication=A1&licensedCustomer=C1&startDate=…".
        StringBuffer signatureBuffer = new StringBuffer();
        licenseElement.addElement("licensedApplication").setText(applicationId);
        signatureBuffer.append(String.format("licensedApplication=%s", applicationId));
        licenseElement.addElement("licensedCustomer").setText(customer);
        signatureBuffer.append("&").append(String.format("licensedCustomer=%s", customer));
        // Dates keep only a four-digit year, a month and a day joined by slashes, in the default
        // time zone, so any time of day in the inputs is neither stored nor signed.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        licenseElement.addElement("startDate").setText(dateFormat.format(startDate));
        signatureBuffer.append("&").append(String.format("startDate=%s", dateFormat.format(startDate)));
        licenseElement.addElement("expiringDate").setText(dateFormat.format(expiredDate));
        signatureBuffer.append("&").append(String.format("expiringDate=%s", dateFormat.format(expiredDate)));
        licenseElement.addElement("signingDate").setText(dateFormat.format(new Date()));
        signatureBuffer.append("&").append(String.format("signingDate=%s", dateFormat.format(new Date())));
        licenseElement.addElement("licenseVersion").setText("V1.0");
        signatureBuffer.append("&").append(String.format("licenseVersion=%s", "V1.0"));

        try {
            // What gets signed is the bytes of the 128-character lowercase hex text of the SHA-512
            // digest, not the raw 64 digest bytes.
            String signature = DSAUtils.sign(DigestUtils.sha512Hex(signatureBuffer.toString()).getBytes(), privateKey);
            licenseElement.addElement("signature").setText(signature);
            return Base64.encodeBase64String(licenseElement.asXML().getBytes("UTF-8"));
        } catch (Exception e) {
            // Any failure, in signing or in UTF-8 encoding, surfaces as an ERPException that names
            // the application id.
            throw new ERPException(String.format("构造应用授权错误：%s", applicationId), e);
        }
    }
}
