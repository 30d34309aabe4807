/*
 * Computes MD5 digests of a file or a string and renders them as lowercase hexadecimal, two
 * characters per byte. fileMd5 and md5 share toHex, while shortMd5 does its own conversion and
 * keeps only the middle 16 characters. Errors are printed and turned into a null or empty result
 * rather than thrown.
 */
package app.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	public static String fileMd5(File file) {
		FileInputStream in = null;
		String hex = null;
		try {
			in = new FileInputStream(file);  
			// Maps the whole file read-only instead of reading it in chunks; any failure here or
			// in hashing leaves hex null, and that null is returned.
			MappedByteBuffer byteBuffer = in.getChannel().map (FileChannel.MapMode.READ_ONLY, 0, file.length());  
			MessageDigest md5 = MessageDigest.getInstance("MD5");  
			md5.update(byteBuffer);  
			byte[] digest = md5.digest();
			hex = toHex(digest);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return hex;
	}
	
	public static String md5(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so the same text can hash differently
			// on hosts whose defaults differ; shortMd5 always uses UTF-8.
			byte[] bits = md5.digest(text.getBytes());
			return toHex(bits);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private static String toHex(byte[] bits) {
		StringBuffer enbuf = new StringBuffer();
        for (int i = 0; i < bits.length; i++) {
                int a = bits[i] & 0xff;
                // Pads values below 16 so every byte yields two characters, e.g. 0x0a gives "0a"
                // rather than "a", which keeps a 16-byte digest at 32 characters.
                if (a < 16) {
                        enbuf.append("0");
                }
                enbuf.append(Integer.toHexString(a));
        }
        return enbuf.toString();
	}

	public static String shortMd5(String text) {
		byte[] bits;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			bits = md5.digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		StringBuilder sb = new StringBuilder(bits.length * 2);
		for (byte b : bits) {
			int a = b & 0xff;
			if (a < 16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(a));
		}
		// Keeps hex characters 8 through 23 of the 32, which are digest bytes 4 to 11.
		return sb.substring(8, 24);
	}
}
