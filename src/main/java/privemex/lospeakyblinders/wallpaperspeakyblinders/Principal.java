/*
 * Shows a swipeable pager of wallpaper cards built from a fixed list of image URLs, and keeps the
 * URL of the current page in a field so that floating buttons can download, share or apply that
 * image. Downloading and sharing fetch the bitmap on a worker thread while the main thread waits,
 * then write a numbered PNG into the public Downloads folder. One SharedPreferences store,
 * "Ajustes", holds the file number, the page-change counter that spaces out interstitial ads, and
 * whether the user has rated the app. A rating button opens a dialog whose answer comes back
 * through the RatingDialogListener callbacks at the end of the class.
 */
package privemex.lospeakyblinders.wallpaperspeakyblinders;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.stepstone.apprating.AppRatingDialog;
import com.stepstone.apprating.listener.RatingDialogListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Implements RatingDialogListener so that the dialog built with create(Principal.this) reports its
 * button taps to onPositiveButtonClicked, onNegativeButtonClicked and onNeutralButtonClicked.
 */
public class Principal extends AppCompatActivity implements RatingDialogListener {


    /**
     * The pager, its adapter and the card list together decide which image each page shows; a page
     * index is also an index into tarjetas.
     */
    ViewPager viewPager;
    Adaptador adaptador;
    List<Tarjeta> tarjetas;
    /**
     * urlFondoActual is written by the page listener and read by download, share and apply, so
     * those actions always use the page the pager last reported; urlMarket and urlGP are the
     * app-store and web forms of the same listing, and urlGP is also appended to the share text.
     */
    String urlFondoActual = "", urlGP, urlMarket, urlDeveloper;
    FloatingActionButton btn_aplicarFondo, btn_descargar, btn_compartir, btn_mas,btn_valorar; //Nuestro botón flotante
    /**
     * Set by showFABMenu and cleared by closeFABMenu; the delayed hide in closeFABMenu reads it to
     * learn whether the menu was reopened in the meantime.
     */
    boolean estaFABAbierto = false; //Nos indicará el estado del FAB
    /**
     * Only read, never assigned in this class, so both hold the float default 0, which is the
     * untranslated position the buttons return to on close.
     */
    float posicionInicialAplicarFondo, posicionInicialDescargar;
    /**
     * Static and therefore shared by every instance, but it is reloaded from "NumeroDescargas"
     * before each use, so the stored value is the one that counts.
     */
    static int numDesc;
    AdView mAdView;
    /**
     * Each activity has its own interstitial, made in onCreate, so it holds no destroyed activity.
     */
    InterstitialAd mInterstitialAd;
    /**
     * getSharedPreferences returns the same instance for the same name, so the many re-fetches of
     * "Ajustes" below all read and write one store.
     */
    SharedPreferences preferences;
    Animation animacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);

        // Both store URLs are built from the package name; onPositiveButtonClicked tries the
        // market: form first and falls back to the https form.
        urlGP = "https://play.google.com/store/apps/details?id=" + getPackageName();
        urlMarket = "market://details?id=" + getPackageName();
        urlDeveloper = "https://play.google.com/store/apps/developer?id=Sample+Studio";

        // Fetched before the rating check below so that it is set before any listener runs, even
        // though later code fetches it again.
        preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);

        //Anuncios
        mAdView = findViewById(R.id.adView);
        // The banner gets one request here and is not reloaded anywhere in this class.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The interstitial starts loading at once; every show below first checks isLoaded, so a
        // tap before loading finishes shows nothing.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.AnuncioIntersticial));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // After each close a new ad is requested, because an interstitial can only be
                // shown once per load.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }

        });

        // The order of the adds is the order of the pages: the first URL is page 0, the second
        // page 1, and so on.
        tarjetas = new ArrayList<>();

        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/a3/fc/67/a3fc67854e1cbc8a46a012c2aed1fdbc.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/0b/05/92/0b0592bd59a8d2b1b1c91018e36bac6a.jpg"));
        tarjetas.add(new Tarjeta("https://wallpaperaccess.com/full/1102502.png"));
        tarjetas.add(new Tarjeta("https://mfiles.alphacoders.com/729/729692.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/e3/bd/21/e3bd2134cb694874030b003d0fcaf03d.jpg"));
        tarjetas.add(new Tarjeta("https://wallpapers.moviemania.io/phone/tv/60574/d60b9c/peaky-blinders-phone-wallpaper.jpg?w=1536&h=2732"));
        tarjetas.add(new Tarjeta("https://mfiles.alphacoders.com/711/711775.jpg"));
        tarjetas.add(new Tarjeta("https://images.wallpapersden.com/image/download/peaky-blinders-season-4-poster_60755_1080x2220.jpg"));
        tarjetas.add(new Tarjeta("https://images.wallpapersden.com/image/download/peaky-blinders-season-5_66577_480x800.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/e1/6b/28/e16b28768fb7a0da668e2745d28a8238.jpg"));
        tarjetas.add(new Tarjeta("https://wallpaperaccess.com/full/1203896.jpg"));
        tarjetas.add(new Tarjeta("https://wallpaperaccess.com/full/1908659.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/03/88/b4/0388b4194d3052005e5d9d34c6fc0f0e.jpg"));
        tarjetas.add(new Tarjeta("https://wallpaperaccess.com/full/2161004.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/a5/a2/91/a5a2912e7928a39af3a1e528158da5de.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/44/ce/0a/44ce0a2d43aacb053ab059d0e195394d.jpg"));
        tarjetas.add(new Tarjeta("https://cpng.elsetge.cat/myimg/s/46-468181_peakyblinders-thomasshalby-tommyshelby-cillianmurphy-tommy-peaky-blinder-horse.jpg"));
        tarjetas.add(new Tarjeta("https://wallpaperaccess.com/full/2161002.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/564x/4c/37/78/4c377821992d09023516add3b8a28304.jpg"));
        tarjetas.add(new Tarjeta("https://d2w9m16hs9jc37.cloudfront.net/dimg/blog/2019/10/michael_gray_5.jpg"));
        tarjetas.add(new Tarjeta("https://vignette.wikia.nocookie.net/peaky-blinders/images/8/8c/Michael3.jpg/revision/latest?cb=20171102223954"));
        tarjetas.add(new Tarjeta("https://d2w9m16hs9jc37.cloudfront.net/dimg/blog/2019/10/michael_gray_1.jpg"));
        tarjetas.add(new Tarjeta("https://pm1.narvii.com/7241/12536b80e00e371e79609e03d1c82c61b5bd8d12r1-750-1334v2_uhq.jpg"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/2f/b3/a4/2fb3a4988ce307fe1e4251aba14487c1.jpg"));
        tarjetas.add(new Tarjeta("https://vignette.wikia.nocookie.net/peaky-blinders/images/d/df/Ada5.jpg/revision/latest?cb=20190924183542"));
        tarjetas.add(new Tarjeta("https://s27514.pcdn.co/wp-content/uploads/2019/07/Ada-Shelby-Peaky-Blinders-Outfits.png"));
        tarjetas.add(new Tarjeta("https://vignette.wikia.nocookie.net/peaky-blinders/images/4/4a/Alfieseries4.jpg/revision/latest?cb=20171102200508"));
        tarjetas.add(new Tarjeta("https://i.pinimg.com/originals/dc/9d/b4/dc9db42b1fea3c63efc192a6a5ef6b4c.jpg"));
        tarjetas.add(new Tarjeta("https://66.media.tumblr.com/ed354de426cd7ff63c04abccd4776224/tumblr_inline_p1owoljnnH1uvk00s_500.jpg"));
        tarjetas.add(new Tarjeta("https://wallpapercave.com/wp/wp3848572.jpg"));
        tarjetas.add(new Tarjeta("https://wallpapercave.com/wp/wp3848591.jpg"));
        tarjetas.add(new Tarjeta("https://wallpapercave.com/wp/wp3848563.jpg"));
        tarjetas.add(new Tarjeta("https://wallpaperaccess.com/full/1087760.jpg"));
        tarjetas.add(new Tarjeta("https://mfiles.alphacoders.com/743/743392.jpg"));
        tarjetas.add(new Tarjeta("https://images.wallpapersden.com/image/download/peaky-blinders-season-4-poster_60755_1080x1920.jpg"));

        //Definimos el bóton para mostrar el FAB de las demás opciones
        btn_mas = findViewById(R.id.BTN_Mas);
        // One button toggles the menu, so each tap alternates between showFABMenu and closeFABMenu
        // according to estaFABAbierto.
        btn_mas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!estaFABAbierto) {
                    showFABMenu();
                } else {
                    closeFABMenu();
                }

            }
        });//Fin clic botón mas

        /*****Definimos los botones de las diferentes funciones*************/
        btn_descargar = findViewById(R.id.BTN_Descargar);
        btn_aplicarFondo = findViewById(R.id.BTN_AplicarFondo);
        btn_compartir = findViewById(R.id.BTN_Compartir);
        btn_valorar = findViewById(R.id.BTN_Valorar);

