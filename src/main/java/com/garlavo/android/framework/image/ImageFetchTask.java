/*
 * Runs an image download off the main thread and hands the bitmap to a listener. doInBackground
 * calls ImageFetch.getImageFromUrl and turns any exception into a null result; onPostExecute, run
 * by AsyncTask on the UI thread, passes that result, null included, to the listener.
 * SimpleFetchListener is a ready-made listener that shows a view with the bitmap.
 */
package com.garlavo.android.framework.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

public class ImageFetchTask extends AsyncTask<Void, Void, Bitmap> {

	private String url;
	private ImageFetchListener listener;

	/**
	 * The listener is read only in onPostExecute, so it must be set before the task finishes.
	 */
	public void setListener(ImageFetchListener listener) {
		this.listener = listener;
	}

	protected void notifyListener(Bitmap bitmap) {
		if (listener != null) {
			listener.success(bitmap);
		}
	}

	public ImageFetchTask(String url) {
		this.url = url;
	}

	@Override
	public void onPreExecute() {

	}

	@Override
	public Bitmap doInBackground(Void... arg0) {
		Bitmap bitmap = null;
		try {
			bitmap = ImageFetch.getImageFromUrl(url);
		} catch (Exception e) {

		}
		return bitmap;
	}

	@Override
	public void onPostExecute(Bitmap result) {
		notifyListener(result);
	}

	public interface ImageFetchListener {
		public void success(Bitmap bitmap);
	}

	public static class SimpleFetchListener implements ImageFetchListener {

		private View view;
		private Animation animation;

		public SimpleFetchListener(View view) {
			this.view = view;
		}

		public SimpleFetchListener(View view, Animation animation) {
			this.view = view;
			this.animation = animation;
		}

		@Override
		public void success(Bitmap bitmap) {
			// A null bitmap, as from a failed fetch, leaves the view untouched; views other than
			// ImageView get the bitmap as their background.
			if (bitmap != null && view != null) {
				view.setVisibility(View.VISIBLE);
				if (view instanceof ImageView) {
					ImageView iv = (ImageView) view;
					iv.setImageBitmap(bitmap);
					if (animation != null) {
						iv.startAnimation(animation);
					}
				} else {
					view.setBackgroundDrawable(new BitmapDrawable(bitmap));
					if (animation != null) {
						view.startAnimation(animation);
					}
				}
			}
		}

	}

}
