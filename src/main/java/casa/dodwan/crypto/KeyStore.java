package casa.dodwan.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * Interface to a keystore. The keystore supports
 * secret keys, key pairs and public keys.
 * 
 * Public keys, which are not part of a certificate, are stored using the
 * <code>KeyStore.setKeyEntry(String alias, java.security.Key key, char[] password, Certificate[] chain)</code>
 * method with chain set to null.
 * 
 */
public class KeyStore {

	/**
	 * Loaded once and then cached: each setter changes this object and then writes the whole store
	 * back to the file.
	 */
	private java.security.KeyStore keyStore;
	
	private static String certAlgorithm = "SHA1withRSA";

	private CryptoEnvironment env;
	private CertGenerator certGenerator;
	
	/**
	 * Construct the KeyStore.
	 * 
	 * @param env : CryptoEnvironment
	 * @param certGenerator : CertGenerator
	 */
	public KeyStore(final CryptoEnvironment env, final CertGenerator certGenerator) {
		this.env = env;
		this.certGenerator = certGenerator;
	}
	
	/**
	 * Adds a secret key to the keystore.
	 * 
	 * @param alias
	 * @param sk : SecretKey
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void setSecretKey(final String alias, final SecretKey sk) throws IOException, GeneralSecurityException {
		final java.security.KeyStore keyStore = loadKeyStore();
		// The keystore password also protects every entry, so a changed password must be applied
		// to both.
		keyStore.setKeyEntry(alias, sk, this.env.getPassword().toCharArray(), null);
        saveKeyStore(keyStore);
	}

	/**
	 * Adds a KeyPair to the keystore. The public key of the pair is added as part of a certificate.
	 * 
	 * @param alias
	 * @param keyPair : KeyPair
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void setKeyPair(final String alias, final KeyPair keyPair) throws IOException, GeneralSecurityException {
		final java.security.KeyStore keyStore = loadKeyStore();
		final PrivateKey privateKey = keyPair.getPrivate();
        final Certificate[] chain = new Certificate[1];
        // The public key is stored only inside a self-generated certificate, so reading the pair
        // back needs that certificate.
        chain[0] = this.certGenerator.generateCertificate(keyPair, 365, certAlgorithm, this.env.getDn());
        // An existing entry under the same alias is replaced.
        keyStore.setKeyEntry(alias, privateKey, this.env.getPassword().toCharArray(), chain);
        saveKeyStore(keyStore);
	}
	
    /**
     * Adds a public key to the keystore. The key is added with a null chain as it is not part of a certificate.
     *  
     * @param alias
     * @param pk : PublicKey
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public void setPublicKey(final String alias, final PublicKey pk) throws IOException, GeneralSecurityException {
		final java.security.KeyStore keyStore = loadKeyStore();
        keyStore.setKeyEntry(alias, pk, this.env.getPassword().toCharArray(), null);
        saveKeyStore(keyStore);
	}

    /**
     * Removes a key from the keystore. Returns false if the alias does not exist.
     * 
     * @param alias
     * @return boolean
     * @throws GeneralSecurityException
     * @throws IOException
     */
	public boolean removeAlias(final String alias) throws GeneralSecurityException, IOException {
		boolean persisted = false;
		final java.security.KeyStore keyStore = loadKeyStore();
		// The file is rewritten only when an entry was actually removed.
		if (keyStore.containsAlias(alias)) {
			keyStore.deleteEntry(alias);
			saveKeyStore(keyStore);
			persisted = true;
		}
		return persisted;
	}

	/**
	 * Verifies whether an alias exists in the keyStore.
	 * 
	 * @param alias
	 * @return boolean
	 */
	public boolean contains(final String alias) throws GeneralSecurityException {
		return loadKeyStore().containsAlias(alias);
	}

	/**
	 * Gets a secret key from the keystore with the specified alias. Returns null if no key is found.
	 * 
	 * @param alias
	 * @return SecretKey
	 * @throws GeneralSecurityException
	 */
	public SecretKey getSecretKey(final String alias) throws GeneralSecurityException {
        final Key key = getKey(alias);
        return key instanceof SecretKey ? (SecretKey) key : null;
	}
	
	/**
	 * Gets a key pair from the keystore with the specified alias. Returns null if no key is found.
	 * 
	 * @param alias
	 * @return KeyPair
	 * @throws GeneralSecurityException
	 */
	public KeyPair getKeyPair(final String alias) throws GeneralSecurityException {
        KeyPair keyPair = null;
        final PrivateKey privateKey = getPrivateKey(alias);
        // Returns null unless both the private key and its certificate are present.
        if (privateKey != null) {
	        final Certificate certificate = getCertificate(alias);
	        if ( certificate != null) {
	        	final PublicKey publicKey = certificate.getPublicKey();
	    		keyPair = new KeyPair(publicKey, privateKey);
	        }
        }
        return keyPair;
	}

