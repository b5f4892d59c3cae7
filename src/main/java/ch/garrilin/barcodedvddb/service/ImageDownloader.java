/*
 * Copies the image at a DetailsImage's URL into its local file and creates missing parent folders
 * first. Connecting and reading each time out after ten seconds, and data moves through a 10 KB
 * buffer. On any failure the partial file is deleted and an IOException is thrown, and every
 * stream that was opened is closed in finally.
 */
package ch.garrilin.barcodedvddb.service;

import android.util.Log;

import ch.garrilin.barcodedvddb.model.DetailsImage;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloader {
    private static final int MILLIS = 1000;

    public void download(DetailsImage detailsImage) throws IOException {
        URL url;
        InputStream in = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {
            Log.d(ImageDownloader.class.getSimpleName(), detailsImage.getUrl());
            url = new URL(detailsImage.getUrl());
            final URLConnection conn = url.openConnection();
            // 10 * MILLIS is ten seconds in milliseconds, used for both timeouts.
            conn.setConnectTimeout(10 * MILLIS);
            conn.setReadTimeout(10 * MILLIS);
            conn.setDoInput(true);
            in = conn.getInputStream();
            bis = new BufferedInputStream(conn.getInputStream());

            // mkdirs creates every missing folder on the path, since FileOutputStream fails if the
            // parent does not exist.
            if (!detailsImage.getLocalFile().getParentFile().exists()) {
                detailsImage.getLocalFile().getParentFile().mkdirs();
            }

            fos = new FileOutputStream(detailsImage.getLocalFile());
            int count = 0;
            int size = 10240;

            byte data[] = new byte[size];

            // count starts at 0, so the first pass writes nothing and only reads. Each later pass
            // writes the bytes from the read before, and read returning -1 at the end of the
            // stream ends the loop before -1 could reach write.
            while (count != -1) {
                fos.write(data, 0, count);
                count = bis.read(data, 0, size);
            }

        } catch (Exception e) {
            // On any failure the partly written file is removed so no incomplete image stays on
            // disk. The failure then reaches the caller as an IOException.
            e.printStackTrace();

            if (detailsImage.getLocalFile().exists()) {
                detailsImage.getLocalFile().delete();
            }
            // IOExceptions pass through unchanged; anything else is wrapped, so the method only
            // declares IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            // Each stream is closed in its own try, so one failing close does not leave the others
            // open.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e1) {
                    Log.d(ImageDownloader.class.getSimpleName(), "Cannot close bis");
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    Log.d(ImageDownloader.class.getSimpleName(), "Cannot close in");
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.d(ImageDownloader.class.getSimpleName(), "Cannot close fos");
                }
            }
        }
        Log.d(ImageDownloader.class.getSimpleName(), "Image downloaded successfully");
    }
}
