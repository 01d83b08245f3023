package com.elrazo.http.connector.parity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Enumeration;

public class CAUtil
{
	private static PrivateKey privateKey;
	private static Certificate certificate;

	/** loads the private key of a PKCS#12 file for sign, and its certificate for verify */
	public static void loadPrivPFX(String keyFile, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyFile)) {
			store.load(in, password.toCharArray());
		}
		Enumeration<String> aliases = store.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (store.isKeyEntry(alias)) {
				privateKey = (PrivateKey) store.getKey(alias, password.toCharArray());
				certificate = store.getCertificate(alias);
				return;
			}
		}
		throw new Exception("no private key in " + keyFile);
	}

	/** the Base64 text of the SHA1withRSA signature of data */
	public static byte[] sign(byte[] data) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(privateKey);
		signer.update(data);
		return Base64.getEncoder().encode(signer.sign());
	}

	/** whether signature, a Base64 text as sign returns, is the SHA1withRSA signature of data by the loaded certificate's key */
	public static boolean verify(byte[] data, String signature) throws Exception {
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(certificate);
		verifier.update(data);
		return verifier.verify(Base64.getDecoder().decode(signature));
	}
}
