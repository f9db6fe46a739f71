package casa.dodwan.crypto;

import casa.dodwan.util.Base64;
import casa.dodwan.util.Console;
import casa.dodwan.util.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * It provides an interface for encrypting and decrypting data, making a signature, and checking the signature of these data.
 * If the signature is added to the encrypted data, it assumes that the signature will be added to the encrypted data using the private keys of the message senders, 
 * then senders and recipients can be distinguished safely.
 */
public class CryptoService extends Service implements Serializable {
	private static CryptoService instance;
	private static CryptoEnvironment env;
	
	private PGPPacketService pgpPacket;
	private KeyStore keyStore;
	private KeyExtractor keyExtractor;
	private KeyGenerator keyGenerator;
	private static CertGenerator certGenerator;
	private Cipher cipher;

	private Object lock_ = new Object();
	
	private static final long serialVersionUID = 1L;

	/**
	 * It returns the single shared instance of this class, creating it on first use.
	 * @return The shared instance
	 */
	public static CryptoService getInstance() {
		// The key store is built from env on this first call, so setEnvironment must come before
		// it to affect the key store.
		if(instance == null) {
			instance = new CryptoService();
		}
		return instance;
	}
	
	/**
	 * It makes shared instances of environment variables being used among objects
	 * @param env
	 */
	public static void setEnvironment(CryptoEnvironment env) {
		// The constructor hands the current value to the key store, so a later call does not reach
		// the key store. Default algorithms, key sizes and getPath read this field each time.
		CryptoService.env = env;
	}
	
	private CryptoService() {
		// An environment given to setEnvironment before the first getInstance is kept; otherwise
		// the default one is used.
		if(env == null) {
			env = CryptoEnvironment.getInstance();
		}
		// The BC provider is added only if none with that name is registered, so creating the
		// service again does not add it twice.
		if (java.security.Security.getProvider("BC") == null) java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		certGenerator = new CertGenerator();
		keyStore = new KeyStore(env, certGenerator);
		pgpPacket = new PGPPacketService();
		keyExtractor = new KeyExtractor(pgpPacket);
		keyGenerator = new KeyGenerator();
		cipher = new Cipher();
	}

	/**
	 * It returns the available algorithms.
	 * @return A list of the available algorithms
	 */
	public List<String> algorithms() {
		return keyGenerator.algorithms();
	}
	
	/**
	 * It returns the path of the environment being shared among objects.
	 * @return The path of the shared environment
	 */
	public File getPath() {
		return env.getPath();
	}
	
	/**
	 * It blocks the current thread until {@link #doNotify()} is called.
	 */
	public void doWait() {
		synchronized(lock_) {
			try {
				// The wait ends when doNotify is called. An interrupt also ends it, after a
				// message is printed.
				lock_.wait();
			} catch (InterruptedException e) {
				System.err.println("doWait() failed");
			}
		}
	}

	/**
	 * It sends a signal to a waiting thread to wake up 
	 */
	public void doNotify() {
		synchronized(lock_) {
			// Only one waiting thread is woken. With no thread waiting, the signal is lost.
			lock_.notify();
		}
	}

	/**
	 * It encodes a binary data to a text string.
	 * @param binaryData binary data
	 * @return Encoded data
	 */
	public String encode(byte[] binaryData) {
		return Base64.encodeToString(binaryData, 0);
	}

	/**
	 * It decodes an encoded string to a binary data.
	 * @param encodedData Encoded data
	 * @return Binary data
	 */
	public byte[] decode(String encodedData) {
		return Base64.decode(encodedData, 0);
	}
	
