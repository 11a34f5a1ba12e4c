/*
 * Holds one RSA key pair and uses it to encrypt and decrypt short strings. The keys are loaded
 * through FKeyPair, either from key files or from the default store, on first use; when nothing is
 * stored, a new pair is generated and saved. getPublicKey and getPrivateKey call getKeyPair
 * lazily, so encrypt and decrypt need no explicit load, but the passphrase must be set before that
 * first access because every load and save passes it on. encrypt produces "{RSA}" plus Base64
 * ciphertext and decrypt reverses it; when no key is available, both return their input unchanged.
 */
package com.jalterix.fsshresourcemanager;

import biz.source_code.base64Coder.Base64Coder;

import com.jalterix.fsshresourcemanager.config.FKeyPair;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 
 * This is a helper class/struct to simplify key handling for 
 * FSshResourceManagerState. It manages the retrieval of a key and saves it.
 * 
 *
 */

public class FRSA {
	
	/**
	 * Selects the store in every load and save switch: file uses the two paths below, and in
	 * getKeyPair and setNewKeyPassword any other value goes to FKeyPair's default store.
	 */
	private KeyStoreLocation mKeyLocation = KeyStoreLocation.db;
	/**
	 * The key file paths are read only when the location is file.
	 */
	private String mPrivKeyFile = null;
	private String mPubKeyFile = null;
	/**
	 * Cached keys stay null until they are loaded or generated; getKeyPair resets both to null
	 * when generation fails.
	 */
	private RSAPublicKey mPublicKey = null;
	private RSAPrivateKey mPrivateKey = null;
	/**
	 * Null until set; this value is handed to FKeyPair unchanged on every load and save.
	 */
	private String mPassphrase;
	
	/**
	 * Nothing is loaded here; the first key access triggers getKeyPair.
	 */
	FRSA ( KeyStoreLocation loc , String privKeyFile , String pubKeyFile ) {
		mKeyLocation = loc;
		mPrivKeyFile = privKeyFile;
		mPubKeyFile = pubKeyFile;
	}
	
	void setPassphrase ( String pp ) {
		mPassphrase = pp;
	}
	
	String getPassphrase () {
		return mPassphrase;
	}
	
	boolean hasPassphrase() {
		return ( mPassphrase != null );
	}
	
	
	/**
	 * Change passphrase of key pair file(s)
	 * 
	 * @param passPhrase
	 * @throws FInitalizeException
	 */
	
	void setNewKeyPassword( String passPhrase ) throws FInitalizeException {
		// Both keys must already be in memory, for example after getPublicKey. If either is
		// missing, the method throws before anything is written.
		if ( mPublicKey == null ) {
			throw new FInitalizeException ( "Trying to set a new RSA passphrase, but public key is null!" );
		}
		if ( mPrivateKey == null ) {
			throw new FInitalizeException ( "Trying to set a new RSA passphrase, but private key is null!" );
		}
		
		// The same key bytes are saved again under the new passphrase. The field is updated only
		// after the save returns, so a save that throws leaves the old passphrase in use.
		byte[] publicKeyBytes = mPublicKey.getEncoded();
		byte[] privateKeyBytes = mPrivateKey.getEncoded();
	    FKeyPair kp = new FKeyPair( publicKeyBytes , privateKeyBytes );
	    switch ( mKeyLocation ) {
	    case file:
	    	kp.saveToFile( mPubKeyFile , mPrivKeyFile , passPhrase ); 
	    	break;
	    default:
	    	kp.save( passPhrase );
	    	break;

	    }
	    mPassphrase = passPhrase;
	}
	
	
	/**
	 * Wraps FKeyPair.checkExistence()
	 * @return true if exists, false otherwise
	 * @throws FInitalizeException
	 */
	
	boolean checkKeyExistence() throws FInitalizeException {
		// Locations other than file and db report that no key exists.
		switch ( mKeyLocation ) {
		case file:
			return FKeyPair.checkExistence ( mPubKeyFile , mPrivKeyFile );
		case db:
			return FKeyPair.checkExistence();
		default:
			return false;
	    }
	}
	
	boolean isValid() {
		if ( mPublicKey != null && mPrivateKey != null )
			return true;
		else
			return false;
	}
	
	/**
	 * Load private and public byte[] given by FKeyPair into private
	 * java Security classes
	 * @param kp
	 * @return boolean true if everything went ok ;-)
	 * @throws FInitalizeException
	 *
	 */
	
