package casa.dodwan.crypto;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class allows to encrypt and descrypt data. The cipher supports symmetric
 * cryptography and asymmetric cryptography.
 * 
 */
public class Cipher
{

	/**
	 * Used only to tag decrypted secret keys with the default secret algorithm.
	 */
	private CryptoEnvironment env = CryptoEnvironment.getInstance();

	/**
	 * chiffre le texte contenu dans une chaîne en utilisant la clef symétrique
	 * fournie en paramètre
	 */
	public byte[] symencrypt(SecretKey key, String text) throws GeneralSecurityException,
		IOException
	{
		return endecrypt(javax.crypto.Cipher.ENCRYPT_MODE, key, text.getBytes("UTF8"));
	}

	/**
	 * chiffre le texte contenu dans un flux d'entrée et l'écrit dans le flux de
	 * sortie en utilisant la clef symétrique fournie en paramètre
	 */
	public void symencrypt(SecretKey key, InputStream input, OutputStream output)
		throws GeneralSecurityException, IOException
	{
		endecrypt(javax.crypto.Cipher.ENCRYPT_MODE, key, input, output);
	}

	/**
	 * chiffre le contenu d'un tableau octets en utilisant la clef symétrique
	 * fournie en paramètre
	 */
	public byte[] symencrypt(SecretKey key, byte[] data) throws GeneralSecurityException,
		IOException
	{
		return endecrypt(javax.crypto.Cipher.ENCRYPT_MODE, key, data);
	}

	/**
	 * chiffre une clef secrète avec une clef symétrique
	 */
	public byte[] symencryptSK(SecretKey key, SecretKey key1)
		throws GeneralSecurityException, IOException
	{
		return endecrypt(javax.crypto.Cipher.ENCRYPT_MODE, key, key1.getEncoded());
	}

	/**
	 * chiffre une valeur entière en utilisant une clef asymétrique
	 */
	public byte[] asymencryptInt(PrivateKey key, int n) throws GeneralSecurityException,
		IOException
	{
		// Big-endian, four bytes. For example, 0x01020304 becomes {1, 2, 3, 4}. This is encrypted
		// with a private key, and asymdecryptInt decrypts it with the public key.
		byte[] data = new byte[]{(byte) ((n >> 24) & 0xFF), (byte) ((n >> 16) & 0xFF),
			(byte) ((n >> 8) & 0xFF), (byte) (n & 0xFF)};

		return endecrypt(javax.crypto.Cipher.ENCRYPT_MODE, key, data);
	}

	/**
	 * chiffre une clef secrète avec une clef asymétrique
	 */
	public byte[] asymencryptSK(PublicKey key, SecretKey key1)
		throws GeneralSecurityException, IOException
	{
		return endecrypt(javax.crypto.Cipher.ENCRYPT_MODE, key, key1.getEncoded());
	}

	/** Permet de dechiffrer des donnees en utilisant la cle du recepteur */
	public byte[] symdecrypt(SecretKey key, byte[] data) throws GeneralSecurityException,
		IOException
	{
		return endecrypt(javax.crypto.Cipher.DECRYPT_MODE, key, data);
	}

	/** Permet de dechiffrer des donnees en utilisant la cle du recepteur */
	public void symdecrypt(SecretKey key, InputStream input, OutputStream output)
		throws GeneralSecurityException, IOException
	{
		endecrypt(javax.crypto.Cipher.DECRYPT_MODE, key, input, output);
	}

	/**
	 * dechiffre une clef secrète avec une clef symétrique
	 */
	public SecretKey symdecryptSK(SecretKey key, byte[] data)
		throws GeneralSecurityException, IOException
	{
		byte[] bytes = endecrypt(javax.crypto.Cipher.DECRYPT_MODE, key, data);
		// The rebuilt key is tagged with the default secret algorithm, whatever algorithm the
		// encrypted key came from.
		return new SecretKeySpec(bytes, env.getDefaultSecretAlgorithm());
	}

	/**
	 * dechiffre une clef secrète avec une clef asymétrique
	 */
	public SecretKey asymdecryptSK(PrivateKey key, byte[] data)
		throws GeneralSecurityException, IOException
	{
		byte[] bytes = endecrypt(javax.crypto.Cipher.DECRYPT_MODE, key, data);
		return new SecretKeySpec(bytes, env.getDefaultSecretAlgorithm());
	}

	/**
	 * dechiffre une valeur entière en utilisant une clef asymétrique
	 */
	public int asymdecryptInt(PublicKey key, byte[] data) throws GeneralSecurityException,
		IOException
	{
		// Reads the first four bytes at most as a big-endian int and ignores the rest. Shorter
		// output gives a smaller value: {0x01, 0x02} gives 258, and empty output gives 0.
		byte[] bytes = endecrypt(javax.crypto.Cipher.DECRYPT_MODE, key, data);
		int n = 0;
		if (bytes.length >= 4)
			n =
				((bytes[0] & 0x000000FF) << 24) | ((bytes[1] & 0x000000FF) << 16)
					| ((bytes[2] & 0x000000FF) << 8) | (bytes[3] & 0x000000FF);
		else if (bytes.length >= 3)
			n =
				((bytes[0] & 0x000000FF) << 16) | ((bytes[1] & 0x000000FF) << 8)
					| (bytes[2] & 0x000000FF);
		else if (bytes.length >= 2)
			n = ((bytes[0] & 0x000000FF) << 8) | (bytes[1] & 0x000000FF);
		else if (bytes.length >= 1)
			n = (bytes[0] & 0x000000FF);
		return n;
	}

