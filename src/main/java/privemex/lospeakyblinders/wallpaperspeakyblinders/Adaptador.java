/*
 * Turns the shared card list into pager pages. instantiateItem inflates one ImageView per position
 * and adds it to the container. It returns that view itself as the page key, which
 * isViewFromObject compares by identity and destroyItem removes. Each page starts its own worker
 * thread for the download, and the bitmap comes back through the view's post, so only the UI
 * thread ever touches the view.
 */
package privemex.lospeakyblinders.wallpaperspeakyblinders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Pages of the ViewPager: one a Tarjeta, each showing the card's image, read from its URL off the
 * main thread.
 */
public class Adaptador extends PagerAdapter {

    /**
     * Held by reference, never copied here, so edits to the caller's list show up;
     * notifyDataSetChanged must follow for getCount to be read again.
     */
    private final List<Tarjeta> tarjetas;
    private final Context context;

    public Adaptador(List<Tarjeta> tarjetas, Context context) {
        this.tarjetas = tarjetas;
        this.context = context;
    }

    @Override
    public int getCount() {
        return tarjetas.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // attachToRoot is false, so inflate returns the ImageView itself, added once by hand
        // below; the layout's root must be an ImageView or the cast throws.
        final ImageView imagen = (ImageView) LayoutInflater.from(context).inflate(R.layout.tarjeta, container, false);
        // Read now on the main thread, so the worker never touches the list.
        final String url = tarjetas.get(position).getImagen();
        container.addView(imagen);

        //Cargamos la imagen fuera del hilo principal y la mostramos en él
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the stream on every path; decodeStream yields null for
                // bytes that are not an image.
                try (InputStream entrada = new URL(url).openConnection().getInputStream()) {
                    final Bitmap bmp = BitmapFactory.decodeStream(entrada);
                    imagen.post(new Runnable() {
                        @Override
                        public void run() {
                            imagen.setImageBitmap(bmp);
                        }
                    });
                } catch (IOException e) {
                    // A failed read only prints, and the page stays empty with no retry.
                    System.out.println(e);
                }
            }
        }).start();
        return imagen;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view instantiateItem added; a download still running may later post its
        // bitmap to this detached view.
        container.removeView((View) object);
    }
}
