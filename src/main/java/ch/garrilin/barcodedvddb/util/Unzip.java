package ch.garrilin.barcodedvddb.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Counterpart of ZipFileCreator: restores the cover images of a backup zip.
 */
public class Unzip {
	private static final int BUFFER = 2048;

	/**
	 * The zip lies in a folder below the app data root (root/backup/), and its flat entries
	 * "<ean>.jpg" go back to root/images/, beside that folder, replacing existing files. Any
	 * failure is only printed, like in ZipFileCreator.
	 */
	public static void unzip(File zipFile) {
		File imagesDir = new File(zipFile.getParentFile().getParentFile(), "/images/");
		imagesDir.mkdirs();

		try {
			ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
			try {
				byte data[] = new byte[BUFFER];
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					// Entries hold only the file name.
					File imageFile = new File(imagesDir, new File(entry.getName()).getName());
					Log.v("Decompress", "Restoring: " + imageFile.getName());
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(imageFile), BUFFER);
					try {
						int count;
						while ((count = in.read(data, 0, BUFFER)) != -1) {
							out.write(data, 0, count);
						}
					} finally {
						out.close();
					}
					in.closeEntry();
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
