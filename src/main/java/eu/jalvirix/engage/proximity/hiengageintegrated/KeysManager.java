package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Loads the SDK's public key, kept as the X.509 (DER) file KEY_FILE: an asset of the app, or a
 * file in the folder of the ciphered files. No key ships with this project, so both return null.
 */
class KeysManager {

	static final String KEY_FILE = "public.key";

	static PublicKey LoadPublicKey(Context context, String alg)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		InputStream in;
		try {
			in = context.getResources().getAssets().open(KEY_FILE);
		} catch (FileNotFoundException e) {
			return null;
		}
		return readKey(in, alg);
	}

	static PublicKey LoadPublicKey(String path, String alg)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		File file = new File(path, KEY_FILE);
		if (!file.exists())
			return null;
		return readKey(new FileInputStream(file), alg);
	}

	private static PublicKey readKey(InputStream in, String alg)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(out.toByteArray()));
	}
}
