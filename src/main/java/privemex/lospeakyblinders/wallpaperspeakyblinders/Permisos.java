/*
 * Builds one dialog per call with the caller's message and a single positive button that hands
 * control back to Principal.SolicitarPermisos. No negative button is set, so back or a tap outside
 * are the only other ways out, which AlertDialog allows by default.
 */
package privemex.lospeakyblinders.wallpaperspeakyblinders;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Tells why the storage permission is needed and lets the user ask for it again.
 */
public class Permisos {

    public static void MostrarDialogPermisos(final Principal principal, String mensaje) {
        new AlertDialog.Builder(principal)
                .setMessage(mensaje)
                .setPositiveButton(R.string.permitir, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        principal.SolicitarPermisos();
                    }
                })
                .show();
    }
}
