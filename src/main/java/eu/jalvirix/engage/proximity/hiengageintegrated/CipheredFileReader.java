/*
 * Decrypts files made of RSA PKCS#1 blocks with a public key obtained from KeysManager, loaded
 * either from a directory path or from the app context. Both overloads read the file 512 bytes at
 * a time, decrypt each block on its own with doFinal and collect the output in one ByteBuffer.
 * They then copy out a counted prefix as a String in the platform default charset. Any caught
 * crypto or I/O exception, or a null key, ends in a null result.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class CipheredFileReader {

	/**
	 * Each doFinal call gets exactly this many bytes, so it must match the ciphertext block length
	 * of the key.
	 */
	private static final int BLOCK_SIZE = 512;

	static String deChipherFile(String filePath, String fileName) {
		try {
			PublicKey pub =
			        KeysManager
			                .LoadPublicKey(filePath, "RSA");
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			String buffer1 = "";
			if (pub != null) {
				cipher.init(Cipher.DECRYPT_MODE, pub);
				String fname = filePath + "/" + fileName;
				FileInputStream fs = new FileInputStream(fname);
				ByteBuffer byteBuffer;
				int rbytes;

				// Sized to the bytes available at open; PKCS#1 padding makes each decrypted block
				// shorter than its 512-byte input, so the output fits in that space.
				byteBuffer = ByteBuffer.allocate(fs.available());

				// the file is decrypted one RSA block at a time
				byte[] input = new byte[BLOCK_SIZE];
				int t = 0;
				// The full 512-byte array goes to doFinal whatever read returned, so the file is
				// expected to hold whole blocks only.
				while ((rbytes = fs.read(input)) != -1) {
					byte[] output = cipher.doFinal(input);
					byteBuffer.put(output);
					// t counts plaintext bytes, e.g. two blocks decrypting to 100 bytes each give
					// t = 200.
					t = t + output.length;
				}
				fs.close();
				// Reads by absolute index because put has moved the buffer's position past the
				// data.
				byte[] dst = new byte[t];
				for (int k = 0; k < t; k++)
					dst[k] = byteBuffer.get(k);
				buffer1 = new String(dst);

				System.out.println(buffer1);
				return buffer1;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same as the path overload, except the key comes from the context and the file from
	 * app-private storage, and the result is as long as the ciphertext, so it ends in NUL
	 * characters.
	 */
	static String deChipherFile(Context context, String fileName) {
		try {
			PublicKey pub =
			        KeysManager
			                .LoadPublicKey(context, "RSA");
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			String buffer1 = "";
			if (pub != null) {
				cipher.init(Cipher.DECRYPT_MODE, pub);
				FileInputStream fs = context.openFileInput(fileName);
				ByteBuffer byteBuffer;
				int rbytes;

				byteBuffer = ByteBuffer.allocate(fs.available());

				// the file is decrypted one RSA block at a time
				byte[] input = new byte[BLOCK_SIZE];
				int t = 0;
				while ((rbytes = fs.read(input)) != -1) {
					byte[] output = cipher.doFinal(input);
					byteBuffer.put(output);
					// Here t grows by bytes read, e.g. two full blocks give t = 1024 whatever the
					// plaintext length.
					t = t + rbytes;
				}
				fs.close();
				byte[] dst = new byte[t];
				for (int k = 0; k < t; k++)
					dst[k] = byteBuffer.get(k);
				buffer1 = new String(dst);

				return buffer1;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}

}