	boolean loadFromFKeyPair( FKeyPair kp ) throws FInitalizeException {
		
		// Public bytes are parsed as X.509 and private bytes as PKCS#8, the formats getEncoded
		// produces. The fields are assigned only after both parses succeed, so a failure leaves
		// the previously cached keys untouched and is rethrown as FInitalizeException.
		X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(
                                         kp.getPublicKey() );
        PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(
                                           kp.getPrivateKey() );
        try {
                KeyFactory fac = KeyFactory.getInstance("RSA");
                Key pubKey = fac.generatePublic(pubSpec);
                Key privKey = fac.generatePrivate(privSpec);
                mPublicKey = (RSAPublicKey) pubKey;
                mPrivateKey = (RSAPrivateKey) privKey;
                return true;
        } catch (NoSuchAlgorithmException e) {
                FLogger.error("Error loading key pair",this.getClass());
                FLogger.debugStackTrace(e,this.getClass());
                throw new FInitalizeException("Error loading key pair");
        } catch (InvalidKeySpecException e) {
                FLogger.error("Error loading key pair",this.getClass());
                FLogger.debugStackTrace(e,this.getClass());
                throw new FInitalizeException("Error loading key pair");
        }
	}
	
	/**
	 * 
	 * Loads the stored key pair if present, otherwise creates a new key pair
	 * and saves it
	 * @return boolean true if successful
	 * 
	 */
	
	boolean getKeyPair() throws Exception {
		// A stored pair always wins; generation runs only when FKeyPair returns null.
		FKeyPair kp = null;
		switch ( mKeyLocation ) {
	    case file:
    		kp = FKeyPair.getKeyPairFromFiles( mPubKeyFile , mPrivKeyFile , mPassphrase );
    		break;
    	default:
    		kp = FKeyPair.getKeyPair( mPassphrase );
    		break;
	    }
    	if ( kp != null ) {
    		// The return value is ignored because loadFromFKeyPair either returns true or throws.
    		loadFromFKeyPair( kp );
    		return true;
    	}
    	
    	FLogger.info("Creating new private/public key pair",this.getClass());
    	KeyPair pair = null;
        try {
            // Generates a 1024-bit pair through the "BC" provider. Only NoSuchAlgorithmException
            // is caught here; a NoSuchProviderException propagates to the caller, and getPublicKey
            // and getPrivateKey catch and log it.
            SecureRandom random = new SecureRandom();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
            generator.initialize(1024, random);
            pair = generator.generateKeyPair();
            Key pubKey = pair.getPublic();
            Key privKey = pair.getPrivate();
            mPublicKey = (RSAPublicKey) pubKey;
            mPrivateKey = (RSAPrivateKey) privKey;
        } catch (NoSuchAlgorithmException e) {
            FLogger.error("Failed to create private/public key pair",this.getClass());
            FLogger.debugStackTrace(e,this.getClass());
            // Both keys are cleared so that callers see no key rather than half a pair.
            mPublicKey = null;
            mPrivateKey = null;
            return false;
        }
        // The new pair is saved with the current passphrase to the same place getKeyPair reads
        // from, so the next start loads it instead of generating another.
        byte[] publicKeyBytes = pair.getPublic().getEncoded();
        byte[] privateKeyBytes = pair.getPrivate().getEncoded();
        kp = new FKeyPair( publicKeyBytes , privateKeyBytes );
               
        switch ( mKeyLocation ) {
        case file:
        	kp.saveToFile( mPubKeyFile , mPrivKeyFile , mPassphrase );	    	
        	break;
        default:
        	kp.save( mPassphrase );
        	break;
        }
        
        return true;
	}
	
	/**
	 * Returns a map with "modulus" and "exponent" in it
	 * @return
	 */

	synchronized Map<String,byte[]> getPublicKeyMap() {
		// This call may trigger loading or generation; when no key results, the map is empty.
		// toByteArray is big-endian two's complement, so a 1024-bit modulus, whose top bit is
		// always set, yields 129 bytes with a leading zero.
		RSAPublicKey pubK = getPublicKey();
		Map<String,byte[]> res = new HashMap<String,byte[]>();
		if ( pubK == null )
			return res;
		res.put("modulus", pubK.getModulus().toByteArray());
		res.put("exponent", pubK.getPublicExponent().toByteArray());
		return res;
	}
	
	
	
	synchronized RSAPublicKey getPublicKey() {
		// Load errors are only logged, so callers must handle a null return.
		if ( mPublicKey == null ) {
			try {
				getKeyPair();
			} catch (Exception e) {
				FLogger.error("Error retrieving public key",this.getClass());
				FLogger.debugStackTrace(e,this.getClass());
			}
		}		
		return mPublicKey;
	}
	
	synchronized RSAPrivateKey getPrivateKey() {
		if ( mPrivateKey == null ) {
			try {
				getKeyPair();
			} catch (Exception e) {
				FLogger.error("Error retrieving private key",this.getClass());
				FLogger.debugStackTrace(e,this.getClass());
			}
		}		
		return mPrivateKey;
	}

	

	
	
