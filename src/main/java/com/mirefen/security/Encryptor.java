/*
 * Derives an AES key from a password and salt with PBKDF2, then encrypts or decrypts text and
 * writes the ciphertext as Base64 or hex. The password, default salt and output format are public
 * static fields shared by every call, so they must be set before encrypting or decrypting. main
 * fills them from the console and encrypts the same text once for each format. Decryption reads
 * the format field too, so it must hold the same value that was used to encrypt.
 */
package com.mirefen.security;

import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public final class Encryptor {

	/**
	 * Every key derivation reads this field, including the overloads that take an explicit salt;
	 * if it is null, toCharArray throws.
	 */
	public static String DATA_ENCYPT_PASSWORD;
	public static String DATA_ENCRYPT_SALT;
	public static OutputFormat OUTPUT_FORMAT;
	
	public enum OutputFormat{
		BASE64_STRING,
		HEX_STRING
	}
	
	public static void main(String[] args){
		
		String inputOption;
		String plainText = "";

		System.out.println("\r\n\r\nEncryption Utility");
		System.out.println("\r\n(c)2018. DevOps, Example Corp. All rights reserved.\r\n");
		System.out.println("======================================================.\r\n");

		System.out.print("Show text to encrypt? (Default=N) : ");
		inputOption = System.console().readLine();
		
		System.out.print("Enter text to encrypt : ");										
		
		// Only an exact uppercase "Y" echoes the typed text; any other answer, including an empty
		// line, reads it without echo.
		if( "Y".equals(inputOption) ){
			plainText = System.console().readLine();
		}else{
			plainText = new String(System.console().readPassword());
		}
			
		
		System.out.print("Enter encrypt password : ");
		DATA_ENCYPT_PASSWORD = System.console().readLine();
		

		System.out.print("Enter encrypt salt : ");
		DATA_ENCRYPT_SALT = System.console().readLine();

		
		OUTPUT_FORMAT = OutputFormat.BASE64_STRING;
		String base64enc = encryptText(plainText);
		
		System.out.println("\r\nEncryption completed! Please see results below:\r\n");
		System.out.println("Base64 String --> " + base64enc + "\r\n" );
		
		// The key and plaintext are the same for both calls, so switching this field between them
		// is what selects the second encoding.
		OUTPUT_FORMAT = OutputFormat.HEX_STRING;
		String hexenc = encryptText(plainText);
		
		System.out.println("Hex String -->  " + hexenc);
		
	}
	
	public static SecretKey getSecretEncryptionKey() throws Exception {
		return getSecretEncryptionKey(DATA_ENCRYPT_SALT);
	}
	
	public static SecretKey getSecretEncryptionKey(String salt) throws Exception {
	    	
		  SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		   // 65536 PBKDF2 iterations yield 128 bits, so the AES key is 16 bytes; the salt bytes
		   // come from the platform default charset.
		   KeySpec spec = new PBEKeySpec(DATA_ENCYPT_PASSWORD.toCharArray(), salt.getBytes(), 65536, 128);
		   SecretKey derivedKey = factory.generateSecret(spec);
		   return new SecretKeySpec(derivedKey.getEncoded(), "AES");
		   
	    }
	    
	    private static String encryptText(String plainText, SecretKey secKey) throws Exception{
	
	      // plain "AES" uses the provider's default mode and padding
	        Cipher aesCipher = Cipher.getInstance("AES");
	        aesCipher.init(Cipher.ENCRYPT_MODE, secKey);
	        byte[] byteCipherText = aesCipher.doFinal(plainText.getBytes());
	        
	        // The encoded length follows from the ciphertext length: 16 bytes become 32 uppercase
	        // hex characters or 24 Base64 characters. A null OUTPUT_FORMAT makes this switch throw
	        // NullPointerException.
	        switch(OUTPUT_FORMAT){
	        	case BASE64_STRING: return bytesToBase64String(byteCipherText);
	        	case HEX_STRING: return bytesToHexString(byteCipherText);
	        	default: return "";
	        }
	        
	    }
	    
	    public static String encryptText(String plainText)  {
	    	try{
	    		return  encryptText(plainText,  getSecretEncryptionKey());
	    	}catch(Exception ex){
	    		// Checked crypto exceptions are wrapped as unchecked ones, so callers need no
	    		// throws clause.
	    		throw new RuntimeException(ex);
	    	}
	    }
	    
	    public static String encryptText(String plainText, String salt)  {	    	
	    	try{
	    		return  encryptText(plainText,  getSecretEncryptionKey(salt));
	    	}catch(Exception ex){
	    		throw new RuntimeException(ex);
	    	}	    
	    }
	    
	    
	    private static String decryptText(String cipherText, SecretKey secKey) throws Exception{
	
	        Cipher aesCipher = Cipher.getInstance("AES");
	        aesCipher.init(Cipher.DECRYPT_MODE, secKey);
	        
	        byte[] byteCipherText = null;
	        
	        switch(OUTPUT_FORMAT){
	        	case BASE64_STRING: byteCipherText = base64StringToBytes(cipherText); break;
	        	case HEX_STRING: byteCipherText = hexStringToBytes(cipherText); break;        	
	        }
	        	                
	        // A wrong password, salt or format usually fails here or during decoding with an
	        // exception, which the public overloads wrap.
	        byte[] bytePlainText = aesCipher.doFinal(byteCipherText);
	        
	        // The plaintext bytes are decoded with the platform default charset, the same charset
	        // encryptText used to produce them.
	        return new String(bytePlainText);
	    }
	    
public static String decryptText(String cipherText) {
		
		try{
	    		return  decryptText(cipherText,  getSecretEncryptionKey());
	    	}catch(Exception ex){
	    		throw new RuntimeException(ex);
	    	}
	    }
	
	    public static String decryptText(String cipherText, String salt) {
	    
	    	try{
	    		return decryptText(cipherText, getSecretEncryptionKey(salt));
	    	}catch(Exception ex){
	    		throw new RuntimeException(ex);
	    	}	    
	    }
	    
	    private static String bytesToHexString(byte[] bytes){		    
	    	return DatatypeConverter.printHexBinary(bytes);
	    }
	    
	    private static String bytesToBase64String(byte[] bytes){		    
	    	return Base64.getEncoder().encodeToString(bytes);
	    }
	    
	    private static byte[] base64StringToBytes(String base64String){		    
	    	return Base64.getDecoder().decode(base64String);
	    }
	    
	    private static byte[] hexStringToBytes(String hexString){		    
	    	return DatatypeConverter.parseHexBinary(hexString);
	    }
	    
	    /**
	     * This decrypts with the default salt field, and any decoding or decryption failure counts
	     * as a mismatch, so it returns false instead of throwing.
	     */
	    public static boolean isPlainCipherEquals(String plainText, String cipherText){
	    	try{
	    		return decryptText(cipherText).equals(plainText);
	    	}catch(RuntimeException ex){
	    		return false;
	    	}
	    }

	    
}
