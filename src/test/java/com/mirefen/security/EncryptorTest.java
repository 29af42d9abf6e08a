/*
 * Tests Encryptor's shared static settings (password, salt, output format) together with its
 * encryption, decryption, comparison and key methods, and its command-line entry point run as a
 * child process. Each test changes those static fields, so setUp puts them back first. Ciphers are
 * checked in both Base64 and hex form.
 */
package com.mirefen.security;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.xml.bind.DatatypeConverter;

import org.junit.Before;
import org.junit.Test;

import com.mirefen.security.Encryptor.OutputFormat;

public class EncryptorTest {

	private static final String TEXT = "meet at noon";

	/**
	 * Runs before every test so that changes made by one test never reach the next.
	 */
	@Before
	public void setUp(){
		Encryptor.DATA_ENCYPT_PASSWORD = "s3cret";
		Encryptor.DATA_ENCRYPT_SALT = "pepper";
		Encryptor.OUTPUT_FORMAT = OutputFormat.BASE64_STRING;
	}

	@Test
	public void utilityPrintsCiphersThatDecryptToTheText() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String command = java + " -cp " + System.getProperty("java.class.path") + " com.mirefen.security.Encryptor";
		// The utility runs under script so that it gets a pseudo-terminal; the /dev/null
		// typescript throws the recording away, and -e passes on the child's exit code.
		Process process = new ProcessBuilder("script", "-qec", command, "/dev/null").redirectErrorStream(true).start();
		try(OutputStream in = process.getOutputStream()){
			// The answers are written in prompt order, and closing the stream ends the input.
			in.write(("N\n" + TEXT + "\nopen sesame\nsea salt\n").getBytes(StandardCharsets.UTF_8));
		}
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The captured output is the failure message, so a failure shows what the utility printed.
		assertEquals(output, 0, process.waitFor());

		// Decrypting works only with the password and salt that were typed in, which proves the
		// utility used them.
		Encryptor.DATA_ENCYPT_PASSWORD = "open sesame";
		Encryptor.DATA_ENCRYPT_SALT = "sea salt";
		assertEquals(TEXT, Encryptor.decryptText(printed("Base64 String --> ", output)));
		// The hex cipher is decrypted only after the format is switched, so decryptText reads its
		// input in the current format.
		Encryptor.OUTPUT_FORMAT = OutputFormat.HEX_STRING;
		assertEquals(TEXT, Encryptor.decryptText(printed("Hex String -->  ", output)));
	}

	private static String printed(String label, String output){
		// Quoting makes the label match literally, spacing included; the cipher is the run of
		// non-whitespace after it.
		Matcher matcher = Pattern.compile(Pattern.quote(label) + "(\\S+)").matcher(output);
		assertTrue(output, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void encryptAndDecryptRoundTripInBothFormats(){
		String base64 = Encryptor.encryptText(TEXT);
		assertEquals(TEXT, Encryptor.decryptText(base64));
		assertEquals(TEXT, Encryptor.decryptText(Encryptor.encryptText(TEXT, "rock salt"), "rock salt"));

		Encryptor.OUTPUT_FORMAT = OutputFormat.HEX_STRING;
		String hex = Encryptor.encryptText(TEXT);
		// Both forms must encode identical bytes, so encryption is expected to give the same
		// result for the same password and salt.
		assertEquals(DatatypeConverter.printHexBinary(Base64.getDecoder().decode(base64)), hex);
		assertEquals(TEXT, Encryptor.decryptText(hex));
		assertEquals(TEXT, Encryptor.decryptText(Encryptor.encryptText(TEXT, "rock salt"), "rock salt"));

		Encryptor.DATA_ENCYPT_PASSWORD = null;
		assertThrows(RuntimeException.class, () -> Encryptor.encryptText(TEXT));
		assertThrows(RuntimeException.class, () -> Encryptor.encryptText(TEXT, "rock salt"));
	}

	@Test
	public void isPlainCipherEqualsComparesTheDecryptedText(){
		String cipher = Encryptor.encryptText(TEXT);
		assertTrue(Encryptor.isPlainCipherEquals(TEXT, cipher));
		assertFalse(Encryptor.isPlainCipherEquals("meet at dawn", cipher));
		// A cipher made with a different salt gives false rather than an exception.
		assertFalse(Encryptor.isPlainCipherEquals(TEXT, Encryptor.encryptText(TEXT, "paprika")));
	}

	@Test
	public void secretKeyIsAes128AndDependsOnTheSalt() throws Exception {
		SecretKey key = Encryptor.getSecretEncryptionKey();
		assertEquals("AES", key.getAlgorithm());
		// The key is 16 bytes, which is AES-128; the no-argument overload matches the key made
		// from the salt set in setUp.
		assertEquals(16, key.getEncoded().length);
		assertArrayEquals(key.getEncoded(), Encryptor.getSecretEncryptionKey("pepper").getEncoded());
		assertFalse(Arrays.equals(key.getEncoded(), Encryptor.getSecretEncryptionKey("paprika").getEncoded()));
	}

	@Test
	public void decryptWithWrongSaltThrowsTheCipherError(){
		String cipher = Encryptor.encryptText(TEXT);
		Exception ex = assertThrows(RuntimeException.class, () -> Encryptor.decryptText(cipher, "paprika"));
		// The cipher's failure is wrapped in a RuntimeException, and the original cause is kept.
		assertTrue(ex.getCause() instanceof BadPaddingException);
		Encryptor.DATA_ENCRYPT_SALT = "paprika";
		assertThrows(RuntimeException.class, () -> Encryptor.decryptText(cipher));
	}
}
