package casa.dodwan.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V1CertificateGenerator;

/**
 * This class allows to generate a X509Certificate
 * 
 */
public class CertGenerator
{

	/**
	 * One generator is shared by all instances and calls. Every field is set again below before
	 * each certificate is generated.
	 */
	private static X509V1CertificateGenerator v1CertGen = new X509V1CertificateGenerator();

	/**
	 * Generates a X509V1Certificate
	 * 
	 * @param pair the pair
	 * @param keySize the size of the key
	 * @param sigAlgorithm the signature algorithm
	 * @param dn the distinguished name
	 * @return the generated X509V1 certificate
	 * @throws IOException if an error occured
	 * @throws GeneralSecurityException if an error occured
	 */
	public X509Certificate generateCertificate(KeyPair pair, int keySize,
		String sigAlgorithm, String dn) throws IOException, GeneralSecurityException
	{
		PublicKey publicKey = pair.getPublic();
		PrivateKey privateKey = pair.getPrivate();

		// Every certificate gets the same serial number, 10.
		v1CertGen.setSerialNumber(BigInteger.valueOf(10));
		v1CertGen.setIssuerDN(new X509Principal(dn));
		long now = System.currentTimeMillis();
		// 1000L * 60 * 60 * 24 * 30 = 2,592,000,000 ms, or 30 days. The long literal keeps this
		// product from overflowing int. The certificate is valid from 30 days before now to 30
		// days after.
		v1CertGen.setNotBefore(new Date(now - 1000L * 60 * 60 * 24 * 30));
		v1CertGen.setNotAfter(new Date(now + 1000L * 60 * 60 * 24 * 30));
		// Issuer and subject are the same dn, and the certificate is signed with the pair's own
		// private key.
		v1CertGen.setSubjectDN(new X509Principal(dn));
		v1CertGen.setPublicKey(publicKey);
		v1CertGen.setSignatureAlgorithm(sigAlgorithm);

		X509Certificate cert = v1CertGen.generateX509Certificate(privateKey);

		// Throws GeneralSecurityException if the new certificate is not valid now or its signature
		// does not check against the pair's public key.
		cert.checkValidity(new Date());
		cert.verify(publicKey);

		return cert;
	}
}