	/** encrypt or decrypt content of an InputStream into an OutputStream using a key */
	private void endecrypt(int mode, Key key, InputStream input, OutputStream output)
		throws GeneralSecurityException, IOException
	{
		endecryptByteArray(mode, key, input, output);
	}

	/** Reads, ciphers and writes in three parallel threads */
	private void endecryptParByteBuffer(int mode, Key key, InputStream input, OutputStream output)
		throws GeneralSecurityException, IOException
	{
		// Does nothing when available() reports 0. input and output must be a FileInputStream and
		// a FileOutputStream, or the casts below throw ClassCastException.
		if (input.available() > 0)
		{ // il y a des choses à traiter

			FileChannel in = ((FileInputStream) input).getChannel();
			ReadThread readT = new ReadThread(in);
			javax.crypto.Cipher cip = javax.crypto.Cipher.getInstance(key.getAlgorithm());
			cip.init(mode, key);

			CipherThread cipherT = new CipherThread(cip, readT);
			FileChannel out = ((FileOutputStream) output).getChannel();
			WriteThread writeT = new WriteThread(out, cipherT);

			readT.start();
			cipherT.start();
			writeT.start();
			try
			{
				// The writer is the last stage, so once it finishes the whole pipeline is done.
				writeT.join();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private void endecryptByteBuffer(int mode, Key key, InputStream input, OutputStream output)
		throws GeneralSecurityException, IOException
	{
		if (input.available() > 0)
		{ // il y a des choses à traiter

			javax.crypto.Cipher cip = javax.crypto.Cipher.getInstance(key.getAlgorithm());
			cip.init(mode, key);
			// Counts the bytes still to go. The read made when this drops to BLOCK_SIZE or less
			// goes through doFinal.
			int howMuch = input.available(); // le nombre d'octets

			ByteBuffer in = ByteBuffer.allocate(BLOCK_SIZE);
			// 4096 * 1.5 = 6144 bytes, which leaves room for output longer than the input block.
			ByteBuffer out = ByteBuffer.allocate((int) (BLOCK_SIZE * 1.5));

			FileChannel fci = ((FileInputStream) input).getChannel();
			FileChannel fco = ((FileOutputStream) output).getChannel();

			int isRead = fci.read(in);

			while (isRead > 0)
			{
				in.flip(); // le buffer est préparé pour la lecture
				if (howMuch <= BLOCK_SIZE) // on est à la fin
					cip.doFinal(in, out);
				else
					cip.update(in, out);
				out.flip(); // le buffer est préparé pour la
												// lecture
				in.clear(); // le buffer est préparé pour l'écriture
				fco.write(out);
				out.clear(); // le buffer est préparé pour
												// l'écriture

				howMuch -= isRead;
				isRead = fci.read(in);
			}
		}
	}

	private void endecryptByteArray(int mode, Key key, InputStream input, OutputStream output)
		throws GeneralSecurityException, IOException
	{

		javax.crypto.Cipher cip = javax.crypto.Cipher.getInstance(key.getAlgorithm());
		cip.init(mode, key);

		// The output array is 1.5 times BLOCK_SIZE (6144 bytes), because update may emit more
		// bytes than it was given.
		int bufferOutSize = (int) (BLOCK_SIZE * 1.5);
		int n;
		byte[] intable = new byte[BLOCK_SIZE];
		byte[] outtable = new byte[bufferOutSize];
		int m;
		n = input.read(intable);
		// read returns -1 at end of stream, which ends the loop. doFinal then flushes any
		// held-back bytes and the padding.
		while (n > 0)
		{
			// method update : Continues a multiple-part encryption or
			// decryption operation
			m = cip.update(intable, 0, n, outtable);
			// update may hold bytes back, so only the m bytes it reports are written.
			output.write(outtable, 0, m);
			n = input.read(intable);
		}
		// method doFinal : Finishes a multiple-part encryption or
		// decryption operation, once the end of the input is read
		output.write(cip.doFinal());
	}

	/** Ciphers through a CipherInputStream */
	private void endecryptCipher(int mode, Key key, InputStream input, OutputStream output)
		throws GeneralSecurityException, IOException
	{
		javax.crypto.Cipher cip = javax.crypto.Cipher.getInstance(key.getAlgorithm());
		cip.init(mode, key);
		CipherInputStream cis = new CipherInputStream(input, cip);

		byte[] tableau = new byte[BLOCK_SIZE];
		int n = cis.read(tableau);
		// CipherInputStream finishes the cipher itself once the underlying input ends.
		while (n != -1)
		{
			output.write(tableau, 0, n);
			n = cis.read(tableau);
		}
	}

	private byte[] endecrypt(int mode, Key key, byte[] data) throws GeneralSecurityException,
		IOException
	{
		// A new Cipher is made on each call from the key's algorithm name alone, so the provider's
		// default mode and padding apply.
		javax.crypto.Cipher cip = javax.crypto.Cipher.getInstance(key.getAlgorithm());
		cip.init(mode, key);
		// One-shot. With an asymmetric key, data longer than the key size allows makes this throw.
		return cip.doFinal(data);
	}

	/**
	 * 4096-byte blocks. These are static and not final, and CipherThread reads them when it sizes
	 * its buffers.
	 */
	public static int BLOCK_SIZE = 4 * 1024;
	public static int NB_BLOCKS = 16;
}
