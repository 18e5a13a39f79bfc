/*
 * Downloads an image from a URL, decodes it into a Bitmap and keeps it in a static in-memory cache
 * keyed by the URL string. getImageFromUrl checks the cache first, then opens a connection, picks
 * a downsampling factor from the reported content length and the device model flag, and decodes
 * through FlushedInputStream. Cache entries are soft references, so the garbage collector may
 * clear them, and a later call then downloads the image again.
 */
package com.garlavo.android.framework.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.client.HttpResponseException;

public class ImageFetch {

	public static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			// When the wrapped stream skips nothing, one byte is read instead so progress
			// continues; the loop ends early only when that read returns -1, so the count returned
			// is below n only at end of stream.
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int oneByte = read();
					if (oneByte < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1;// we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * Set once at class load from the device model; it lowers the size threshold for downsampling
	 * below.
	 */
	static boolean isNexus = false;

	static {
		String model = Build.MODEL;
		if (model != null) {
			if (model.toLowerCase().indexOf("nexus") != -1) {
				isNexus = true;
			}
		}
	}

	static HashMap<String, SoftReference<Bitmap>> imageCache;

	static {
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	public static Bitmap getImageFromUrl(String url) throws Exception {
		Bitmap bm = null;
		if (imageCache.containsKey(url)) {
			SoftReference<Bitmap> imageSoftReference = imageCache.get(url);
			if (imageSoftReference != null)
				bm = imageSoftReference.get();
			if (bm != null) {
				return bm;
			}
		}

		try {
			// Up to five passes: a pass that decodes a null bitmap downloads again, and a non-null
			// bitmap is cached at the start of the following pass, which then stops.
			for (int i = 0; i < 5; i++) {
				if (bm != null) {
					SoftReference<Bitmap> imageSoftReference = new SoftReference<Bitmap>(bm);
					imageCache.put(url, imageSoftReference);
					break;
				}

				URL imageURL = new URL(url);
				URLConnection conn = imageURL.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				boolean resample = false;
				// An unknown length of -1 never triggers resampling; inSampleSize 2 halves width
				// and height, so a 60000-byte image on a Nexus model decodes with a quarter of its
				// pixels.
				int length = conn.getContentLength();
				if (isNexus) {
					if (length > 20000) {
						resample = true;
					}
				} else {
					if (length > 100000) {
						resample = true;
					}
				}
				if (resample) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					bm = BitmapFactory.decodeStream(new FlushedInputStream(is), null, options);
				} else {
					bm = BitmapFactory.decodeStream(new FlushedInputStream(is));
				}
				is.close();
			}
		} catch (HttpResponseException httpe) {
			if (httpe.getStatusCode() == 404) {

				throw new Exception(httpe);
			} else {

				throw new Exception(httpe);
			}
		} catch (Exception e) {

			throw new Exception(e);
		}
		return bm;
	}
}
