/*
 * Robolectric tests that drive Principal as a user would, through its buttons, dialogs and pager,
 * and check the effects on files, preferences, started intents, toasts and the wallpaper. Each
 * test calls abrir, which stops the activity after onCreate and swaps its cards for 8×8 PNGs of
 * chosen colours in a temporary folder. Only then does it run the activity to visible. Card URLs
 * use a "red:" scheme that ponerRed installs once per JVM, so the app reads the PNGs through the
 * normal URL path and must still do it off the main thread. esperar waits on other threads by
 * draining the main looper between short sleeps.
 */
package privemex.lospeakyblinders.wallpaperspeakyblinders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs each job from the launcher intent, with the wallpapers replaced by images the test makes and serves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrincipalTest {

    /**
     * A fresh folder per test holds the PNGs the cards point at; JUnit deletes it afterward.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /**
     * Preferences and permissions set through this application are the ones the activity sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Static because URL.setURLStreamHandlerFactory may be called only once per JVM and throws an
     * Error on a second call, while several tests share the JVM.
     */
    private static boolean hayRed;

    /** The test's web: "red:" reads the file of its path and, as a device does, refuses to on the main thread. */
    private static void ponerRed() {
        if (hayRed) {
            return;
        }
        hayRed = true;
        // Returning null for any other protocol leaves it to the JVM's own handlers, so "file:"
        // below still works.
        URL.setURLStreamHandlerFactory(protocolo -> !"red".equals(protocolo) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Tests run on the main looper, so a download started directly in a click handler
                // fails here just as it would on a device.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw new NetworkOnMainThreadException();
                }
                // Only the path is kept: "red:/tmp/a.png" opens as "file:/tmp/a.png", and for a
                // missing file getInputStream throws FileNotFoundException, which is how the ".no"
                // URL fails.
                return new URL("file:" + url.getPath()).openConnection();
            }
        });
    }

    /** Starts the launcher activity as a phone's launcher would, its cards showing the given colours. */
    private Principal abrir(int... colores) throws Exception {
        // Fails early if the manifest's launcher is not Principal, since everything below assumes
        // it.
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Principal.class.getName(), lanzador.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<Principal> controlador =
                Robolectric.buildActivity(Principal.class, lanzador).create();
        Principal principal = controlador.get();
        // Reads tarjetas and adaptador directly, so they must stay visible to this package.
        principal.tarjetas.clear();
        for (int color : colores) {
            principal.tarjetas.add(new Tarjeta(imagen(color)));
        }
        // Without this the pager would keep the count it read at creation.
        principal.adaptador.notifyDataSetChanged();
        controlador.start().resume().visible();
        // An always-true condition means one pass of the looper, flushing what resume and visible
        // posted.
        esperar(() -> true);
        return principal;
    }

    private String imagen(int color) throws IOException {
        // 8×8 is enough: one colour fills it, and pixel only reads (0, 0).
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        File file = carpeta.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Done before any "red:" URL exists, since new URL with an unknown protocol throws
        // MalformedURLException.
        ponerRed();
        return "red:" + file.getPath();
    }

    /** Runs the main thread's tasks until the condition holds, while other threads work. */
    private static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds plus the idle time, before failing with
        // "timed out".
        for (int i = 0; i < 500; i++) {
            // Worker results arrive via post or runOnUiThread, which run only when the paused main
            // looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Moves the looper clock forward, so animations and delayed posts of that length finish with
     * no real waiting.
     */
    private static void pasar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static <T extends View> T buscar(View vista, Class<T> tipo, String texto) {
        // Given a text, the match must also be a TextView or the cast throws; here it is only used
        // for Button, a TextView subclass.
        if (tipo.isInstance(vista) && (texto == null || texto.equals(((TextView) vista).getText().toString()))) {
            return tipo.cast(vista);
        }
        // Depth-first, so the first match in child order wins.
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                T hallada = buscar(((ViewGroup) vista).getChildAt(i), tipo, texto);
                if (hallada != null) {
                    return hallada;
                }
            }
        }
        return null;
    }

    private static int pixel(Bitmap bmp) {
        return bmp.getPixel(0, 0);
    }

    private static int pixel(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return pixel(BitmapFactory.decodeStream(in));
        }
    }

    private File descarga(int numero) {
        // The file the app is expected to write for its n-th download, in the public Downloads
        // folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Wallpaper" + numero + ".png");
    }

    private int numeroDescargas() {
        // Defaults to 1 when unset, so on a fresh install the first file is Wallpaper1.png.
        return app.getSharedPreferences("Ajustes", 0).getInt("NumeroDescargas", 1);
    }

    private boolean seHaValorado() {
        return app.getSharedPreferences("Ajustes", 0).getBoolean("SeHaValorado", false);
    }

    /** Clicks the button and checks that it asked for the storage permission anew. */
    private static void pidePermiso(Principal principal, View boton) {
        // Checked by identity, so even an identical second request counts as new.
        Object antes = shadowOf(principal).getLastRequestedPermission();
        boton.performClick();
        // Runs whatever the click posted before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(antes, shadowOf(principal).getLastRequestedPermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(principal).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void arrancaConLosBotonesDelMenuOcultos() throws Exception {
        Principal principal = abrir(Color.RED);
        assertNotNull(principal.findViewById(R.id.viewpager));
        assertNotNull(principal.findViewById(R.id.adView));
        for (int id : new int[]{R.id.BTN_Mas, R.id.BTN_Compartir, R.id.BTN_Valorar}) {
            assertEquals(View.VISIBLE, principal.findViewById(id).getVisibility());
        }
        // Download and apply are the menu's hidden items: INVISIBLE, keeping their layout space,
        // until BTN_Mas opens the menu.
        assertEquals(View.INVISIBLE, principal.findViewById(R.id.BTN_Descargar).getVisibility());
        assertEquals(View.INVISIBLE, principal.findViewById(R.id.BTN_AplicarFondo).getVisibility());
    }

    @Test
    public void cadaPaginaMuestraSuImagenYDeslizarCambiaElFondoActual() throws Exception {
        Principal principal = abrir(Color.RED, Color.GREEN, Color.BLUE);
        // Three proves the pager sees the test cards, so notifyDataSetChanged in abrir took
        // effect.
        assertEquals(3, principal.viewPager.getAdapter().getCount());
        ImageView pagina = (ImageView) principal.viewPager.getChildAt(0);
        // The bitmap comes from the worker thread, so the test waits instead of asserting at once.
        esperar(() -> pagina.getDrawable() != null);
        assertEquals(Color.RED, pixel(((BitmapDrawable) pagina.getDrawable()).getBitmap()));
        // urlFondoActual already holds page 0's URL before any swipe, so apply works on the first
        // page.
        assertEquals(principal.tarjetas.get(0).getImagen(), principal.urlFondoActual);

        // Without smooth scrolling the page change and its onPageSelected call happen at once, so
        // the next line can check the result.
        principal.viewPager.setCurrentItem(2, false);
        assertEquals(principal.tarjetas.get(2).getImagen(), principal.urlFondoActual);
    }

    @Test
    public void elBotonMasAbreYCierraElMenu() throws Exception {
        Principal principal = abrir(Color.RED);
        View descargar = principal.findViewById(R.id.BTN_Descargar);
        View aplicar = principal.findViewById(R.id.BTN_AplicarFondo);
        principal.findViewById(R.id.BTN_Mas).performClick();
        // A second of looper time lets the opening animation end.
        pasar(1000);
        assertEquals(View.VISIBLE, descargar.getVisibility());
        assertEquals(View.VISIBLE, aplicar.getVisibility());
        // The items rise in fixed steps, so the second sits twice as high as the first: -195 and
        // -390.
        assertEquals(-195f, descargar.getTranslationY(), 0);
        assertEquals(-390f, aplicar.getTranslationY(), 0);

        principal.findViewById(R.id.BTN_Mas).performClick();
        // Still visible right after the closing click; it hides only when the closing animation
        // ends.
        assertEquals(View.VISIBLE, descargar.getVisibility());
        pasar(1000);
        assertEquals(View.INVISIBLE, descargar.getVisibility());
        assertEquals(View.INVISIBLE, aplicar.getVisibility());
        assertEquals(0f, aplicar.getTranslationY(), 0);
    }

    @Test
    public void descargarGuardaLaImagenYAvisa() throws Exception {
        // Granted before abrir so the activity finds the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Principal principal = abrir(Color.RED);
        principal.findViewById(R.id.BTN_Descargar).performClick();

        // With no earlier downloads the counter is 1, so the file is Wallpaper1.png and the
        // counter moves on to 2.
        assertEquals(Color.RED, pixel(descarga(1)));
        assertEquals(2, numeroDescargas());
        // The file must also reach the media scanner so galleries list it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(descarga(1).getAbsolutePath()));
        // The snackbar appears only after the looper runs the work that shows it.
        pasar(100);
        TextView snackbar = principal.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // The message ends with the folder holding the saved file, the Downloads directory.
        assertEquals(principal.getString(R.string.imagenDescargada) + " " + descarga(1).getParent(), snackbar.getText().toString());
    }

    @Test
    public void compartirEscribeLaImagenYAbreElSelector() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Counter preset to 3, so this share writes Wallpaper3.png and leaves 4 behind.
        app.getSharedPreferences("Ajustes", 0).edit().putInt("NumeroDescargas", 3).apply();
        // As on a device, Downloads lies in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(descarga(3).getParentFile().getParentFile().toPath());
        Principal principal = abrir(Color.GREEN);
        principal.findViewById(R.id.BTN_Compartir).performClick();

        assertEquals(Color.GREEN, pixel(descarga(3)));
        assertEquals(4, numeroDescargas());
        // Sharing goes through a chooser that wraps the real SEND intent.
        Intent selector = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        // A receiving app opens the stream through the content resolver.
        Uri imagen = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        // Decoding the stream checks that the shared URI leads to the green file just written, not
        // merely that it opens.
        assertEquals(Color.GREEN, pixel(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(imagen))));
        // The share text is the string resource followed directly by the store URL, with no
        // separator.
        assertEquals(principal.getString(R.string.textoCompartir) + principal.urlGP, envio.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sinPermisoDescargarYCompartirLoPidenYNoEscriben() throws Exception {
        // No permission is granted here, so Robolectric reports it as not held.
        Principal principal = abrir(Color.RED);
        for (int id : new int[]{R.id.BTN_Descargar, R.id.BTN_Compartir}) {
            // Both buttons must ask for the permission afresh instead of writing.
            pidePermiso(principal, principal.findViewById(id));
        }
        assertFalse(descarga(1).exists());
        // The counter is still at its default, so no download was counted.
        assertEquals(1, numeroDescargas());
    }

    /** Taps BTN_AplicarFondo with the given current image, confirms, and returns the message shown. */
    private static String aplicar(Principal principal, String url) throws InterruptedException {
        // Cleared first so the wait below can only see this apply's toast.
        ShadowToast.reset();
        // Set directly to choose which image is applied, without swiping.
        principal.urlFondoActual = url;
        principal.findViewById(R.id.BTN_AplicarFondo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast comes from the worker through runOnUiThread, so the test waits for it.
        esperar(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aplicarFondoPoneLaImagenOAvisaDelFallo() throws Exception {
        Principal principal = abrir(Color.BLUE);
        // The shadow records setBitmap, so the test can read back what was applied.
        WallpaperManager fondos = WallpaperManager.getInstance(principal);
        String buena = principal.urlFondoActual;

        // A URL to a file that does not exist must give the error toast and leave the wallpaper
        // unset.
        assertEquals(principal.getString(R.string.fondo_error), aplicar(principal, buena + ".no"));
        assertNull(shadowOf(fondos).getBitmap(WallpaperManager.FLAG_SYSTEM));

        // The same card without the suffix succeeds, and the applied bitmap is the blue one
        // served.
        assertEquals(principal.getString(R.string.fondo_aplicado), aplicar(principal, buena));
        assertEquals(Color.BLUE, pixel(shadowOf(fondos).getBitmap(WallpaperManager.FLAG_SYSTEM)));
    }

    @Test
    public void permisoRechazadoExplicaYVuelveAPedirlo() throws Exception {
        Principal principal = abrir(Color.RED);
        String permiso = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Covers both cases, with the rationale allowed and without; each shows its own message,
        // yet both ask again from the positive button.
        for (boolean puedePreguntar : new boolean[]{true, false}) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permiso, puedePreguntar);
            // Called directly, as the system would call it after a denial.
            principal.onRequestPermissionsResult(1, new String[]{permiso}, new int[]{PackageManager.PERMISSION_DENIED});
            AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView mensaje = dialogo.findViewById(android.R.id.message);
            // true expects dialog_message and false expects dialog_permiso.
            assertEquals(principal.getString(puedePreguntar ? R.string.dialog_message : R.string.dialog_permiso), mensaje.getText().toString());
            pidePermiso(principal, dialogo.getButton(AlertDialog.BUTTON_POSITIVE));
        }
    }

    /** Opens the rating dialog, sets the stars and presses the button with the given text. */
    private void valorar(Principal principal, int estrellas, int boton) {
        principal.findViewById(R.id.BTN_Valorar).performClick();
        // The rating dialog is built in code with no ids, so its views are found by type and text.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        View raiz = dialogo.getWindow().getDecorView();
        buscar(raiz, RatingBar.class, null).setRating(estrellas);
        buscar(raiz, Button.class, principal.getString(boton)).performClick();
        // Lets the dismiss and anything the listener posts finish.
        pasar(1000);
    }

    @Test
    public void valorarConCincoEstrellasAbreLaTiendaYOcultaElBoton() throws Exception {
        Principal principal = abrir(Color.RED);
        // Five stars and send are expected to open the store, record the rating and hide the
        // button.
        valorar(principal, 5, R.string.enviar_valoracion);
        assertEquals(Uri.parse(principal.urlMarket), shadowOf(principal).getNextStartedActivity().getData());
        assertTrue(seHaValorado());
        assertFalse(principal.btn_valorar.isShown());
        // A fresh activity reads SeHaValorado from preferences and hides the button from the
        // start.
        assertFalse(abrir(Color.RED).btn_valorar.isShown());
    }

    @Test
    public void valoracionBajaTiendaAusenteYMasTarde() throws Exception {
        Principal principal = abrir(Color.RED);
        // Later with three stars: nothing opens, nothing is recorded and the button stays.
        valorar(principal, 3, R.string.mas_tarde);
        assertNull(shadowOf(principal).getNextStartedActivity());
        assertTrue(principal.btn_valorar.isShown());
        assertFalse(seHaValorado());

        // Sending two stars thanks the user by toast and opens no store, yet still counts as
        // rated.
        valorar(principal, 2, R.string.enviar_valoracion);
        assertEquals(principal.getString(R.string.gracias_valoracion), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(principal).getNextStartedActivity());
        assertTrue(seHaValorado());

        // Without a store app the market: address finds no activity and the web address opens.
        Principal otro = abrir(Color.RED);
        // From here on, starting an intent that no activity matches throws, as on a device, so
        // only the web URL registered below can open.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(otro.urlGP));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        // Called directly with four stars and an empty comment, as the dialog's send button would
        // call it.
        otro.onPositiveButtonClicked(4, "");
        assertEquals(Uri.parse(otro.urlGP), shadowOf(otro).getNextStartedActivity().getData());
    }

    @Test
    public void cadaQuintaPaginaMuestraElIntersticial() throws Exception {
        // With two pages, i % 2 goes 1, 0, 1, 0, 1, so every call is a real page change.
        Principal principal = abrir(Color.RED, Color.GREEN);
        for (int i = 1; i <= 5; i++) {
            principal.viewPager.setCurrentItem(i % 2, false);
            // The Anuncios counter goes 1, 2, 3, 4 and wraps to 0 on the fifth change: i = 5 gives
            // 5 % 5 = 0.
            assertEquals(i % 5, app.getSharedPreferences("Ajustes", 0).getInt("Anuncios", 0));
        }
        // With these stub ads, show clears the loaded flag and only loadAd sets it, so after a
        // show this holds only if a new ad was loaded.
        assertTrue(principal.mInterstitialAd.isLoaded());
    }
}