	/**
	 * It encrypts and signs the specified message with the specified key's name.
	 * 
	 * @param sender an alias of the key to be used to be signed on the message and encrypt it (the private key, the pair of the public key, is used)
	 * @param recipients aliases of the keys to be encrypted, key type is allowed by any key, public key or private key, and signature is achieved with a pair of keys
	 * @param message A message to encrypt and sign
	 * @return Encrypted and signed data
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public byte[] makePacket(String sender, String[] recipients, String message) throws GeneralSecurityException, IOException {
		// The message is encoded as UTF-8, so a reader must decode the plaintext as UTF-8.
		return makePacket(sender, recipients, message.getBytes("UTF-8"));
	}

	/**
	 * It encrypts and signs the specified data with the specified key's name.
	 * 
	 * @param sender an alias of the key to be used to be signed on the message and encrypt it (the private key, the pair of the public key, is used)
	 * @param recipients aliases of the keys to be encrypted, key type is allowed by any key, public key or private key, and signature is achieved with a pair of keys
	 * @param binaryData Binary data to encrypt and sign
	 * @return Encrypted and signed the data
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public byte[] makePacket(String sender, String[] recipients, byte[] binaryData) throws GeneralSecurityException, IOException {
		byte[] sign = null, encSK[] = null;
		if(recipients != null) {
			// A fresh session key is made for each packet and is never stored, since the alias is
			// null.
			SecretKey sk = makeSecretKey(null);
			// encSK[i] belongs to recipients[i], and the reader finds its slot by position (see
			// getKeyIdx). The recipient list given on decryption must therefore keep the same
			// order and length as here. The session key is wrapped before the data is encrypted,
			// so a recipient whose key cannot be found stops the call before any data is
			// encrypted.
			encSK = encryptSK(sk, recipients);
			binaryData = symencrypt(sk, binaryData);
		}
		
		if(sender != null) {
			try {
				// The signature covers the ciphertext when recipients are given, because
				// binaryData was replaced above. A checker must therefore hash the encrypted
				// section, as checkMessage does with encrypted true and as getMessageAndCheck does
				// with the stored message before decrypting. The signed value is Arrays.hashCode
				// of the bytes themselves, which only the byte-array check methods compute.
				sign = getSignature(sender, binaryData);
			} catch(Exception e) {
			}
		}
		return pgpPacket.makeDataPacket(sign, encSK, binaryData);
	}

	/**
	 * It encrypts and signs the specified data with the specified key's name.
	 * 
	 * @param sender an alias of the key to be used to be signed on the message and encrypt it (the private key, the pair of the public key, is used)
	 * @param recipients aliases of the keys to be encrypted, key type is allowed by any key, public key or private key, and signature is achieved with a pair of keys
	 * @param fInput input stream of the data to encrypt and sign
	 * @param fOutput outputstream for writing encrypted and signed data
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public void makePacket(String sender, String[] recipients, InputStream fInput, OutputStream fOutput) throws GeneralSecurityException, IOException {
		byte[] sign = null, encSK[] = null;
		// The directory comes from CryptoEnvironment.getInstance() rather than the env field. The
		// file name is the current time in milliseconds.
		File tmpFile = new File( CryptoEnvironment.getInstance().getPath(), Long.toString( System.currentTimeMillis() ));

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			// Stays non-null (though closed) once the data has been written to the temporary file
			OutputStream fOutDst = null;
			InputStream fInDst = null;

			if(recipients != null) {
				SecretKey sk = makeSecretKey(null);
				encSK = encryptSK(sk, recipients);
				fOutDst = new FileOutputStream(tmpFile);
				// The digest is taken on the way out, so it covers the encrypted bytes exactly as
				// they will be stored in the packet.
				symencrypt(sk, fInput, new DigestOutputStream(fOutDst, md));
				fOutDst.close();
			}
			
			// the data header needs the full length, which only the copy in the temporary file tells
			if(fOutDst == null) {
				fOutDst = new FileOutputStream(tmpFile);
				copy(fInput, new DigestOutputStream(fOutDst, md));
				fOutDst.close();
			}
			
			if(sender != null) {
				// The signed value is Arrays.hashCode of the MD5 digest of the bytes written to
				// the temporary file. Those bytes are the ciphertext when recipients were given
				// and the plaintext otherwise. Only the stream overloads of checkMessage and
				// getMessageAndCheck rebuild this digest, so a packet made here does not check
				// with the byte-array methods.
				sign = getSignature(sender, md.digest());
			}
			
			fInDst = new FileInputStream(tmpFile);
			
			// The packet body is read from the stored copy in the temporary file, because fInput
			// has already been read to its end.
			pgpPacket.makeDataPacket(sign, encSK, fInDst, fOutput);
		} finally {
			// The temporary file is removed whether the packet was written or an exception ended
			// the call.
			tmpFile.delete();
		}
	}

	/**
	 * It encrypts a secret key.
	 * @param sk Secret key to be encoded
	 * @param recipients Keys' names for encrypting the secret key
	 * @return encrypted secret keys
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	private byte[][] encryptSK(SecretKey sk, String[] recipients) throws GeneralSecurityException, IOException {
		byte[][] encSK = new byte[recipients.length][];
		for(int i = 0; i < recipients.length; i++) {
			// Only a stored secret key is used symmetrically. A public key or a key pair wraps the
			// session key with its public half, which matches the branch taken by decryptSK on the
			// reading side.
			if(getType(recipients[i]) == KeyType.SECRET_KEY) {
				encSK[i] = symencryptSK(recipients[i], sk);
			} else {
				encSK[i] = asymencryptSK(recipients[i], sk);
			}
		}
		return encSK;
	}
	
	/**
	 * It checks if the signature and the data are verifiedby the specified key.
	 * 
	 * @param data data to be checked
	 * @param key An alias of the key to be used to check
	 * @param encrypted True - The data must be encrypted. False - The data might be encrypted or not.
	 * @return True - signature is ok, False - signature is not ok
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public boolean checkMessage(byte[] data, String key, boolean encrypted) throws IOException, GeneralSecurityException {
		PGPPacket pgp = pgpPacket.parsePacket(data);
		// The encrypted flag must match how the packet was made, since an encrypted packet's
		// signature covers its ciphertext.
		byte[] message = encrypted ? pgp.getEncMessage() : pgp.getMessage();
		if(key != null) {
			byte[] sign = pgp.getSignature();
			if(sign != null) {
				try {
					return checkSignature(key, sign, message);
				} catch(GeneralSecurityException e) {
				}
			}
		}
		// False covers a null key, a packet without a signature, and a check that threw a
		// GeneralSecurityException.
		return false;
	}

	/**
	 * It checks if the signature and the data are verifiedby the specified key.
	 * 
	 * @param fInput InputStream of the data
	 * @param key An alias of the key to be used to check
	 * @param encrypted True - The data must be encrypted. False - The data might be encrypted or not.
	 * @return True - signature is ok, False - signature is not ok
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public boolean checkMessage(InputStream fInput, String key, boolean encrypted) throws IOException, GeneralSecurityException {
		PGPPacket pgp = pgpPacket.parsePacket(fInput);
		MessageDigest md = MessageDigest.getInstance("MD5");

		InputStream fIn;
		if(encrypted) {
			fIn = pgp.getEncMessageInputStream();
		} else {
			fIn = pgp.getMessageInputStream();
		}
		if(fIn != null) {
			// Reading through the DigestInputStream with a null output only feeds the digest; the
			// data itself is discarded.
			copy(new DigestInputStream(fIn, md), null);
		}
		if(key != null) {
			byte[] sign = pgp.getSignature();
			if(sign != null) {
				try {
					return checkSignature(key, sign, md.digest());
				} catch(GeneralSecurityException e) {
				}
			}
		}
		return false;
	}

	/**
	 * It decrypts and checks the data.  It captutres the signature of the encrypted data by using the sender's public key that is included in keys. 
	 * 
	 * @param packet Encrypted data
	 * @param sender The sender's key to check the data
	 * @param recipients The recipient's keys to use for decrypting the data
	 * @param fOutput outputstream for writing decrypted data
	 * @return True - signature is ok, False - signature is not ok
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public boolean getMessageAndCheck(byte[] packet, String sender, String[] recipients, OutputStream fOutput) throws IOException, GeneralSecurityException {
		PGPPacket pgp = pgpPacket.parsePacket(packet);
		// recipients decides which section is read: the encrypted message when any are given, the
		// plain one otherwise.
		byte[] message = recipients != null ? pgp.getEncMessage() : pgp.getMessage();

		byte[] plainMessage = message;
		if(recipients != null) {
			int idx = getKeyIdx(recipients);
			byte [] encSK = pgp.getEncSK(idx);
			if(encSK == null) {
				throw new KeyException("Key \"" + recipients[idx] + "\" not found.");
			}
			plainMessage = symdecrypt(decryptSK(recipients[idx], encSK), message);
		}
		// The plaintext is written and fOutput closed before the signature is looked at, and a
		// false result does not undo the output. The signature is checked over message, which is
		// still the ciphertext when recipients were given.
		fOutput.write(plainMessage);
		fOutput.close();
	
		if(sender != null) {
			byte[] sign = pgp.getSignature();
			if(sign != null) {
				try {
					return checkSignature(sender, sign, message);
				} catch(GeneralSecurityException e) {
				}
			}
		}
		return false;
	}

	/**
	 * It decrypts and checks the data.  It captutres the signature of the encrypted data by using the sender's public key that is included in keys.
	 *
	 * @param fInput InputStream of the encrypted data
	 * @param fOutput outputstream for writing decrypted data
	 * @param sender The sender's key to check the data
	 * @param recipients The recipient's keys to use for decrypting the data
	 * @return True - signature is ok, False - signature is not ok
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public boolean getMessageAndCheck(InputStream fInput, OutputStream fOutput, String sender, String[] recipients) throws IOException, GeneralSecurityException {
		File tmpFile = new File( CryptoEnvironment.getInstance().getPath(), Long.toString( System.currentTimeMillis() ));
		PGPPacket pgp = pgpPacket.parsePacket(fInput);
		MessageDigest md = MessageDigest.getInstance("MD5");

		try {
			if(recipients == null) {
				// Without recipients the plaintext is digested while it is written out, so the
				// digest matches what makePacket signed for an unencrypted packet. fOutput is
				// closed here.
				pgp.getMessage(new DigestOutputStream(fOutput, md));
				fOutput.close();
			} else {
				int idx = getKeyIdx(recipients);
				byte [] encSK = pgp.getEncSK(idx);
				if(encSK == null) {
					throw new KeyException("Key \"" + recipients[idx] + "\" not found.");
				}
				OutputStream fOut = new FileOutputStream(tmpFile);
				// The ciphertext is digested as it is copied into the temporary file, before
				// decryption, because the signature was made over the encrypted bytes.
				pgp.getEncMessage(new DigestOutputStream(fOut, md));
				fOut.close();

				InputStream fIn = new FileInputStream(tmpFile);
				// The digest is already complete at this point; decryption reads the ciphertext
				// back from the temporary file.
				symdecrypt(decryptSK(recipients[idx], encSK), fIn, fOutput);
			}
		
			// The signature is checked only after the output has been written, so the caller
			// receives the data even when the result is false.
			if(sender != null) {
				byte[] sign = pgp.getSignature();
				if(sign != null) {
					try {
						return checkSignature(sender, sign, md.digest());
					} catch(GeneralSecurityException e) {
					}
				}
			}
		} finally {
			tmpFile.delete();
		}
		return false;
	}

	/**
	 * It finds the correct index number of recipients for decryption.
	 * @param recipients Keys' the names of recipients.  
	 * @return Index number of recipients
	 * @throws GeneralSecurityException
	 */
	private int getKeyIdx(String[] recipients) throws GeneralSecurityException {
		KeyType type = KeyType.UNKNOWN;
		int id = -1;
		// The loop stops at the first alias that holds material able to unwrap a session key,
		// which is a secret key or a key pair. Public-only aliases are skipped. The index returned
		// is also the slot in the packet's wrapped-key list: recipients {"pubA", "pairB"} gives 1
		// and reads the key wrapped for the second recipient listed when the packet was made.
		for(int i = 0; i < recipients.length && id < 0; i++) {
			type = getType(recipients[i]);
			if(type == KeyType.SECRET_KEY || type == KeyType.KEY_PAIR) {
				id = i;
			}
		}
		if(id < 0) {
			throw new KeyException("Key not found.");
		}
		return id;
	}

