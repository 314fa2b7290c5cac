/*
 * Supplies the DSA signing and checking steps that ApplicationSignatureImpl calls. Signing uses
 * the private key passed in on each call, while checking always uses the public key fixed when the
 * object is built.
 */
package com.calvito.tools.core;

import com.calvito.tools.util.DSAUtils;

import dravedor.erp.framework.exception.ERPException;

/**
 * 应用程序签名实现类，DSA签名算法
 *
 */
public class ApplicationSignatureDSAImpl extends ApplicationSignatureImpl {
    /**
     * This is the key every verifySignature call checks against; it is set once by a constructor
     * and never changed.
     */
    private String publicKey;

    /**
     * With the built-in key, only packages signed with its matching DSA private key pass verify.
     */
    public ApplicationSignatureDSAImpl() {
        this("MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAJhsoK0yTAeYiCr08WyyL8COCbOIiWyVF3w13QZV+pX1i1IsrZdqdGmGT1tMiwZX8NxWpc2iYmfKoRwpc/ezjXv0tATT7aLy7NUGBaDQ1GGxwZHvKagfC7JDf8rQpvNaKodugo0xmqRgJESezPHSLodkxSSK+ZMqW316wC3JyKtW");
    }

    public ApplicationSignatureDSAImpl(String publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    protected String generateSignature(byte[] data, String privateKey) {
        try {
            return DSAUtils.sign(data, privateKey);
        } catch (Exception e) {
            throw new ERPException("生成应用签名异常", e);
        }
    }

    @Override
    protected boolean verifySignature(byte[] data, String signature) {
        try {
            return DSAUtils.verify(data, publicKey, signature);
        } catch (Exception e) {
            // Any exception raised while checking, such as a malformed key or signature, becomes
            // false, so verify reports the package as unverified instead of throwing.
            return false;
        }
    }
}
