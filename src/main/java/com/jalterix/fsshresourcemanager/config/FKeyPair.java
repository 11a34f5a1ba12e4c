package com.jalterix.fsshresourcemanager.config;

import com.jalterix.fsshresourcemanager.FHibernateUtil;
import com.jalterix.fsshresourcemanager.FInitalizeException;
import com.jalterix.fsshresourcemanager.FLogger;
import com.jalterix.fsshresourcemanager.utils.FDBObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.hibernate.Session;

/**
 * The RSA key pair of the resource manager, as FRSA keeps it in the database or in files.
 * The private key is stored protected by the RSA passphrase where one is set.
 */
public class FKeyPair extends FDBObject
{

	private int mId;

	private byte[] mPublicKey;

	// the private key as stored: encrypted with the passphrase if mProtected is set
	private byte[] mPrivateKey;

	/**
	 * Set only by save(). When true, mPrivateKey holds salt, IV and cipher text in the layout
	 * written by encrypt().
	 */
	private Boolean mProtected = false;

	// the key pair that was loaded or saved last
	private static FKeyPair sCurrent = null;

	/**
	 * Also used as the IV length. 16 bytes is the AES block size that CBC needs for its IV. Stored
	 * layout: salt at 0..15, IV at 16..31, cipher text from 32.
	 */
	private static final int SALT_LENGTH = 16;


	public FKeyPair()
	{
	}

	public FKeyPair(byte[] publicKey, byte[] privateKey)
	{
		this.mPublicKey = publicKey;
		this.mPrivateKey = privateKey;
	}

	/**
	 * Forgets the current key pair, e.g. before the keys of another database are loaded.
	 * @return the key pair that was current
	 */
	public static FKeyPair reset()
	{
		// The previous pair is handed back so that restore() can reinstate it after the other keys
		// have been used.
		FKeyPair current = sCurrent;
		sCurrent = null;
		return current;
	}

	/**
	 * Makes the given key pair, as returned by reset(), the current one again.
	 */
	public static void restore(FKeyPair keyPair)
	{
		sCurrent = keyPair;
	}

	/**
	 * @return true if a key pair is stored in the database
	 */
	public static boolean checkExistence() throws FInitalizeException
	{
		return getRawKeys() != null;
	}

	/**
	 * @return true if both key files exist
	 */
	public static boolean checkExistence(String pubKeyFile, String privKeyFile)
	{
		return pubKeyFile != null && privKeyFile != null && new File(pubKeyFile).isFile() && new File(privKeyFile).isFile();
	}

