/*
 * Stands in for: the pictures of the image hosts (TMDb images, TheTVDB banners, Cover Art Archive, Amazon, Google
 * Books, ean.bz covers). Generates small real JPEGs (headless, no text), the same bytes for the same key.
 */
package stubs.web;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Pictures {

	private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<String, byte[]>();

	private Pictures() {
	}

	static byte[] jpeg(String key, int width, int height) throws IOException {
		String cacheKey = key + "@" + width + "x" + height;
		byte[] bytes = CACHE.get(cacheKey);
		if (bytes == null) {
			bytes = draw(key, width, height);
			CACHE.put(cacheKey, bytes);
		}
		return bytes;
	}

	private static byte[] draw(String key, int width, int height) throws IOException {
		int hash = key.hashCode();
		Color a = Color.getHSBColor((hash & 0xff) / 255f, 0.55f, 0.85f);
		Color b = Color.getHSBColor(((hash >> 8) & 0xff) / 255f, 0.65f, 0.35f);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setPaint(new GradientPaint(0, 0, a, width, height, b));
			g.fillRect(0, 0, width, height);
			g.setColor(Color.getHSBColor(((hash >> 16) & 0xff) / 255f, 0.3f, 0.95f));
			int bars = 3 + ((hash >>> 24) % 4);
			for (int i = 0; i < bars; i++) {
				g.fillRect(width / 8, height / 6 + i * height / (bars * 2 + 2), width * 3 / 4, Math.max(1, height / 30));
			}
		} finally {
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, "jpg", out)) {
			throw new IOException("No JPEG writer");
		}
		return out.toByteArray();
	}
}