	/**
	 * Gets a public key from the keystore with the specified alias. Returns null if no key is found.
	 * 
	 * @param alias
	 * @return PublicKey
	 * @throws GeneralSecurityException
	 */
	public PublicKey getPublicKey(final String alias) throws GeneralSecurityException {
		PublicKey publicKey = null;
        final Key key = getKey(alias);
        // A bare public key entry is returned as is; for a key pair the public key is taken from
        // its certificate.
        if (key instanceof PublicKey) {
        	publicKey = (PublicKey) key;
        } else if (key instanceof PrivateKey) {
	        final Certificate certificate = getCertificate(alias);
	        if ( certificate != null) {
	        	publicKey = certificate.getPublicKey();
	        }
        }
        return publicKey;
	}
	
	/**
	 * Gets a private key from the keystore with the specified alias. Returns null if no key is found.
	 * 
	 * @param alias
	 * @return PrivateKey
	 * @throws GeneralSecurityException
	 */
	public PrivateKey getPrivateKey(final String alias) throws GeneralSecurityException {
		final Key key = getKey(alias);
        return key instanceof PrivateKey ? (PrivateKey) key : null;
	}

	/**
	 * Gets the type of the key associated to the given alias. Returns UNKNOWN if no key is found.
	 * 
	 * @param alias
	 * @return KeyType
	 * @throws GeneralSecurityException
	 */
	public KeyType getType(final String alias) throws GeneralSecurityException {
        // UNKNOWN is returned both for a missing alias and for a key of any other kind.
        KeyType type = KeyType.UNKNOWN;
        final Key key = getKey(alias);
        if (key != null) {
		    if (key instanceof SecretKey) {
		    	type = KeyType.SECRET_KEY;
		    } else if (key instanceof PrivateKey) {
		    	type = KeyType.KEY_PAIR;
		    } else if (key instanceof PublicKey) {
		    	type = KeyType.PUBLIC_KEY;
		    }
	    }
		return type;
	}

	/**
	 * Gets the key stored under the given alias. Returns null if no key is found.
	 *
	 * @param alias
	 * @return Key
	 * @throws GeneralSecurityException
	 */
	private Key getKey(final String alias) throws GeneralSecurityException {
        return loadKeyStore().getKey(alias, this.env.getPassword().toCharArray());
	}
	
    /**
     * Gets the list of keystore aliases.
     * 
     * @return List<String>
     * @throws GeneralSecurityException
     */
	public List<String> aliases() throws GeneralSecurityException {
		final List<String> aliases = new ArrayList<String>();
		final Enumeration<String> en = loadKeyStore().aliases();
		while (en.hasMoreElements()) {
			aliases.add(en.nextElement());
		}
		return aliases;
	}

    /**
     * Returns the aliases stored in the keystore followed by their types.
     * 
     * @return String aliases
     */
	@Override
	public String toString() {
		// If the store cannot be read, the exception message is returned in place of the listing.
		final StringBuffer buffer = new StringBuffer();
		try {
			for (final String alias : aliases()) {
				buffer.append(alias + "(" + getType(alias) + ")\n");
			}
		} catch (GeneralSecurityException gse) {
			return gse.getMessage();
		}
		return buffer.toString();
	}
	
	/**
	 * Gets a public key certificate from the keystore with the specified alias. Returns null if no key is found.
	 * 
	 * @param alias
	 * @return Certificate or null
	 * @throws GeneralSecurityException
	 */
    private Certificate getCertificate(final String alias) throws GeneralSecurityException {
    	return loadKeyStore().getCertificate(alias);
    }
    
    /**
     * Loads the keystore once (BKS if available, JCEKS otherwise) and caches it.
     */
    private java.security.KeyStore loadKeyStore() throws GeneralSecurityException {
    	// The file is read only on the first call; later changes made to the file by other
    	// processes are not seen.
    	if (keyStore == null) {
	    	java.security.KeyStore ks = null;
			try {
				// Prefers BKS where a provider offers it and falls back to JCEKS, the platform
				// type that can hold secret keys.
				ks = java.security.KeyStore.getInstance("BKS");
			} catch (Exception e) {
				ks = java.security.KeyStore.getInstance("JCEKS");
			}
			try {
				final File ksFile = new File(this.env.getPath(), this.env.getKsname());
				if (ksFile.exists()) {
					final FileInputStream fis = new FileInputStream(ksFile);
					try {
						ks.load(fis, this.env.getPassword().toCharArray());
					} finally {
						fis.close();
					}
				} else {
					System.out.println("Cannot find keystore at " + ksFile.getPath());
					// A missing file gives an empty store; the file is created by the first save.
					ks.load(null);
				}
			} catch (IOException ioe) {
				// a wrong password or a damaged file: nothing is cached, so a later call loads it again
				throw new KeyStoreException("Cannot load keystore: " + ioe.getMessage(), ioe);
			}
    		keyStore = ks;
    	}
    	return keyStore;
    }
    
    private void saveKeyStore(final java.security.KeyStore keyStore) throws IOException, GeneralSecurityException {
    	final FileOutputStream fos = new FileOutputStream(new File(this.env.getPath(), this.env.getKsname()));
        keyStore.store(fos, this.env.getPassword().toCharArray());
        fos.close();
	}
}
