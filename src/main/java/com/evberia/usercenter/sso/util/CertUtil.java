package com.evberia.usercenter.sso.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class CertUtil {
	
	/**
	 * 获取keyStore文件中的证书
	 * @param keyStoreFile keystore文件路径
	 * @param storePass keyStore获取密码
	 * @param alias 名称
	 * @return Certificate
	 * @throws Exception
	 */
	public static Certificate getCert(String keyStoreFile, String storePass, String alias) throws Exception {
		FileInputStream fs = new FileInputStream(keyStoreFile);
		try {
			// Only the JKS keystore type is read, so a PKCS12 file fails to load here.
			KeyStore keystore = KeyStore.getInstance("JKS");
			char[] storePassChar = storePass.toCharArray();
			keystore.load(fs, storePassChar);
			// Returns null when the alias is absent.
			return keystore.getCertificate(alias);
		} finally {
			// Runs even when load fails, so the file handle is always released.
			fs.close();
		}
	}
	
	/**
	 * 获取keyStore文件中的私钥
	 * @param keyStoreFile keystore文件路径
	 * @param storePass keyStore获取密码
	 * @param alias 名称
	 * @param keyPass 私钥获取密码
	 * @return PrivateKey
	 * @throws Exception
	 */
	public static PrivateKey getPrivateKey(String keyStoreFile, String storePass, String alias, String keyPass)
			throws Exception {
		FileInputStream fs = new FileInputStream(keyStoreFile);
		try {
			KeyStore keystore = KeyStore.getInstance("JKS");
			char[] storePassChar = storePass.toCharArray();
			keystore.load(fs, storePassChar);
			char[] keyPassChar = keyPass.toCharArray();
			// getKey returns null for an unknown alias; an alias holding a non-private key makes
			// this cast throw ClassCastException.
			return (PrivateKey) keystore.getKey(alias, keyPassChar);
		} finally {
			fs.close();
		}
	}
	
	/**
	 * 获取keyStore中的私钥
	 * @param stream keystore文件input流
	 * @param storePass keyStore获取密码
	 * @param alias 名称
	 * @param keyPass 私钥获取密码
	 * @return PrivateKey
	 * @throws Exception
	 */
	public static PrivateKey getPrivateKey(InputStream stream, String storePass, String alias, String keyPass)
			throws Exception{
		// The caller keeps ownership of the stream; it is read but not closed here.
		KeyStore keystore = KeyStore.getInstance("JKS");
		char[] storePassChar = storePass.toCharArray();
		keystore.load(stream, storePassChar);
		char[] keyPassChar = keyPass.toCharArray();
		return (PrivateKey) keystore.getKey(alias, keyPassChar);
	}
	
	/**
	 * 获取证书
	 * 
	 * @param certAddress
	 *            RSA公钥证书的路径
	 * @return 公钥证书Certificate
	 * @throws Exception
	 */
	public static Certificate getCert(String certAddress) throws Exception {
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		FileInputStream certStream = new FileInputStream(certAddress);
		Certificate certificate = certFactory.generateCertificate(certStream);
		certStream.close();
		return certificate;
	}
	
	/**
	 * 从文件流读取X.509证书，读取后关闭流
	 */
	public static Certificate getCertForFileInputStream(FileInputStream certStream) throws Exception {
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		Certificate certificate = certFactory.generateCertificate(certStream);
		// The caller's stream is closed after parsing, so it cannot be read again.
		certStream.close();
		return certificate;
	}

}
