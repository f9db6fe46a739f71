package casa.dodwan.crypto;

import casa.dodwan.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * It converts keys to and from packets, as Base64 strings or files.
 */
public class KeyExtractor {
	private PGPPacketService pgpPacket;
	/**
	 * The environment comes from CryptoEnvironment.getInstance() when the extractor is built, not
	 * from the one set on CryptoService.
	 */
	private CryptoEnvironment env = CryptoEnvironment.getInstance();
	
	/**
	 * It creates an extractor using the specified packet service.
	 * @param pgpPacket pgpPacket object
	 */
	public KeyExtractor(PGPPacketService pgpPacket) {
		this.pgpPacket = pgpPacket;
	}

	/**
	 * It converts a key to a Base64 string of its packet.
	 * @param publicKey Public key to convert
	 * @return Base64 string of the key packet
	 * @throws IOException
	 */
	public String keyToString(PublicKey publicKey) throws IOException {
		// The alias slot is null, so only the key travels in the string. saveKey is the form that
		// also carries the alias.
		return Base64.encodeToString(pgpPacket.makePKPacket(null, publicKey.getEncoded()), 0);
	}

	/**
	 * It converts a key to a Base64 string of its packet.
	 * @param sk Secret key to convert
	 * @return Base64 string of the key packet
	 * @throws IOException
	 */
	public String keyToString(SecretKey sk) throws IOException {
		return Base64.encodeToString(pgpPacket.makeSKPacket(null, sk.getEncoded()), 0);
	}
	
	/**
	 * It saves a public key in a binary format in a file.
	 * @param alias An alias of the key to save
	 * @param publicKey Public key to convert
	 * @param oFile Output file for saving the public key
	 * @throws IOException
	 */
	public void saveKey(String alias, PublicKey publicKey, File oFile) throws IOException {
		// The alias is stored as UTF-8 inside the packet, so loadAlias can read it back from the
		// same file.
		save(pgpPacket.makePKPacket(alias.getBytes("UTF-8"), publicKey.getEncoded()), oFile);
	}

	/**
	 * It saves a secret key in a binary format in a file.
	 * @param alias An alias of the key to save
	 * @param sk Secret key to convert
	 * @param oFile Output file for saving the secret key
	 * @throws IOException
	 */
	public void saveKey(String alias, SecretKey sk, File oFile) throws IOException {
		save(pgpPacket.makeSKPacket(alias.getBytes("UTF-8"), sk.getEncoded()), oFile);
	}

	/**
	 * It writes binary data to an output file.
	 * @param binaryData Binary data
	 * @param file Output file for saving the data
	 * @throws IOException
	 */
	private void save(byte[] binaryData, File file) throws IOException {
		FileOutputStream fout = new FileOutputStream(file);
		try {
			fout.write(binaryData);
		} finally {
			// The stream is closed even when the write fails.
			fout.close();
		}
	}

	/**
	 * It parses a secret key from a Base64 string of its packet.
	 * @param sk Base64 string of the secret key packet
	 * @return parsed secret key
	 */
	public SecretKey parseSecretKey(String sk) {
		return parseSecretKey(Base64.decode(sk, 0));
	}
	
	/**
	 * It parses a public key from a Base64 string of its packet.
	 * @param publicKey Base64 string of the public key packet
	 * @return parsed public key
	 * @throws GeneralSecurityException
	 */
	public PublicKey parsePublicKey(String publicKey) throws GeneralSecurityException {
		return parsePublicKey(Base64.decode(publicKey, 0));
	}

	/**
	 * It loads a public key from a file
	 * @param iFile input file for loading a public key
	 * @return loaded public key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public PublicKey loadPublicKey(File iFile) throws IOException, GeneralSecurityException {
		return parsePublicKey(load(iFile));
	}

	/**
	 * It loads a secret key from a file
	 * @param iFile input file for loading a secret key
	 * @return loaded secret key
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public SecretKey loadSecretKey(File iFile) throws IOException, ClassNotFoundException {
		return parseSecretKey(load(iFile));
	}

	/**
	 * It loads the alias of a key from a file and returns the loaded alias.
	 * @param iFile input file for loading a key
	 * @return Alias of the key
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public String loadAlias(File iFile) throws IOException, ClassNotFoundException {
		byte[] packet = load(iFile);
		PGPPacket pgp = pgpPacket.parsePacket(packet);
		return new String(pgp.getAlias(), "UTF-8");
	}

	/**
	 * It parses a secret key in a binary format.  
	 * @param sk Secret key data to parse
	 * @return parsed secret key
	 */
	private SecretKey parseSecretKey(byte[] sk) {
		PGPPacket pgp = pgpPacket.parsePacket(sk);
		byte[] key = pgp.getSK();
		// The packet holds no algorithm name. The key is labelled with the current default secret
		// algorithm, so a key made with another algorithm comes back under the default name.
		return new SecretKeySpec(key, env.getDefaultSecretAlgorithm());
	}

	/**
	 * It parses a public key in a binary format.  
	 * @param publicKey Public key data to parse
	 * @return parsed public key
	 * @throws GeneralSecurityException
	 */
	private PublicKey parsePublicKey(byte[] publicKey) throws GeneralSecurityException {
		PGPPacket pgp = pgpPacket.parsePacket(publicKey);
		byte[] key = pgp.getPK();
		// The bytes are those PublicKey.getEncoded gave in keyToString or saveKey. They are
		// decoded as X.509 with the current default public algorithm, so a key of another
		// algorithm fails here.
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
		KeyFactory keyFactory = KeyFactory.getInstance(env.getDefaultPublicAlgorithm());
		return keyFactory.generatePublic(keySpec);
	}

	/**
	 * It reads a binary data of a key data in a file. 
	 * @param iFile input file for loading a key
	 * @return binary data of a key data
	 * @throws IOException
	 */
	private byte[] load(File iFile) throws IOException {
		FileInputStream fin = new FileInputStream(iFile);
		byte[] binaryData = new byte[fin.available()];
		fin.read(binaryData);
		fin.close();
		return binaryData;
	}
}
