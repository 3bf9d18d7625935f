package com.lanravik.atlantisbike;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one image from urls[0] on a background thread and then shows it in bmImage. The
 * progress bar is hidden whether or not the download worked.
 */
class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    ProgressBar progres;


    public DownloadImageTask(ImageView bmImage, ProgressBar progressBar) {
        this.bmImage = bmImage;
        this.progres = progressBar;
    }

    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap mIcon11 = null;
        // The stream is closed when the block ends. Any exception, including a malformed URL or a
        // network error, is caught below and leaves the result null.
        try (InputStream in = new URL(urldisplay).openStream()) {
            mIcon11 = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
        return mIcon11;
    }

    /**
     * This runs on the UI thread. A null result clears whatever image was shown before.
     */
    protected void onPostExecute(Bitmap result) {
        bmImage.setImageBitmap(result);
        progres.setVisibility(View.GONE);
    }
}
