package com.seldavo.themartian.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.seldavo.themartian.adapters.NasaMessageAdapter;

import java.lang.ref.WeakReference;

/**
 * Decodes a drawable resource off the main thread and shows it in its ImageView, unless the view
 * has been handed to another task meanwhile. data is the resource id being loaded.
 */
public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    public int data = 0;
    private final Resources resources;
    private final WeakReference<ImageView> imageViewReference;

    public BitmapWorkerTask(Resources resources, ImageView imageView) {
        this.resources = resources;
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        data = params[0];
        return BitmapFactory.decodeResource(resources, data);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewReference.get();
        if (isCancelled() || imageView == null) {
            return;
        }
        if (NasaMessageAdapter.getBitmapWorkerTask(imageView) == this) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