	public synchronized String encrypt ( String plainText ) {
		
		
		// Null becomes an empty string, and text already starting with "{RSA}" is returned as is,
		// so repeated calls do not nest.
		if ( plainText == null )
			return "";
		
		// TODO We should do some better checks....
		if ( plainText.startsWith("{RSA}") )
			return plainText;
		
		// Called only for its loading side effect; the field is checked directly afterwards.
		getPublicKey();
		
		if ( mPublicKey == null )
			return plainText;
		
		// This value is what the catch branches return.
		String cypherText = "{RSA}" + plainText;
		try {
			// The whole text is encrypted in one RSA block. getBytes() uses the platform default
			// charset, as does new String in decrypt.
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE,mPublicKey);
			byte[] cypher = cipher.doFinal(plainText.getBytes());
			// The ciphertext is as long as the modulus: 128 bytes for a 1024-bit key, which Base64
			// turns into 172 characters.
			cypherText = new String( Base64Coder.encode(cypher) );
		} catch (NoSuchAlgorithmException e1) {
			FLogger.error("Failed to encrypt password",this.getClass());
			FLogger.debugStackTrace(e1,this.getClass());
			return cypherText;
		} catch (NoSuchPaddingException e1) {
			FLogger.error("Failed to encrypt password",this.getClass());
			FLogger.debugStackTrace(e1,this.getClass());
			return cypherText;
		} catch (InvalidKeyException e) {
			FLogger.error("Failed to encrypt password",this.getClass());
			FLogger.debugStackTrace(e,this.getClass());
			return cypherText;
		} catch (IllegalBlockSizeException e) {
			FLogger.error("Failed to encrypt password",this.getClass());
			FLogger.debugStackTrace(e,this.getClass());
			return cypherText;
		} catch (BadPaddingException e) {
			FLogger.error("Failed to encrypt password",this.getClass());
			FLogger.debugStackTrace(e,this.getClass());
			return cypherText;
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		
		// The prefix is what decrypt looks for, so a typical result is "{RSA}" followed by 172
		// characters.
		cypherText = "{RSA}" + cypherText;
		
		return cypherText;
	}
	
	
	
	public synchronized String decrypt ( String cypherText ) {
		// Null becomes an empty string.
		if ( cypherText == null )
			return "";
		
		// To ensure correct results, we better return
		// the input string !!!
		String plainText = cypherText;
		
		// Loads the keys if needed; with no private key, the input is returned unchanged, prefix
		// included.
		getPrivateKey();
		
		if ( mPrivateKey == null )
			return plainText;
		
		// We can't be sure that the input text is valid
		if ( cypherText.startsWith("{RSA}") ) {
			
			// Strips everything up to the first '}', the "{RSA}" marker. This stripped text is
			// what the catch branches return.
			plainText = cypherText.substring( cypherText.indexOf('}') + 1 );
			
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding", "BC");
				cipher.init(Cipher.DECRYPT_MODE,mPrivateKey);
				// decodeLines accepts Base64 split across lines.
				byte[] encBytes = Base64Coder.decodeLines( cypherText.substring( cypherText.indexOf('}') + 1 ) );
				byte[] plain = cipher.doFinal(encBytes);
				plainText = new String(plain);
			} catch (NoSuchAlgorithmException e) {
				FLogger.error("Failed to decrypt RSA encrypted password",this.getClass());
				FLogger.debugStackTrace(e,this.getClass());
				return plainText;
			} catch (NoSuchPaddingException e) {
				FLogger.error("Failed to decrypt RSA encrypted password",this.getClass());
				FLogger.debugStackTrace(e,this.getClass());
				return plainText;
			} catch (InvalidKeyException e) {
				FLogger.error("Failed to decrypt RSA encrypted password",this.getClass());
				FLogger.debugStackTrace(e,this.getClass());
				return plainText;
			} catch (IllegalBlockSizeException e) {
				FLogger.error("Failed to decrypt RSA encrypted password",this.getClass());
				FLogger.debugStackTrace(e,this.getClass());
				return plainText;
			} catch (BadPaddingException e) {
				FLogger.error("Failed to decrypt RSA encrypted password",this.getClass());
				FLogger.debugStackTrace(e,this.getClass());
				return plainText;
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			}
		}
		
		// Input without the prefix is passed through unchanged.
		return plainText;
	}
	
	/**
	 * Plain Base64 of the string, independent of the keys.
	 */
	String base64Encode ( String plainText ) {
		return Base64Coder.encodeString( plainText );
	}
	
	String base64Decode ( String encText ) throws IOException {
		return new String( Base64Coder.decodeLines( encText ) );
	}

}
