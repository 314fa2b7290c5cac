/*
 * Signs and verifies an application package zip; subclasses supply only the two signature hooks.
 * signature unpacks the zip into a temp directory and checks that the descriptor's id and version
 * match the arguments. It then AES-encrypts the `.app` package and webpage.zip in place, writes a
 * logo, rewrites the descriptor with a signature and packs the directory back into the same file.
 * verify reads the descriptor and the same three entries straight from the zip and asks the
 * subclass to check the stored signature. Both sides build their input through
 * generateSignatureData and append the three entry digests in the same order, which is what lets a
 * signed package verify.
 */
package com.calvito.tools.core;

import com.calvito.ApplicationConstants;
import com.calvito.tools.util.AESUtils;
import com.calvito.tools.util.ImageUtils;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 应用程序签名
 *
 */
public abstract class ApplicationSignatureImpl implements ApplicationSignature {

    @Override
    public final void signature(String appId, String appName, String appVersion, boolean systemApplication, int freeDay,
                                byte[] logoImageData, Map<String, String> extendedProperties, File applicationFile,
                                String privateKey) {
        if (applicationFile == null) throw new NullPointerException("应用程序包文件不允许为空");
        // isFile is false both for a missing path and for a directory, so both are rejected here.
        if (!(applicationFile.isFile() && applicationFile.exists()))
            throw new ERPException(String.format("应用程序包文件不存在：%s", applicationFile.getAbsolutePath()));

        //解压缩应用到临时目录，解压后重写应用描述文件并添加签名
        File tmpDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
        // A random UUID name keeps concurrent calls out of each other's files; the finally block
        // deletes this directory whether signing succeeds or fails.
        tmpDir.mkdirs();

        try {
            ZipUtil.unZipFiles(applicationFile.getAbsolutePath(), tmpDir.getAbsolutePath());

            File appDescriptorFile = new File(tmpDir, ApplicationConstants.APPLICATION_DESCRIPTOR_FILE);

            if (!appDescriptorFile.exists())
                throw new ERPException(String.format("无效的应用程，缺少应用描述信息文件", applicationFile.getName()));

            try (InputStream descriptorStream = new FileInputStream(appDescriptorFile)){
                SAXReader saxReader = new SAXReader();
                saxReader.setEncoding("UTF-8");
                //禁止加载外部实体，防止XXE
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document applicationDocument = saxReader.read(descriptorStream);
                Element applicationElement = applicationDocument.getRootElement();

                // Matching uses the trimmed text of the old descriptor, and a missing id or
                // version child gives null, which counts as a mismatch; a null appId or appVersion
                // throws a NullPointerException, which the outer catch wraps.
                if (!appId.equals(applicationElement.elementTextTrim(PROPERTY_KEY_ID))) {
                    throw new ERPException(String.format("应用程序编号不匹配:%s %s", appId, applicationFile.getName()));
                }

                if (!appVersion.equals(applicationElement.elementTextTrim(PROPERTY_KEY_VERSION))) {
                    throw new ERPException(String.format("应用程序版本不匹配:%s %s %s", appId, appVersion, applicationFile.getName()));
                }
            }

            /**
             * 计算加密密钥
             */
            String secretKey = DigestUtils.sha256Hex(DigestUtils.md5Hex(appId + "&" + appName + "&" + appVersion));

            /**
             * 加密应用Web资源和下载资源
             */
            File solutionPackage = new File(tmpDir, appId + ".app");
            // The key depends only on id, name and version, so whatever decrypts must use the same
            // three values; the file is overwritten with its ciphertext, and these encrypted bytes
            // are what gets hashed below, matching what verify later reads from the zip.
            byte[] solutionBinary = AESUtils.encrypt(FileUtils.readFileToByteArray(solutionPackage), secretKey);
            FileUtils.writeByteArrayToFile(solutionPackage, solutionBinary, false);

            File webPage = new File(tmpDir, "webpage.zip");
            // A package without webpage.zip fails here, and the failure is wrapped as a signing
            // error.
            byte[] webPageBinary = AESUtils.encrypt(FileUtils.readFileToByteArray(webPage), secretKey);
            FileUtils.writeByteArrayToFile(webPage, webPageBinary, false);

            File logoImageFile = new File(tmpDir, "logo.png");

            // A supplied logo is scaled to a PNG of the configured size; a null or empty array
            // falls back to the bundled logo.jpg resource, which is scaled the same way.
            if (logoImageData != null && logoImageData.length != 0) {
                logoImageData = ImageUtils.zoomToPNGImage(logoImageData, ApplicationConstants.IMAGE_LOGO_WIDTH, ApplicationConstants.IMAGE_LOGO_HEIGHT);
            } else {
                try (InputStream defaultLogoInput = getClass().getClassLoader().getResourceAsStream("logo.jpg")){
                    byte[] defaultLogoBytes = new byte[defaultLogoInput.available()];
                    IOUtils.read(defaultLogoInput, defaultLogoBytes);
                    logoImageData = ImageUtils.zoomToPNGImage(defaultLogoBytes, ApplicationConstants.IMAGE_LOGO_WIDTH, ApplicationConstants.IMAGE_LOGO_HEIGHT);
                }
            }

            // The exact bytes written here are the ones hashed into the salt, because verify
            // hashes the logo.png entry it finds in the zip.
            FileUtils.writeByteArrayToFile(logoImageFile, logoImageData);

            // The descriptor is rebuilt from the arguments alone, so any other elements in the
            // packaged descriptor do not survive signing.
            Document applicationDocument = DocumentHelper.createDocument();
            Element applicationElement = applicationDocument.addElement("application");
            applicationElement.addElement(PROPERTY_KEY_ID).setText(appId);
            applicationElement.addElement(PROPERTY_KEY_NAME).setText(appName);
            applicationElement.addElement(PROPERTY_KEY_VERSION).setText(appVersion);
            applicationElement.addElement(PROPERTY_KEY_SYSTEM).setText(Boolean.toString(systemApplication));
            applicationElement.addElement(PROPERTY_KEY_FREE_DAY).setText(Integer.toString(freeDay));
            // This element is added even when there are no properties, because
            // generateSignatureData looks it up and reads its children.
            Element extendedPropertiesElement = applicationElement.addElement("extendProperties");

            // Properties are written in the map's iteration order, and generateSignatureData reads
            // them back in document order, so the signature covers that order.
            if (extendedProperties!=null) {
                Iterator<Map.Entry<String, String>> iterator = extendedProperties.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<String, String> entry = iterator.next();
                    Element propertyElement = extendedPropertiesElement.addElement("property");
                    propertyElement.addAttribute("name", entry.getKey());
                    propertyElement.setText(entry.getValue());
                }
            }

            // The salt is three 64-character hex SHA-256 digests, 192 characters in all, in the
            // order .app package, webpage.zip, logo; verify appends them in this same order.
            StringBuffer saltBuffer = new StringBuffer();

            saltBuffer.append(DigestUtils.sha256Hex(solutionBinary));
            saltBuffer.append(DigestUtils.sha256Hex(webPageBinary));
            saltBuffer.append(DigestUtils.sha256Hex(logoImageData));

            // The signature is computed before the signature element exists, and
            // generateSignatureData reads only named children, so the stored signature never feeds
            // into its own input.
            String signature = generateSignature(generateSignatureData(applicationElement, saltBuffer.toString()),
                    privateKey);
            applicationElement.addElement(PROPERTY_KEY_SIGNATURE).setText(signature);

            FileUtils.write(appDescriptorFile, applicationDocument.asXML(), "UTF-8");

            // The temp directory's entries, including the rewritten descriptor and the encrypted
            // files, are handed to ZipUtil with applicationFile as the target.
            ZipUtil.zipFiles(applicationFile,"",tmpDir.listFiles());

        } catch (Exception e) {
            // ERPExceptions raised above keep their own message; any other exception is wrapped
            // with the package name.
            if (e instanceof ERPException) throw (ERPException) e;
            throw new ERPException(String.format("应用加签失败：%s", applicationFile.getName()), e);
        }finally {
            try {
                // A failed cleanup is ignored so that it cannot replace the result or the original
                // exception.
                FileUtils.deleteDirectory(tmpDir);
            } catch (IOException e) {
                //忽略
            }
        }
    }

    @Override
    public final boolean verify(File applicationFile) {
        if (applicationFile == null) throw new NullPointerException("应用程序包文件不允许为空");
        if (!(applicationFile.isFile() && applicationFile.exists()))
            throw new ERPException(String.format("应用程序包文件不存在：%s", applicationFile.getAbsolutePath()));

        // Verification reads entries directly from the zip without extracting it, and the ZipFile
        // is closed when this block ends.
        try (ZipFile appPackageFile = new ZipFile(applicationFile)) {
            ZipEntry appDescriptorEntry = appPackageFile.getEntry(ApplicationConstants.APPLICATION_DESCRIPTOR_FILE);

            if (appDescriptorEntry==null)
                throw new ERPException(String.format("无效的应用程，缺少应用描述信息文件", applicationFile.getName()));

            try (InputStream appDescriptorInput = appPackageFile.getInputStream(appDescriptorEntry);){
                SAXReader saxReader = new SAXReader();
                saxReader.setEncoding("UTF-8");
                //禁止加载外部实体，防止XXE
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document applicationDocument = saxReader.read(appDescriptorInput);
                Element applicationElement = applicationDocument.getRootElement();
                StringBuffer saltBuffer = new StringBuffer();
                // The entry name comes from the untrimmed id text plus ".app", which is the name
                // signature gave the encrypted package.
                ZipEntry solutionPackageEntry = appPackageFile.getEntry(applicationElement.elementText(PROPERTY_KEY_ID)+".app");

                if (solutionPackageEntry==null)
                    throw new ERPException(String.format("应用安装包结构错误：%s", applicationFile.getName()));

                byte[] solutionBinary = IOUtils.toByteArray(appPackageFile.getInputStream(solutionPackageEntry));
                saltBuffer.append(DigestUtils.sha256Hex(solutionBinary));

                ZipEntry webpageEntry = appPackageFile.getEntry("webpage.zip");

                if (webpageEntry==null)
                    throw new ERPException(String.format("应用安装包结构错误：%s", applicationFile.getName()));

                byte[] webpageBinary = IOUtils.toByteArray(appPackageFile.getInputStream(webpageEntry));
                saltBuffer.append(DigestUtils.sha256Hex(webpageBinary));

                ZipEntry logoImageEntry = appPackageFile.getEntry("logo.png");

                if (logoImageEntry==null)
                    throw new ERPException(String.format("应用安装包结构错误：%s", applicationFile.getName()));

                byte[] logoImageData = IOUtils.toByteArray(appPackageFile.getInputStream(logoImageEntry));
                saltBuffer.append(DigestUtils.sha256Hex(logoImageData));

                // The data is rebuilt from the descriptor as stored and from the three entries'
                // digests, so a change to any signed field, any property, or any byte of those
                // entries changes the SHA-256 and the check fails.
                byte[] signatureData = generateSignatureData(applicationElement, saltBuffer.toString());
                // If there is no signature element this is null, and the outcome is then left to
                // verifySignature.
                String signature = applicationElement.elementTextTrim(PROPERTY_KEY_SIGNATURE);

                return verifySignature(signatureData, signature);
            } catch (DocumentException | SAXException e) {
                throw new ERPException(String.format("无效的应用程，应用描述信息文件格式错误", applicationFile.getName()));
            }
        } catch (IOException e) {
            throw new ERPException(String.format("解析应用程序包文件异常：%s", applicationFile.getName()), e);
        }
    }

    /**
     * 生成签名源数据
     *
     * @param salt 附加在签名后面的盐
     * @return 签名源文本的SHA-256摘要
     */
    private byte[] generateSignatureData(Element applicationElement, String salt) {

        // For id A, name B, version 1.0, system false, freeDay 30, one property k=v and salt S,
        // the text is "A&B&1.0&false&30&k=v&SALTS", and its UTF-8 bytes are hashed.
        try {
            StringBuilder signatureTextBuilder = new StringBuilder();
            signatureTextBuilder.append(applicationElement.elementTextTrim(PROPERTY_KEY_ID)).append("&")
                    .append(applicationElement.elementTextTrim(PROPERTY_KEY_NAME)).append("&")
                    .append(applicationElement.elementTextTrim(PROPERTY_KEY_VERSION)).append("&")
                    .append(applicationElement.elementTextTrim(PROPERTY_KEY_SYSTEM)).append("&")
                    .append(applicationElement.elementTextTrim(PROPERTY_KEY_FREE_DAY));

            // This needs an extendProperties element; signature always writes one, even when it is
            // empty.
            List<Element> propertyElements = applicationElement.element("extendProperties").elements("property");

            for (Element propertyElement : propertyElements) {
                signatureTextBuilder.append("&").append(String.format("%s=%s",
                        propertyElement.attributeValue("name"), propertyElement.getTextTrim()));
            }

            signatureTextBuilder.append("&SALT").append(salt);
            // The result is the raw 32-byte SHA-256 digest, and these bytes, not hex text, are
            // what the subclass signs or checks.
            byte[] signatureData = DigestUtils.sha256(signatureTextBuilder.toString().getBytes("UTF-8"));
            return signatureData;
        } catch (UnsupportedEncodingException e) {
            throw new ERPException("构造应用签名数据失败", e);
        }
    }

    /**
     * 生成签名
     *
     * @param data       待签名的数据
     * @param privateKey 密钥
     * @return 数字签名
     */
    protected abstract String generateSignature(byte[] data, String privateKey);

    /**
     * 验证签名
     *
     * @param data      数据
     * @param signature 签名
     * @return 验证结果，true 验证成功，反之失败
     */
    protected abstract boolean verifySignature(byte[] data, String signature);
}