//Cargamos las animacion
        animacion = AnimationUtils.loadAnimation(this,R.anim.moving);
        // The animation runs on the rating button until onPositiveButtonClicked cancels it.
        btn_valorar.startAnimation(animacion);

        //Iniciamos SharedPreferences para consultar si ya se ha valorado
        preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
        // The button is shown only while "SeHaValorado" is false; the flag is set only by a
        // positive answer, so "later" leaves the button in place on the next launch.
        if (!preferences.getBoolean("SeHaValorado", false)) { //Sino se ha votado mostramos el boton
            btn_valorar.show();
        }else{
            btn_valorar.hide();
        }

        btn_valorar.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View v) {

                // The flag is checked again at click time, so a tap opens no dialog once a rating
                // has been stored.
                preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
                if (!preferences.getBoolean("SeHaValorado", false)) { //Sino se ha votado hacemos el recordatorio
                    // Cancelable and touch-outside cancellation are off, so the dialog closes only
                    // through its buttons and their callbacks.
                    new AppRatingDialog.Builder()
                            .setStarColor(R.color.color2)
                            .setTitleTextColor(R.color.color4)
                            .setNoteDescriptionTextColor(R.color.color4)
                            .setHintTextColor(R.color.color4)
                            .setDescriptionTextColor(R.color.color4)
                            .setCommentTextColor(R.color.color1)
                            .setWindowAnimation(R.anim.slide_down)
                            .setPositiveButtonText(getString(R.string.enviar_valoracion))
                            .setNegativeButtonText(getString(R.string.mas_tarde))
                            .setNoteDescriptions(Arrays.asList(getString(R.string.rate1), getString(R.string.rate2), getString(R.string.rate3), getString(R.string.rate4), getString(R.string.rate5)))
                            .setDefaultRating(5)
                            .setTitle(getString(R.string.valorar_titulo))
                            .setDescription(getString(R.string.valorar_comentario))
                            .setHint(getString(R.string.valorar_texto))
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .create(Principal.this)
                            .show();
                }

            }
        });

        btn_descargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //si es mayor a 23 necesitamos el permiso especificamente
                    // The permission is checked on each tap; without it the system prompt is
                    // requested and the download waits for a new tap.
                    if (Principal.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { //tenemos permiso
                        try {
                            // A failed download reaches this catch as an IOException and only
                            // prints a stack trace, so the user gets no message.
                            DescargarImagen(view);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The interstitial follows the download attempt whether or not it
                        // succeeded.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    } else {
                        // Request code 1 is the same in every request; onRequestPermissionsResult
                        // ignores the code and looks only at the first result.
                        ActivityCompat.requestPermissions(Principal.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }
            }
        });

        btn_aplicarFondo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applying needs no storage permission here; it only passes urlFondoActual to
                // AplicarWallpaper.
                setWallpaper();
            }
        });

        btn_compartir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //si es mayor a 23 necesitamos el permiso especificamente
                    // Sharing writes a real file first, so it needs the same storage permission as
                    // downloading.
                    if (Principal.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { //tenemos permiso

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/png");

                        //Registramos cuantos wallpapers descargamos
                        preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
                        // Shares and downloads use one counter: with the key missing the file is
                        // Wallpaper1.png, and after one success the next one is Wallpaper2.png.
                        numDesc = preferences.getInt("NumeroDescargas", 1);
                        String fileName = "Wallpaper" + numDesc;

                        FileOutputStream outputStream = null;
                        Bitmap bmp = null;

                        //Cargamos la imagen usando la URL para luego compartirla
                        try {
                            // This blocks the main thread until the image has been fetched; on
                            // failure bmp stays null and the compress below throws into the catch.
                            bmp = leerImagenActual();
                        } catch (ExecutionException | InterruptedException e) {
                            System.out.println(e);
                        }

                        // The file goes to the public Downloads folder, the same place
                        // DescargarImagen writes to.
                        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File image = new File(f, fileName + ".png");
                        try {
                            outputStream = new FileOutputStream(image);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        try {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            outputStream.flush();
                            outputStream.close();
                            // The authority must match a FileProvider declared in the manifest,
                            // otherwise getUriForFile throws and the catch removes the file; the
                            // content URI is then readable by the receiving app through
                            // FLAG_GRANT_READ_URI_PERMISSION.
                            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Principal.this, getPackageName() + ".fileprovider", image));
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The share text is the localized message followed by the web store
                            // link.
                            share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.textoCompartir) + urlGP);
                            // The counter is raised only after the chooser has been started, so a
                            // failed share does not use up a number.
                            startActivity(Intent.createChooser(share, "Share Image"));

                            numDesc = numDesc + 1;
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("NumeroDescargas", numDesc);
                            editor.apply();

                        } catch (Exception e) {
                            // This closes and removes the file and prints a stack trace; nothing
                            // reaches the user.
                            try {
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                                image.delete();
                                throw new IOException();
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                            }
                        }
                        // As with downloads, the interstitial follows every permitted share
                        // attempt.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    } else {
                        ActivityCompat.requestPermissions(Principal.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }
            }
        });


        //Establecemos el adaptador para viewpager
        adaptador = new Adaptador(tarjetas, this);
        // The adapter is attached before the listener, which then maps each reported position back
        // to tarjetas.
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(adaptador);
        // The padding is 30 pixels on the left and right of the pager.
        viewPager.setPadding(30, 0, 30, 0); //Le ponemos un padding lateral
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // onPageScrolled gives the index of the first visible page, so during a swipe the URL
            // follows whichever page sits on the left until the scroll settles.
            @Override
            public void onPageScrolled(int posicion, float desplazamiento, int desplazamientoPixeles) {

                //Mientras se desliza consultamos de que imagen es dada la posición
                //y con esto conocer cual es cual URL
                urlFondoActual = tarjetas.get(posicion).getImagen();
            }

            // Each selected page adds one to "Anuncios" through SumarAnuncios before the count is
            // read, so starting from 0 the fifth selection reaches 5 and triggers the check below.
            @Override
            public void onPageSelected(int posicion) {

                //Sumamos uno a la cantidad de anuncios mostrados
                SumarAnuncios();
                //Consultamos cuantos anuncios llevamos
                preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
                int numeroAnuncios = preferences.getInt("Anuncios", 0);
                // The test is >= rather than ==, so if no ad was loaded at the fifth selection the
                // count keeps rising and the next selection with a loaded ad shows it.
                if (numeroAnuncios >= 5) {

                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        // The counter is reset only when an ad was actually shown, which keeps the
                        // ad pending until one can be shown.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("Anuncios", 0);
                        editor.apply();
                    }

                }

            }

            @Override
            public void onPageScrollStateChanged(int estado) {
            }

        });
    }

    /*****FUNCIONES PRINCIPALES DE LA APLICACIÓN*************/

    //Aquí controlamos las acciones del menú
    @SuppressLint("RestrictedApi")
    private void showFABMenu() {
        // The flag is set first so that a delayed hide from an earlier close sees the menu as open
        // and leaves the buttons visible.
        estaFABAbierto = true;
        btn_descargar.setVisibility(View.VISIBLE);
        btn_aplicarFondo.setVisibility(View.VISIBLE);
        // The offsets stack the buttons above the menu button, the download button one step up
        // (-195) and the apply button two steps up (-390).
        btn_descargar.animate().translationY(-195.0F);
        btn_aplicarFondo.animate().translationY(-390.0F);

    }

    @SuppressLint("RestrictedApi")
    private void closeFABMenu() {
        estaFABAbierto = false;
        // The buttons slide back to the stored starting positions (0) while still visible; the
        // runnable below hides them afterwards.
        btn_descargar.animate().translationY(posicionInicialDescargar);
        btn_aplicarFondo.animate().translationY(posicionInicialAplicarFondo);
        // Hidden only after 300 ms so the buttons stay visible while they slide back, and not if
        // the menu has been opened again meanwhile.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //Ocultamos los botones
                if (!estaFABAbierto) {
                    btn_descargar.setVisibility(View.INVISIBLE);
                    btn_aplicarFondo.setVisibility(View.INVISIBLE);
                }
            }
        }, 300);
    }

    //Descargamos imagen
    public void DescargarImagen(View v) throws IOException {

        // Reads the shared file counter; the key is missing on first use, so the first file is
        // Wallpaper1.
        preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
        numDesc = preferences.getInt("NumeroDescargas", 1);

        // The name comes only from the counter, so a number that is already on disk is written
        // over.
        String fileName = "Wallpaper" + numDesc;
        FileOutputStream outputStream = null;
        Bitmap bmp = null;

        //Cargamos la imagen usando la URL para luego descargarla
        try {
            bmp = leerImagenActual();
        } catch (ExecutionException | InterruptedException e) {
            System.out.println(e);
        }

        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the Downloads folder if it is missing, so that the FileOutputStream below can
        // open the file.
        f.mkdirs();
        File image = new File(f, fileName + ".png");
        // The stream is opened outside the try, so a FileNotFoundException goes to the caller
        // directly, with no file to remove.
        outputStream = new FileOutputStream(image);
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();

            // The message names the folder, not the file; the OK action has an empty handler
            // because tapping a Snackbar action already dismisses it.
            Snackbar mensaje = Snackbar
                    .make(v, getResources().getString(R.string.imagenDescargada) + " " + f, Snackbar.LENGTH_LONG)
                    .setActionTextColor(getResources().getColor(R.color.color2))
                    .setAction(getResources().getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });

            mensaje.show();

            // The counter is raised only after the file has been written, so a failure does not
            // use up a number.
            numDesc = numDesc + 1;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("NumeroDescargas", numDesc);
            editor.apply();

            // Scanning registers the new PNG with the media store so that gallery apps can list
            // it; the completion callback is empty.
            MediaScannerConnection.scanFile(this, new String[]{image.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });

        } catch (Exception e) {
            // Any failure, including a null bitmap, closes and removes the file and reaches the
            // caller as a bare IOException without the cause.
            outputStream.close();
            image.delete();
            throw new IOException();
        }
    }

    //Leemos la imagen actual de su URL. El hilo principal no puede usar la red, así que otro hilo
    //la lee mientras este espera.
    private Bitmap leerImagenActual() throws ExecutionException, InterruptedException {
        // The fetch runs in the FutureTask's Callable; an IOException thrown there reaches the
        // caller wrapped in an ExecutionException.
        FutureTask<Bitmap> lectura = new FutureTask<>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws IOException {
                // Try-with-resources closes the connection's stream whether decoding succeeds or
                // not; decodeStream returns null for data it cannot decode, and that null is
                // passed back unchanged.
                try (InputStream entrada = new URL(urlFondoActual).openConnection().getInputStream()) {
                    return BitmapFactory.decodeStream(entrada);
                }
            }
        });
        // A new thread is started for each call, and get blocks the calling thread until the
        // Callable returns or throws.
        new Thread(lectura).start();
        return lectura.get();
    }

    //Solicitamos el permiso para poder escribir en la memoria
    public void SolicitarPermisos() {
        // Asks only when the permission is missing, and only from API 23 on, where storage
        // permission is granted at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //si es mayor a 23 necesitamos el permiso especificamente
            if (Principal.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Principal.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    //Verificamos si hemos aceptado el permiso
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a denial of the first requested permission leads to the explanation; an empty
        // result array, as when the request is interrupted, leads to nothing.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) { //si rechazó el permiso creamos un avisito
            explicarUsoPermiso();
        }
    }

    //Creamos y mostramos el aviso, podemos usar condicional para aceptado o no
    private void explicarUsoPermiso() {
        // shouldShowRequestPermissionRationale is true after an ordinary denial and false once the
        // user has chosen not to be asked again, so each case gets its own message.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //Has rechazado el permiso pero tal vez deberías aceptarlo para poder utilizar la app
            Permisos.MostrarDialogPermisos(this, getResources().getString(R.string.dialog_message));
        } else {
            //Debes permitir todos los permisos!!
            Permisos.MostrarDialogPermisos(this, getResources().getString(R.string.dialog_permiso));
        }
    }

    //Mostramos el diálogo para aplicar el fondo actual
    private void setWallpaper() {
        // Passes the current URL and the activity to AplicarWallpaper, which takes over from here.
        AplicarWallpaper.MostrarDialogoAplicar(this, this, urlFondoActual,null);
    }

    //Contamos la cantidad de anuncios y los controlamos para mosrtar intersticial
    private void SumarAnuncios() {

        // Reads, adds one and writes back "Anuncios"; apply writes to disk in the background, and
        // the in-memory value is updated at once, so onPageSelected reads the new count right
        // after this call.
        preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
        int numeroAnuncios = preferences.getInt("Anuncios", 0);

        numeroAnuncios = numeroAnuncios + 1;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Anuncios", numeroAnuncios);
        editor.apply();
    }


    /*****FUNCIONES PARA CONTROLAR LA VALORACION QUE DA EL USUARIO*************/
    @Override
    public void onPositiveButtonClicked(int estrellas, String comentario) {

        // Four or more stars open the store listing; lower ratings get only a thank-you toast.
        if (estrellas >= 4) {
            // The market: intent opens the installed store app; when no activity can handle it,
            // ActivityNotFoundException falls back to the web listing in a browser.
            try {

                Intent intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(urlMarket));
                startActivity(intentMarket);
            } catch (ActivityNotFoundException e) {
                Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(urlGP));
                startActivity(intentWeb);
            }
        } else {
            Toast.makeText(this, getString(R.string.gracias_valoracion), Toast.LENGTH_SHORT).show();
        }

        // The flag is stored for any star count, so a low rating also retires the button for good.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("SeHaValorado",true);
        editor.apply();
        // The animation is cancelled before the button is hidden so that the moving animation does
        // not keep running on it.
        animacion.cancel();
        btn_valorar.hide();

    }

    /**
     * Leaves "SeHaValorado" false, so the button stays and the dialog can be opened again later.
     */
    @Override
    public void onNegativeButtonClicked() {
    }

    /**
     * The dialog is built without a neutral button text, and this callback does nothing.
     */
    @Override
    public void onNeutralButtonClicked() {
    }

}
