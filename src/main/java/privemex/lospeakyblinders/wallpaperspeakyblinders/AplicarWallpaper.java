/*
 * Confirms with a dialog, then works on a worker thread: it takes the bitmap passed in or else
 * downloads one from url, and hands it to WallpaperManager. The outcome is shown as a toast sent
 * back to the UI thread through the activity. Both the network read and setBitmap stay off the UI
 * thread; only the toast runs on it.
 */
package privemex.lospeakyblinders.wallpaperspeakyblinders;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Asks whether to apply the current image and sets it as the device wallpaper.
 */
public class AplicarWallpaper {

    /**
     * imagen is the image to apply when it is already at hand; null reads it from url.
     */
    public static void MostrarDialogoAplicar(final Context context, final Activity activity, final String url, final Bitmap imagen) {
        // The dialog is built on the activity, while the wallpaper manager and the toast use
        // context; callers may pass the same object for both.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.aplicar_pregunta)
                .setPositiveButton(R.string.aplicar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh thread per confirmation, because the download and setBitmap can
                        // block, and on a device a connection opened on the main thread raises
                        // NetworkOnMainThreadException.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Starts as the success text and changes only in the catch, so an
                                // IOException from the connection, the read or setBitmap always
                                // ends as fondo_error.
                                int mensaje = R.string.fondo_aplicado;
                                try {
                                    Bitmap bmp = imagen;
                                    // A caller's bitmap skips the download, so url is read only
                                    // when imagen is null.
                                    if (bmp == null) {
                                        try (InputStream entrada = new URL(url).openConnection().getInputStream()) {
                                            bmp = BitmapFactory.decodeStream(entrada);
                                        }
                                    }
                                    // decodeStream returns null instead of throwing for data that
                                    // is not an image; raising an IOException here sends that case
                                    // down the same error path, so a text file's URL gives
                                    // fondo_error and never reaches setBitmap.
                                    if (bmp == null) {
                                        throw new IOException("No es una imagen: " + url);
                                    }
                                    WallpaperManager.getInstance(context).setBitmap(bmp);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    mensaje = R.string.fondo_error;
                                }
                                // A final copy for the inner Runnable, since mensaje is reassigned
                                // and cannot be captured.
                                final int texto = mensaje;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, texto, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.cancelar, null)
                .show();
    }
}
