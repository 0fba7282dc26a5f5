/*
 * Holds one named site's public and private keys, loaded from a key file by initialize through
 * SecurityTool. The constructor only records the name, so both key getters return null until
 * initialize is called. The public key is read on every initialize call, while the private key is
 * read only when a password is given.
 */
package com.icbc.ssic.base;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * <p>描述: 站点服务，保存站点名称及其公钥、私钥</p>
 */

public class SSICService {
    private PublicKey publicKey = null;
    private String serviceName = null;
    private String serviceURL = null;
    private PrivateKey privateKey = null;

    public SSICService(String serviceName) {
        this.serviceName = serviceName;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getName() {
        return serviceName;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    private String getURL() {
        return serviceURL;
    }

    public boolean initialize(String path) throws PKIException {
        // Passes a null password, so only the public key is read and privateKey keeps whatever
        // value it already had.
        return initialize(null,path);
    }

    /**
     * 读取站点服务器的公钥、私钥
     * @param privKeyPasswd 私钥密码，为null时只读取公钥
     * @param path 密钥文件路径
     * @return boolean 读取成功返回true
     * @throws PKIException
     */
    public boolean initialize(String privKeyPasswd,String path) throws PKIException {
        // The name is checked before any file access, so a null or empty name throws PKIException
        // without reading any key.
        if (serviceName == null || serviceName.equals(""))  {// 如果服务器名为空，则抛出异常
            System.out.println("->SSICService:initialize(privKeyPasswd,path)-->\u7ad9\u70b9\u4e3anull");
            throw new PKIException("serviceName is null.");
        }

        setPublicKey(SecurityTool.readPublicKey(serviceName,path));// 读取公钥信息
        // A null password skips the private key read. The method returns true whenever no
        // exception escapes, and it has no path that returns false.
        if (privKeyPasswd != null)
            setPrivateKey(SecurityTool.readPrivateKey(serviceName,privKeyPasswd,path));// 读取私钥信息
        return true;
    }

    private void setPublicKey(PublicKey key) {
    	this.publicKey = key;
    }

    private void setPrivateKey(PrivateKey key) {
    	this.privateKey = key;
    }
}
