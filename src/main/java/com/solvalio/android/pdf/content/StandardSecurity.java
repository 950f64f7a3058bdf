/*
 * Checks a password against an encryption dictionary and derives the file key. Each string or
 * stream is then encrypted or decrypted with a key mixed from that file key and the object's
 * number and generation. The constructor first tries the password as the owner password,
 * recovering the padded user password from /O, and then as the user password. A match on either
 * sets key, and owner records which path matched. decrypt and encrypt share crypt, which picks
 * RC4, AES-CBC or no change from the string or stream method.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler, revisions 2 to 4: RC4 (40 to 128 bits) and AES-128.
 */
class StandardSecurity {

	/**
	 * Fixed 32 bytes that pad appends to short passwords; also used in the /U check.
	 */
	private static final byte[] PAD = { (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E,
			(byte) 0x75, (byte) 0x8A, (byte) 0x41, (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56,
			(byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08, (byte) 0x2E, (byte) 0x2E, (byte) 0x00,
			(byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80, (byte) 0x2F, (byte) 0x0C,
			(byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A };

	/** Crypt methods: none, RC4, AES. */
	private static final int NONE = 0, RC4 = 1, AES = 2;

	/**
	 * The /P permission bits as a signed int, passed on to PDFPermissions by XRefReader.
	 */
	int p;
	/**
	 * True when the password matched on the owner path.
	 */
	boolean owner;
	private byte[] key;
	/**
	 * Stay RC4 unless V is 4, when they come from the /CF filters named by /StrF and /StmF.
	 */
	private int stringMethod = RC4, streamMethod = RC4;

	StandardSecurity(PdfDictionary enc, byte[] id, String password) throws PDFException {
		int v = enc.getInt("V", 0), r = enc.getInt("R", 2);
		if (!"Standard".equals(enc.getName("Filter")) || r < 2 || r > 4)
			throw new PDFException("Unsupported security handler.");
		// Key length in bytes is 5 for revision 2. Otherwise it is /Length divided by 8, with
		// /Length defaulting to 128 for V 4 and 40 otherwise; /Length 128 gives 16.
		int len = r == 2 ? 5 : enc.getInt("Length", v == 4 ? 128 : 40) / 8;
		if (v == 4) {
			stringMethod = cryptMethod(enc, enc.getName("StrF"));
			streamMethod = cryptMethod(enc, enc.getName("StmF"));
		}
		byte[] o = ((PdfString) enc.get("O")).getBytes(), u = ((PdfString) enc.get("U")).getBytes();
		p = enc.getInt("P", 0);
		PdfObject meta = enc.get("EncryptMetadata");
		// Only an explicit false counts; a missing entry means metadata is encrypted.
		boolean noMeta = meta instanceof PdfBoolean && !((PdfBoolean) meta).booleanValue();
		// A null password is treated as empty; ISO-8859-1 turns each character into one byte.
		byte[] pw = (password == null ? "" : password).getBytes(StandardCharsets.ISO_8859_1);

		// Algorithm 7: the owner password unlocks the padded user password held in /O.
		byte[] h = md5(pad(pw));
		for (int i = 0; r >= 3 && i < 50; i++)
			h = md5(h);
		// /O is decrypted on a copy, so o stays intact for the key hash in userKey.
		byte[] userPw = o.clone();
		// Revision 2 runs RC4 once with the hash key; later revisions run 20 passes, i from 19
		// down to 0, each with every key byte XORed with i.
		for (int i = r == 2 ? 0 : 19; i >= 0; i--)
			rc4(xor(Arrays.copyOf(h, len), i), userPw);
		// Because the owner path is tried first, a password valid for both sides sets owner to
		// true.
		if ((key = userKey(userPw, o, u, id, r, len, noMeta)) != null)
			owner = true;
		else if ((key = userKey(pw, o, u, id, r, len, noMeta)) == null)
			throw new PDFException("Incorrect password.");
	}

	private static int cryptMethod(PdfDictionary enc, String filter) {
		PdfDictionary cf = enc.getDictionary("CF");
		PdfDictionary f = cf == null || filter == null ? null : cf.getDictionary(filter);
		String cfm = f == null ? null : f.getName("CFM");
		// Only AESV2 and V2 are recognised; a filter not found in /CF, or any other CFM, gives
		// NONE, and data then passes through unchanged.
		return "AESV2".equals(cfm) ? AES : "V2".equals(cfm) ? RC4 : NONE;
	}

	/** Algorithms 2, 4 and 5: the file key when pw is the user password, else null. */
	private byte[] userKey(byte[] pw, byte[] o, byte[] u, byte[] id, int r, int len, boolean noMeta) {
		// /P as four little-endian bytes.
		byte[] pb = { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) };
		// With revision 4 and unencrypted metadata, four 0xFF bytes join the hash.
		byte[] h = md5(pad(pw), o, pb, id, r >= 4 && noMeta ? new byte[] { -1, -1, -1, -1 } : new byte[0]);
		// Revision 3 and up rehash the first len bytes 50 more times.
		for (int i = 0; r >= 3 && i < 50; i++)
			h = md5(Arrays.copyOf(h, len));
		byte[] k = Arrays.copyOf(h, len), check;
		if (r == 2) {
			check = rc4(k, PAD.clone());
		} else {
			// Hash of the padding and file ID, then 20 RC4 passes with the key bytes XORed with 0
			// to 19.
			check = md5(PAD, id);
			for (int i = 0; i < 20; i++)
				rc4(xor(k.clone(), i), check);
		}
		// Revision 2 compares all 32 bytes with /U; later revisions compare only the first 16.
		int n = r == 2 ? 32 : 16;
		return Arrays.equals(Arrays.copyOf(check, n), Arrays.copyOf(u, n)) ? k : null;
	}

	byte[] decrypt(byte[] data, int num, int gen, boolean string) throws PDFException {
		return crypt(data, num, gen, string, false);
	}

	/** Encrypts a string of object num gen, as decrypt undoes it (AES with a fresh IV in front). */
	byte[] encrypt(byte[] data, int num, int gen) throws PDFException {
		return crypt(data, num, gen, true, true);
	}

	private byte[] crypt(byte[] data, int num, int gen, boolean string, boolean encrypt) throws PDFException {
		int method = string ? stringMethod : streamMethod;
		if (method == NONE)
			return data;
		// The object key is the file key plus the low three bytes of num and the low two of gen,
		// little-endian, plus four fixed bytes for AES. This is hashed with MD5 and cut to key
		// length + 5, at most 16: a 5-byte file key gives a 10-byte key, and a 16-byte file key
		// gives 16.
		byte[] k = Arrays.copyOf(key, key.length + (method == AES ? 9 : 5));
		k[key.length] = (byte) num;
		k[key.length + 1] = (byte) (num >> 8);
		k[key.length + 2] = (byte) (num >> 16);
		k[key.length + 3] = (byte) gen;
		k[key.length + 4] = (byte) (gen >> 8);
		if (method == AES)
			System.arraycopy(new byte[] { 's', 'A', 'l', 'T' }, 0, k, key.length + 5, 4);
		k = Arrays.copyOf(md5(k), Math.min(key.length + 5, 16));
		// RC4 runs on a copy, so the caller's array is left unchanged.
		if (method == RC4)
			return rc4(k, data.clone());
		// AES data shorter than the 16-byte IV decrypts to an empty array instead of failing.
		if (!encrypt && data.length < 16)
			return new byte[0];
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			if (encrypt) {
				// Each call draws a fresh random IV and stores it in front of the ciphertext;
				// decryption reads the IV back from the first 16 bytes.
				byte[] iv = new byte[16];
				new java.security.SecureRandom().nextBytes(iv);
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
				byte[] out = c.doFinal(data);
				byte[] all = Arrays.copyOf(iv, 16 + out.length);
				System.arraycopy(out, 0, all, 16, out.length);
				return all;
			}
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(data, 0, 16));
			return c.doFinal(data, 16, data.length - 16);
		} catch (GeneralSecurityException e) {
			throw new PDFException("Error decrypting.", e);
		}
	}

	private static byte[] pad(byte[] pw) {
		// Copies up to 32 password bytes and fills the rest from the start of PAD; a 40-byte
		// password keeps only its first 32 bytes.
		byte[] r = Arrays.copyOf(pw, 32);
		System.arraycopy(PAD, 0, r, Math.min(32, pw.length), 32 - Math.min(32, pw.length));
		return r;
	}

	/**
	 * Changes k in place and returns it, so callers pass a copy when they still need the original.
	 */
	private static byte[] xor(byte[] k, int x) {
		for (int i = 0; i < k.length; i++)
			k[i] ^= x;
		return k;
	}

	private static byte[] md5(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (byte[] part : parts)
				md.update(part);
			return md.digest();
		} catch (GeneralSecurityException e) {
			// MD5 is a required algorithm on every Java platform, so this is not expected to
			// happen.
			throw new IllegalStateException(e);
		}
	}

	/** RC4 in place; returns data. */
	static byte[] rc4(byte[] k, byte[] data) {
		// Key schedule: permutes 0..255, taking key bytes in turn.
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (k[i % k.length] & 0xFF)) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		// Each data byte is XORed with the next keystream byte, so running again with the same key
		// undoes it.
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			data[n] ^= s[(s[i] + s[j]) & 0xFF];
		}
		return data;
	}
}
