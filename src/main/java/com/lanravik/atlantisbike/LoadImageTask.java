/*
 * Downloads an image from a URL on a background thread, then passes the decoded bitmap and the
 * caller's index to a listener on the UI thread.
 */
package com.lanravik.atlantisbike;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
    public interface Listener {
        void onImageLoaded(Bitmap bitmap,int j);
        void onError();
    }
    int indexJ=0;
    private Listener mListener;

    public LoadImageTask(Listener listener) {
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... args) {
        // args[0] is the URL and args[1] a decimal index. The index is parsed before the try, so a
        // non-numeric value is not caught here.
        indexJ = Integer.parseInt(args[1]);
        try (InputStream in = (InputStream)new URL(args[0]).getContent()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap covers both an IOException and data BitmapFactory cannot decode; in either
        // case onError is called.
        if (bitmap != null) {
            mListener.onImageLoaded(bitmap,indexJ);
        } else {
            mListener.onError();
        }
    }
}