	/**
	 * It generates a secret key with an alias name by the specified key size. 
	 * @param alias to make a secret key
	 * @param keySize size of the secret key
	 * @param algorithms algorithms of the secret key
	 * @return generated secret key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public SecretKey makeSecretKey(String alias, int keySize, String algorithms) throws IOException, GeneralSecurityException {
		return makeSecretKey(alias, keySize, algorithms, 0);
	}
	
	/**
	 * It generates a secret key with an alias name by the specified key size from a random seed. 
	 * @param alias to make a secret key
	 * @param keySize size of the secret key
	 * @param algorithms algorithms of the secret key
	 * @param seed random seed, 0 for a secure random one
	 * @return generated secret key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public SecretKey makeSecretKey(String alias, int keySize, String algorithms, long seed) throws IOException, GeneralSecurityException {
		// A seed of 0 asks for a secure random key. A null alias returns the key without storing
		// it, which is how the packet methods get one-off session keys.
		SecretKey sk = keyGenerator.makeSecretKey(keySize, algorithms, seed);
		if(alias != null) {
			keyStore.setSecretKey(alias, sk);
		}
		return sk;
	}
	
	/**
	 * A generator of a secret key with an alias name for the default secret key algorithm. 
	 * @param alias to make a secret key
	 * @return generated secret key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public SecretKey makeSecretKey(String alias) throws IOException, GeneralSecurityException {
		return makeSecretKey(alias, 0);
	}

	/**
	 * A generator of a secret key with an alias name from a random seed for the default secret key algorithm. 
	 * @param alias to make a secret key
	 * @param seed random seed, 0 for a secure random one
	 * @return generated secret key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public SecretKey makeSecretKey(String alias, long seed) throws IOException, GeneralSecurityException {
		String secretKeyAlgorithm = env.getDefaultSecretAlgorithm();
		return makeSecretKey(alias, env.getDefaultKeySize(secretKeyAlgorithm), secretKeyAlgorithm, seed);
	}
	
	/**
	 * It generates a key pair with an alias name by the specified key size for asymmetric algorithm. 
	 * @param alias to make a key pair
	 * @param keySize size of the key pair
	 * @param algorithms algorithms of the key pair
	 * @return generated key pair
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public KeyPair makeKeyPair(String alias, int keySize, String algorithms) throws IOException, GeneralSecurityException {
		KeyPair kp = keyGenerator.makeKeyPair(keySize, algorithms);
		if(alias != null) {
			keyStore.setKeyPair(alias, kp);
		}
		return kp;
	}

	/**
	 * It generates a key pair with an alias name for the default public key algorithm. 
	 * @param alias to make a key pair
	 * @return generated key pair
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public KeyPair makeKeyPair(String alias) throws IOException, GeneralSecurityException {
		String publicKeyAlgorithm = env.getDefaultPublicAlgorithm();
		return makeKeyPair(alias, env.getDefaultKeySize(publicKeyAlgorithm), publicKeyAlgorithm);
	}

	/**
	 * It returns a type of the specified key's name.  A key can be a secret key, a public key and a key pair.
	 * @param alias Key's name to find type
	 * @return The type of the specified key
	 * @throws GeneralSecurityException
	 */
	public KeyType getType(String alias) throws GeneralSecurityException {
		return keyStore.getType(alias);
	}
	
