/*
 * Copies a file byte for byte through an 8 KB buffer, closing both streams even when reading or
 * writing throws.
 */
package ch.garrilin.barcodedvddb.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileUtil {

	private static final int BUFFER = 8192;

	/**
	 * Copies src to dst, replacing dst and creating its folder if needed.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		// If the folder cannot be created, the FileOutputStream below throws
		// FileNotFoundException.
		if (dst.getParentFile() != null && !dst.getParentFile().exists()) {
			dst.getParentFile().mkdirs();
		}
		InputStream in = new FileInputStream(src);
		try {
			// Opened inside the outer try, so src is closed even when dst cannot be opened.
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[BUFFER];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
