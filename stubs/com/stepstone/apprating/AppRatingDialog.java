// Stand-in for the rating dialog library, which no registry serves here: a dialog built in code
// from what its Builder is given, that hands the chosen stars and the comment to the activity.
package com.stepstone.apprating;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.stepstone.apprating.listener.RatingDialogListener;

import java.util.List;

/**
 * A plain Dialog owned by the activity, so it does not survive recreation, unlike the library's
 * dialog, which is shown through a DialogFragment.
 */
public class AppRatingDialog extends Dialog {

    AppRatingDialog(final Activity activity, final Builder builder) {
        super(activity);
        final RatingDialogListener listener = (RatingDialogListener) activity;
        LinearLayout vista = new LinearLayout(activity);
        vista.setOrientation(LinearLayout.VERTICAL);
        int margen = (int) (16 * activity.getResources().getDisplayMetrics().density);
        vista.setPadding(margen, margen, margen, margen);

        TextView titulo = texto(vista, builder.title, builder.titleTextColor);
        titulo.setTextSize(20);
        texto(vista, builder.description, builder.descriptionTextColor);
        final RatingBar estrellas = new RatingBar(activity);
        estrellas.setNumStars(5);
        estrellas.setStepSize(1);
        estrellas.setRating(builder.defaultRating);
        estrellas.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, builder.starColor)));
        vista.addView(estrellas, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView nota = texto(vista, nota(builder.noteDescriptions, builder.defaultRating), builder.noteDescriptionTextColor);
        estrellas.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                nota.setText(nota(builder.noteDescriptions, (int) rating));
            }
        });
        final EditText comentario = new EditText(activity);
        comentario.setHint(builder.hint);
        comentario.setHintTextColor(ContextCompat.getColor(activity, builder.hintTextColor));
        comentario.setTextColor(ContextCompat.getColor(activity, builder.commentTextColor));
        vista.addView(comentario);

        // Only two buttons are built, so onNeutralButtonClicked is never called here, while the
        // library adds a neutral button when its text is set.
        LinearLayout botones = new LinearLayout(activity);
        Button despues = new Button(activity);
        despues.setText(builder.negativeButtonText);
        despues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onNegativeButtonClicked();
            }
        });
        Button enviar = new Button(activity);
        enviar.setText(builder.positiveButtonText);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onPositiveButtonClicked((int) estrellas.getRating(), comentario.getText().toString());
            }
        });
        botones.addView(despues);
        botones.addView(enviar);
        vista.addView(botones);

        setContentView(vista);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        vista.startAnimation(AnimationUtils.loadAnimation(activity, builder.windowAnimation));
    }

    private static TextView texto(LinearLayout vista, String texto, int color) {
        TextView view = new TextView(vista.getContext());
        view.setText(texto);
        view.setTextColor(ContextCompat.getColor(vista.getContext(), color));
        vista.addView(view);
        return view;
    }

    /** The note of a rating from 1 to 5; none for 0 stars. */
    private static String nota(List<String> notas, int estrellas) {
        return estrellas > 0 ? notas.get(estrellas - 1) : "";
    }

    public static class Builder {
        int starColor, titleTextColor, noteDescriptionTextColor, hintTextColor, descriptionTextColor, commentTextColor;
        int windowAnimation, defaultRating;
        String positiveButtonText, negativeButtonText, title, description, hint;
        List<String> noteDescriptions;
        boolean cancelable = true, canceledOnTouchOutside = true;

        public Builder setStarColor(int color) { starColor = color; return this; }

        public Builder setTitleTextColor(int color) { titleTextColor = color; return this; }

        public Builder setNoteDescriptionTextColor(int color) { noteDescriptionTextColor = color; return this; }

        public Builder setHintTextColor(int color) { hintTextColor = color; return this; }

        public Builder setDescriptionTextColor(int color) { descriptionTextColor = color; return this; }

        public Builder setCommentTextColor(int color) { commentTextColor = color; return this; }

        public Builder setWindowAnimation(int animation) { windowAnimation = animation; return this; }

        public Builder setPositiveButtonText(String text) { positiveButtonText = text; return this; }

        public Builder setNegativeButtonText(String text) { negativeButtonText = text; return this; }

        public Builder setNoteDescriptions(List<String> notes) { noteDescriptions = notes; return this; }

        public Builder setDefaultRating(int rating) { defaultRating = rating; return this; }

        public Builder setTitle(String text) { title = text; return this; }

        public Builder setDescription(String text) { description = text; return this; }

        public Builder setHint(String text) { hint = text; return this; }

        public Builder setCancelable(boolean value) { cancelable = value; return this; }

        public Builder setCanceledOnTouchOutside(boolean value) { canceledOnTouchOutside = value; return this; }

        public AppRatingDialog create(Activity activity) {
            return new AppRatingDialog(activity, this);
        }
    }
}