	/**
	 * It returns all key's names.
	 * @return All key' names 
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public List<String> aliases() throws IOException, GeneralSecurityException {
		return keyStore.aliases();
	}

	/**
	 * It removes the specified key from the keyStore.
	 * @param alias key of the removed data
	 * @return True - Removed, false - No Key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public boolean removeAlias(String alias) throws IOException, GeneralSecurityException {
		return keyStore.removeAlias(alias);
	}
	
	/**
	 * It determines if the key is contained.
	 * @param alias key of the data
	 * @return True - Contained, False - No Key
	 * @throws GeneralSecurityException
	 */
	public boolean containsKey(String alias) throws GeneralSecurityException {
		return keyStore.contains(alias);
	}
	
	/**
	 * It parses an encoded secret key and stores it under the specified alias.
	 * @param sAlias Key's name to save on parsed key
	 * @param sKey a encoded secret key
	 * @return Name of the saved key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public String parseSecretKey(String sAlias, String sKey) throws IOException, GeneralSecurityException {
		SecretKey secretKey = null;
		try {
			secretKey = keyExtractor.parseSecretKey(sKey);
		} catch(Exception e) {
		}
		// A parse failure leaves secretKey null, which the private overload reports as a
		// KeyException naming the alias.
		return parseSecretKey(sAlias, secretKey);
	}

	/**
	 * It parses an encoded secret key.
	 * This method doesn't store the key.
	 * @param sKey a encoded secret key
	 * @return parsed secret key, or null if it cannot be parsed
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public SecretKey parseSecretKey(String sKey) throws IOException, GeneralSecurityException {
		SecretKey secretKey = null;
		try {
			secretKey = keyExtractor.parseSecretKey(sKey);
		} catch(Exception e) {
		}
		return secretKey;
	}
	
	/**
	 * It parses an encoded public key and stores it under the specified alias.
	 * @param sAlias of the key to save on parsed key
	 * @param sKey a encoded public key
	 * @return an alias of the saved key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public String parsePublicKey(String sAlias, String sKey) throws IOException, GeneralSecurityException {
		PublicKey publicKey = null;
		try {
			publicKey = keyExtractor.parsePublicKey(sKey);
		} catch(Exception e) {
		}
		// A parse failure leaves publicKey null, which the private overload reports as a
		// KeyException naming the alias.
		return parsePublicKey(sAlias, publicKey);
	}

	/**
	 * It loads a secret key from a file and stores it under the alias read from the file.
	 * @param oFile file of the key
	 * @return an alias of the loaded key
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws GeneralSecurityException
	 */
	public String loadSecretKey(File oFile) throws IOException, ClassNotFoundException, GeneralSecurityException {
		SecretKey secretKey = null;
		String sAlias = null;
		try {
			// The file is read twice, once for the alias and once for the key. If either read
			// fails, the value left null makes the private overload throw.
			sAlias = keyExtractor.loadAlias(oFile);
			secretKey = keyExtractor.loadSecretKey(oFile);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return parseSecretKey(sAlias, secretKey);
	}

	/**
	 * It loads a public key from a file and stores it under the alias read from the file.
	 * @param oFile file of the key
	 * @return an alias of the loaded key
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws GeneralSecurityException
	 */
	public String loadPublicKey(File oFile) throws IOException, ClassNotFoundException, GeneralSecurityException {
		PublicKey publicKey = null;
		String sAlias = null;
		try {
			sAlias = keyExtractor.loadAlias(oFile);
			publicKey = keyExtractor.loadPublicKey(oFile);
		} catch(Exception e) {
		}
		return parsePublicKey(sAlias, publicKey);
	}
	
	/**
	 * It stores the specified secret key under the specified alias.
	 * @param sAlias of the key to save on parsed key
	 * @param sKey the secret key to store
	 * @return an alias of the saved key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	private String parseSecretKey(String sAlias, SecretKey sKey) throws IOException, GeneralSecurityException {
		// The alias is checked before the key, so a file whose alias could not be read reports
		// IOException even if the key is also missing.
		if(sAlias == null) {
			throw new IOException("Alias not found.");
		}
		
		if(sKey == null) {
			throw new KeyException("Key \"" + sAlias + "\" not found.");
		}
		keyStore.setSecretKey(sAlias, sKey);
		return sAlias;
	}

	/**
	 * It stores the specified public key under the specified alias.
	 * @param sAlias to save loaded key
	 * @param publicKey the public key to store
	 * @return An alias of the key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	private String parsePublicKey(String sAlias, PublicKey publicKey) throws IOException, GeneralSecurityException {
		if(sAlias == null) {
			throw new IOException("Alias not found.");
		}

		if(publicKey == null) {
			throw new KeyException("Key \"" + sAlias + "\" not found.");
		}
		keyStore.setPublicKey(sAlias, publicKey);
		return sAlias;
	}

	/**
	 * It returns the secret key as a Base64 string of its packet.
	 * @param sk Secret key to parse a string
	 * @return Parsed a string for the secret key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public String secretKeyToString(SecretKey sk) throws IOException, GeneralSecurityException {
		return keyExtractor.keyToString(sk);
	}
	
	/**
	 * It returns the specified secret key as a Base64 string of its packet.
	 * @param sAlias Key's name to parse a string
	 * @return The secret key as a string
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public String secretKeyToString(String sAlias) throws IOException, GeneralSecurityException {
		SecretKey sk = keyStore.getSecretKey(sAlias);
		return keyExtractor.keyToString(sk);
	}

	/**
	 * It returns the specified public key as a Base64 string of its packet.
	 * @param sAlias Key's name to parse a string
	 * @return The public key as a string
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public String publicKeyToString(String sAlias) throws IOException, GeneralSecurityException {
		PublicKey pk = keyStore.getPublicKey(sAlias);
System.out.println("pubk=" + pk +", keyExtractor=" + keyExtractor);
		return keyExtractor.keyToString(pk);
	}
	
	/**
	 * It saves a secret key in a file of a binary format.
	 * @param sAlias of the key
	 * @param oFile file of the key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void saveSecretKey(String sAlias, File oFile) throws IOException, GeneralSecurityException {
		SecretKey sk = keyStore.getSecretKey(sAlias);
		keyExtractor.saveKey(sAlias, sk, oFile);
	}

	/**
	 * It saves a public key in a file of a binary format.
	 * @param sAlias of the key
	 * @param oFile file of the key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void savePublicKey(String sAlias, File oFile) throws IOException, GeneralSecurityException {
		PublicKey pk = keyStore.getPublicKey(sAlias);
		keyExtractor.saveKey(sAlias, pk, oFile);
	}

	/**
	 * It makes a signature of a binary data using a private key that is found by the specified alias.
	 * @param sAlias of the key to make a signature
	 * @param fInput InputStream of the data to sign
	 * @return a signature
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public byte[] getSignature(String sAlias, InputStream fInput) throws GeneralSecurityException, IOException {
		PrivateKey sk = keyStore.getPrivateKey(sAlias);
		if(sk == null) {
			throw new KeyException("Key \"" + sAlias + "\" not found.");
		}
		// The value signed is Arrays.hashCode of the stream's MD5 digest, the same value the
		// stream check methods compare against.
		int hashCode = hashCode(fInput);
		return cipher.asymencryptInt(sk, hashCode);
	}

	/**
	 * It makes a signature of a binary data using a private key that is found by the specified alias.
	 * @param sAlias of the key to make a signature
	 * @param binaryData binary data to sign
	 * @return a signature
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public byte[] getSignature(String sAlias, byte[] binaryData) throws GeneralSecurityException, IOException {
		PrivateKey sk = keyStore.getPrivateKey(sAlias);
		if(sk == null) {
			throw new KeyException("Key \"" + sAlias + "\" not found.");
		}
		// The value signed is Arrays.hashCode of the data itself, so checking needs the same
		// bytes, for example through checkSignature(String, byte[], byte[]).
		int hashCode = hashCode(binaryData);
		return cipher.asymencryptInt(sk, hashCode);
	}
	
	/**
	 * It checks the signature of the binary data with the public key found by the specified alias.
	 * The signature is decrypted and compared with the hash code of the original data.
	 * 
	 * @param sAlias of the key to check the signature
	 * @param signature signature data to check
	 * @param binaryData original data 
	 * @return true - the signature is correct, false signature is not correct 
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public boolean checkSignature(String sAlias, byte[] signature, byte[] binaryData) throws GeneralSecurityException, IOException {
		int hashCode = hashCode(binaryData);
		return checkSignature(sAlias, signature, hashCode);
	}

	/**
	 * It checks the signature with the public key found by the specified alias.
	 * The signature is decrypted and compared with the given hash code.
	 * 
	 * @param sAlias of the key to check the signature
	 * @param signature signature data to check
	 * @param hashCode hash code of the original data
	 * @return true - the signature is correct, false signature is not correct 
	 * @throws GeneralSecurityException
	 */
	private boolean checkSignature(String sAlias, byte[] signature, int hashCode) throws GeneralSecurityException {
		boolean isChecked = false;
		PublicKey pk = keyStore.getPublicKey(sAlias);
		// A missing public key throws here. checkMessage and getMessageAndCheck catch it and
		// return false.
		if(pk == null) {
			throw new KeyException("Key \"" + sAlias + "\" not found.");
		}
		try {
			// The signature decrypts to an int that must equal the hash computed by the caller.
			// Any failure while decrypting gives false rather than an exception.
			isChecked = cipher.asymdecryptInt(pk, signature) == hashCode;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return isChecked;
	}

	/**
	 * It returns a hashcode of the specified data.
	 * @param binaryData binary data
	 * @return a hashcode of the binary data
	 */
	private int hashCode(byte[] binaryData) {
		return Arrays.hashCode(binaryData);
	}
	
	/**
	 * It returns a hash code of the specified input stream of the binary data.
	 * @param fInput input stream of the binary data
	 * @return a hash code of the binary data
	 * @throws IOException
	 */
	private int hashCode(InputStream fInput) throws IOException {
		MessageDigest md;
		int hashCode = -1;
		
		try {
			md = MessageDigest.getInstance("MD5");
			copy(new DigestInputStream(fInput, md), null);
			// The 16-byte MD5 digest is reduced to an int with Arrays.hashCode, the same reduction
			// checkSignature applies when given md.digest().
			hashCode = hashCode(md.digest());
		} catch (NoSuchAlgorithmException e) {
		}
		
		return hashCode;
	}
	
	/**
	 * It copies contents of the input stream to the output stream.  If ofile is null, it works as a subroutine just to digest the input stream.
	 * @param ifile input stream to copy
	 * @param ofile output stream for copying
	 * @throws IOException
	 */
	private void copy(InputStream ifile, OutputStream ofile) throws IOException {
		// Data is read in Cipher.BLOCK_SIZE chunks. A null output turns the loop into a pure read,
		// which drives a DigestInputStream to its end.
		byte[] buffer = new byte[Cipher.BLOCK_SIZE];
		int length = ifile.read(buffer);
		while(length != -1) {
			if(ofile != null) {
				ofile.write(buffer, 0, length);
			}
			length = ifile.read(buffer);
		}
	}
	
	/**
	 * It encrypts a secret key using a public key that is found by a specified alias.
	 * @param sAlias of the public key
	 * @param sk Secret key to encrypt
	 * @return encrypted secret key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] asymencryptSK(String sAlias, SecretKey sk) throws IOException, GeneralSecurityException {
		PublicKey pk = keyStore.getPublicKey(sAlias);
		if(pk == null) {
			throw new KeyException("Key \"" + sAlias + "\" not found.");
		}
		return cipher.asymencryptSK(pk, sk);
	}

	/**
	 * It decrypts a encrypted secret key using a private key that is found by a specified alias.
	 * @param encSK encrypted secret key
	 * @param sAlias of the private key
	 * @return the decrypted secret key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public SecretKey asymdecryptSK(String sAlias, byte[] encSK) throws IOException, GeneralSecurityException {
		PrivateKey sk = keyStore.getPrivateKey(sAlias);
		if(sk == null) {
			throw new KeyException("Key \"" + sAlias + "\" not found.");
		}
		return cipher.asymdecryptSK(sk, encSK);
	}
	
	/**
	 * It encrypts string data using a symmetric key that is found by a specified alias.
	 * @param sAlias of the secret key
	 * @param stringData String data to encrypt
	 * @return encrypted the binary data
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] symencrypt(String sAlias, String stringData) throws IOException, GeneralSecurityException {
		SecretKey sk = keyStore.getSecretKey(sAlias);
		if(sk == null) {
			throw new KeyException("Key \"" + sAlias + "\" not found.");
		}
		return symencrypt(sk, stringData);
	}

	/**
	 * It encrypts a key for symmetric algorithm using a symmetric key that is found by a specified alias.
	 * @param sAlias of the secret key
	 * @param sk Secret key to encrypt
	 * @return encrypted binary data
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] symencryptSK(String sAlias, SecretKey sk) throws IOException, GeneralSecurityException {
		SecretKey encSk = keyStore.getSecretKey(sAlias);
		if(encSk == null) {
			throw new KeyException("Key \"" + sAlias + "\" not found.");
		}
		return cipher.symencryptSK(encSk, sk);
	}

	/**
	 * It encrypts string data using a symmetric key.
	 * @param sk Secret key to encrypt a string
	 * @param stringData String data to encrypt
	 * @return encrypted binary data
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] symencrypt(SecretKey sk, String stringData) throws IOException, GeneralSecurityException {
		return cipher.symencrypt(sk, stringData);
	}
	
	/**
	 * It encrypts binary data using a symmetric key.  It is used for processing encrypted data in a file with a symmetric to save memory space.
	 * @param sk Secret key to encrypt a string
	 * @param ifile input stream to encrypt
	 * @param ofile output stream for writing encrypted data
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void symencrypt(SecretKey sk, InputStream ifile, OutputStream ofile) throws IOException, GeneralSecurityException {
		cipher.symencrypt(sk, ifile, ofile);
	}
	
	/**
	 * It encrypts binary data using a symmetric key.
	 * @param sk Secret key to encrypt a string
	 * @param binaryData binary data
	 * @return encrypted binary data
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] symencrypt(SecretKey sk, byte[] binaryData) throws IOException, GeneralSecurityException {
		return cipher.symencrypt(sk, binaryData);
	}
	
	/**
	 * It encrypts string data with assymetric algorithm using a public key that is found by a specified alias.
	 * @param sAlias of the public key
	 * @param stringData String data to encrypt
	 * @return encrypted binary data 
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] asymencrypt(String sAlias, String stringData) throws IOException, GeneralSecurityException {
		PublicKey pk = keyStore.getPublicKey(sAlias);
		if(pk == null) {
			throw new KeyException("Key \"" + sAlias + "\" not found.");
		}
		return asymencrypt(pk, stringData);
	}

	/**
	 * It encrypts string data with a new secret key and encrypts that key with the specified public key.
	 * @param pk Public key to encrypt a string
	 * @param stringData String data to encrypt
	 * @return encrypted binary data
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] asymencrypt(PublicKey pk, String stringData) throws IOException, GeneralSecurityException {
		SecretKey sk = makeSecretKey(null);
		// The data is encrypted with a fresh session key, and that key is wrapped once, for pk.
		// The packet therefore holds a single wrapped key, which asymdecrypt(PrivateKey) reads
		// back at index 0.
		byte[] encSK = cipher.asymencryptSK(pk, sk);
		byte[] encData = cipher.symencrypt(sk, stringData);
		return pgpPacket.makeDataPacket(encSK, encData);
	}

	/**
	 * It decrypts an encrypted secret key using the secret key or private key that is found by a specified alias.
	 * @param key An alias of the key to decrypt the secret key
	 * @param encData encrypted data
	 * @return secret key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public SecretKey decryptSK(String key, byte[] encData) throws IOException, GeneralSecurityException {
		KeyType type = getType(key);
		if(type == KeyType.SECRET_KEY) {
			return symdecryptSK(key, encData);
		} else {
			return asymdecryptSK(key, encData);
		}
	}
	
	/**
	 * It decrypts encrypted data using a symmetric key that is found by a specified alias.
	 * @param key An alias of the secret key to decrypt a data
	 * @param encData encrypted data
	 * @return decrypted data 
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] symdecrypt(String key, byte[] encData) throws IOException, GeneralSecurityException {
		SecretKey sk = keyStore.getSecretKey(key);
		if(sk == null) {
			throw new KeyException("Key \"" + key + "\" not found.");
		}
		return symdecrypt(sk, encData);
	}
	
	/**
	 * It decrypts an encrypted secret key using a symmetric key that is found by a specified alias.
	 * @param key An alias of the secret key to decrypt a data
	 * @param encData encrypted data
	 * @return decrypted secret key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public SecretKey symdecryptSK(String key, byte[] encData) throws IOException, GeneralSecurityException {
		SecretKey sk = keyStore.getSecretKey(key);
		if(sk == null) {
			throw new KeyException("Key \"" + key + "\" not found.");
		}
		return cipher.symdecryptSK(sk, encData);
	}

	/**
	 * It decrypts encrypted binary data using a symmetric key.
	 * @param sk A secret key to decrypt a data
	 * @param encData binary data to decrypt
	 * @return decrypted data 
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] symdecrypt(SecretKey sk, byte[] encData) throws IOException, GeneralSecurityException {
		return cipher.symdecrypt(sk, encData);
	}

	/**
	 * It decrypts encrypted binary data using a symmetric key.  It is used for processing encrypted data in a file with a symmetric to save memory space. 
	 * @param sk A secret key to decrypt a data
	 * @param ifile input stream for encrypted data to decrypt
	 * @param ofile output stream
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void symdecrypt(SecretKey sk, InputStream ifile, OutputStream ofile) throws IOException, GeneralSecurityException {
		cipher.symdecrypt(sk, ifile, ofile);
	}

	/**
	 * It decrypts encrypted data with asymmetric key algorithm using a private key that is found by a specified alias.
	 * @param key An alias of the private key to decrypt a data
	 * @param encData encrypted byte[] data
	 * @return decrypted data
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] asymdecrypt(String key, byte[] encData) throws IOException, GeneralSecurityException {
		PrivateKey sk = keyStore.getPrivateKey(key);
		if(sk == null) {
			throw new KeyException("Key \"" + key + "\" not found.");
		}
		return asymdecrypt(sk, encData);
	}
	
	/**
	 * It decrypts a encrypted binary data using a private key.
	 * @param sk A private key to decrypt an encrypted data
	 * @param encData encrypted data
	 * @return decrypted data
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] asymdecrypt(PrivateKey sk, byte[] encData) throws IOException, GeneralSecurityException {
		PGPPacket pgp = pgpPacket.parsePacket(encData);
		// Index 0 matches packets with a single wrapped key, such as those asymencrypt builds.
		// Packets with several recipients are read through getMessageAndCheck, which picks the
		// slot by alias.
		byte[] encSK = pgp.getEncSK(0);
		byte[] enData = pgp.getEncMessage();
		SecretKey skey = cipher.asymdecryptSK(sk, encSK);
		return cipher.symdecrypt(skey, enData);
	}

	@Override
	public Console console() {
		return new CryptoConsole();
	}
}