	/**
	 * @return the key pair stored in the database as it is stored, or null if there is none
	 */
	public static FKeyPair getRawKeys() throws FInitalizeException
	{
		// The read runs in its own transaction. A failed commit is only logged, and the rows
		// already read are still returned.
		if (FHibernateUtil.instance().startTransaction() == false)
		{
			throw new FInitalizeException("A database error occured");
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FHibernateUtil.instance().rollBack();
			throw new FInitalizeException("A database error occured could not create session");
		}
		List<FKeyPair> list = session.createQuery("from FKeyPair").list();

		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FKeyPair.class);
		}

		// Only the first row counts. save() deletes the stored row first, so normally there is
		// just one.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the key pair stored in the database with its private key decrypted, or null if there is none
	 * @throws FInitalizeException if the private key can't be decrypted with the passphrase
	 */
	public static FKeyPair getKeyPair(String passphrase) throws FInitalizeException
	{
		FKeyPair raw = getRawKeys();
		if (raw == null)
		{
			return null;
		}
		// An unprotected key is used as stored, and the passphrase is ignored.
		byte[] privateKey = raw.mProtected ? decrypt(raw.mPrivateKey, passphrase) : raw.mPrivateKey;
		// The current pair holds the decrypted private key, not the stored form.
		sCurrent = new FKeyPair(raw.mPublicKey, privateKey);
		return sCurrent;
	}

	/**
	 * @return the key pair read from the files with its private key decrypted, or null if the files don't exist
	 */
	public static FKeyPair getKeyPairFromFiles(String pubKeyFile, String privKeyFile, String passphrase) throws FInitalizeException
	{
		if (!checkExistence(pubKeyFile, privKeyFile))
		{
			return null;
		}
		try
		{
			byte[] publicKey = Files.readAllBytes(new File(pubKeyFile).toPath());
			byte[] privateKey = Files.readAllBytes(new File(privKeyFile).toPath());
			// Key files carry no protected flag. A non-null passphrase alone decides that the
			// private file gets decrypted.
			sCurrent = new FKeyPair(publicKey, passphrase == null ? privateKey : decrypt(privateKey, passphrase));
			return sCurrent;
		}
		catch (IOException e)
		{
			throw new FInitalizeException("Failed to read the key files: " + e.getMessage());
		}
	}

	/**
	 * Stores this key pair in the database in place of the stored one,
	 * the private key protected by the passphrase if one is given.
	 */
	public void save(String passphrase) throws FInitalizeException
	{
		// The old row goes first so that getRawKeys(), which reads the first row, finds the new
		// one.
		FKeyPair stored = getRawKeys();
		if (stored != null && !stored.delete())
		{
			throw new FInitalizeException("Failed to remove the stored key pair");
		}
		FKeyPair toStore = new FKeyPair(this.mPublicKey, passphrase == null ? this.mPrivateKey : encrypt(this.mPrivateKey, passphrase));
		// getKeyPair() relies on this flag to decide whether to decrypt.
		toStore.mProtected = passphrase != null;
		if (!toStore.save())
		{
			throw new FInitalizeException("Failed to store the key pair");
		}
		// The current pair is this object with the plain private key, not the encrypted copy in
		// toStore.
		sCurrent = this;
	}

	/**
	 * Writes this key pair to the files, the private key protected by the passphrase if one is given.
	 */
	public void saveToFile(String pubKeyFile, String privKeyFile, String passphrase) throws FInitalizeException
	{
		try
		{
			Files.write(new File(pubKeyFile).toPath(), this.mPublicKey);
			// Only the private key is encrypted; the public key file is written as is.
			Files.write(new File(privKeyFile).toPath(), passphrase == null ? this.mPrivateKey : encrypt(this.mPrivateKey, passphrase));
		}
		catch (IOException e)
		{
			throw new FInitalizeException("Failed to write the key files: " + e.getMessage());
		}
		sCurrent = this;
	}

	/**
	 * Sets the private key from its stored form, decrypting it with the passphrase if one is given.
	 */
	public void setPrivateKey(byte[] privateKey, String passphrase) throws FInitalizeException
	{
		this.mPrivateKey = passphrase == null ? privateKey : decrypt(privateKey, passphrase);
	}

	public void setPublicKey(byte[] publicKey)
	{
		this.mPublicKey = publicKey;
	}

	public byte[] getPublicKey()
	{
		return this.mPublicKey;
	}

	public byte[] getPrivateKey()
	{
		return this.mPrivateKey;
	}

	private static Cipher cipher(int mode, byte[] salt, byte[] iv, String passphrase) throws GeneralSecurityException
	{
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// PBKDF2 with 65536 iterations and a 128-bit output, giving an AES-128 key. The same
		// passphrase and salt always yield the same key, which is why the salt is stored with the
		// cipher text.
		byte[] key = factory.generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, 65536, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	// salt and iv are written in front of the cipher text
	private static byte[] encrypt(byte[] plain, String passphrase) throws FInitalizeException
	{
		try
		{
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[SALT_LENGTH];
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			random.nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, salt, iv, passphrase).doFinal(plain);
			// copyOf keeps the salt at 0..15 and zero-fills the rest. Example: a 1200-byte key
			// pads to 1216 bytes of cipher text, so the result is 1248 bytes.
			byte[] result = Arrays.copyOf(salt, 2 * SALT_LENGTH + encrypted.length);
			System.arraycopy(iv, 0, result, SALT_LENGTH, SALT_LENGTH);
			System.arraycopy(encrypted, 0, result, 2 * SALT_LENGTH, encrypted.length);
			return result;
		}
		catch (GeneralSecurityException e)
		{
			throw new FInitalizeException("Failed to protect the private key: " + e.getMessage());
		}
	}

	private static byte[] decrypt(byte[] stored, String passphrase) throws FInitalizeException
	{
		if (passphrase == null)
		{
			throw new FInitalizeException("The private key is protected by a passphrase, but none is set");
		}
		try
		{
			byte[] salt = Arrays.copyOfRange(stored, 0, SALT_LENGTH);
			byte[] iv = Arrays.copyOfRange(stored, SALT_LENGTH, 2 * SALT_LENGTH);
			// A wrong passphrase usually shows up as a padding error and is reported with the same
			// message as any other failure.
			return cipher(Cipher.DECRYPT_MODE, salt, iv, passphrase).doFinal(stored, 2 * SALT_LENGTH, stored.length - 2 * SALT_LENGTH);
		}
		catch (GeneralSecurityException | ArrayIndexOutOfBoundsException e)
		{
			throw new FInitalizeException("Failed to decrypt the private key. Is the RSA passphrase correct?");
		}
	}

	@Override
	public Map<String, Object> toMap()
	{
		Map<String, Object> map = new HashMap<>();
		// Only the id goes into the map; the key bytes never do.
		map.put("keyId", this.mId);
		return map;
	}
}
