/*
 * Writes the given files into one zip archive. Each file becomes an entry named by its bare file
 * name and is copied in 2048-byte chunks.
 */
package ch.garrilin.barcodedvddb.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileCreator {
	private File zipFile;

	private File[] files;
	private static final int BUFFER = 2048;

	public ZipFileCreator(File[] files, File zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	public void zip() {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < files.length; i++) {
				Log.v("Compress", "Adding: " + files[i].getName());
				FileInputStream fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, BUFFER);

				// Only the file name is used, so same-named files from different folders clash;
				// the resulting exception ends the loop and lands in the catch below.
				ZipEntry entry = new ZipEntry(files[i].getName());
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
			// Closing finishes the archive; if an exception comes first, this close is skipped.
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
