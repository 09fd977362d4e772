/*
 * Checks CertUtil against a real JKS store made once per class with the JDK's keytool: certificate
 * lookup by alias, rejection of a wrong store password, the private key read by path and by
 * stream, and an exported certificate file, read by path and by stream, that must equal the stored
 * one.
 */
package com.evberia.usercenter.sso.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertUtilTest {

	@TempDir
	static Path folder;
	static String keyStore;
	static String certFile;

	/** 用JDK的keytool生成JKS密钥库并导出X.509证书 */
	@BeforeAll
	static void makeKeyStore() throws Exception {
		keyStore = folder.resolve("uac.jks").toString();
		certFile = folder.resolve("uac.cer").toString();
		// The store and key passwords differ, so a test passes only if each password reaches its
		// own step.
		keytool("-genkeypair", "-alias", "uac", "-keyalg", "RSA", "-dname", "CN=uac", "-storetype", "JKS",
				"-keystore", keyStore, "-storepass", "storepass", "-keypass", "keypass");
		// -rfc exports Base64 PEM text rather than DER bytes.
		keytool("-exportcert", "-rfc", "-alias", "uac", "-keystore", keyStore, "-storepass", "storepass",
				"-file", certFile);
	}

	static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).start().waitFor());
	}

	@Test
	void keyStoreCertByAlias() throws Exception {
		Certificate cert = CertUtil.getCert(keyStore, "storepass", "uac");
		assertEquals("CN=uac", ((X509Certificate) cert).getSubjectX500Principal().getName());
		// KeyStore.load reports a wrong store password as IOException, which getCert is expected
		// to pass on.
		assertThrows(IOException.class, () -> CertUtil.getCert(keyStore, "wrongpass", "uac"));
	}

	@Test
	void privateKeyByPathAndStream() throws Exception {
		PrivateKey byPath = CertUtil.getPrivateKey(keyStore, "storepass", "uac", "keypass");
		PrivateKey byStream = CertUtil.getPrivateKey(new FileInputStream(keyStore), "storepass", "uac", "keypass");
		assertEquals("RSA", byPath.getAlgorithm());
		assertArrayEquals(byPath.getEncoded(), byStream.getEncoded());
	}

	@Test
	void certFileByPathAndStream() throws Exception {
		Certificate inStore = CertUtil.getCert(keyStore, "storepass", "uac");
		// Certificate.equals compares encoded forms, so the file copy must hold the same bytes.
		assertEquals(inStore, CertUtil.getCert(certFile));
		assertEquals(inStore, CertUtil.getCertForFileInputStream(new FileInputStream(certFile)));
	}
}
