/*
 * Builds and shows a custom AlertDialog from the dialog_message layout, with a title, a message
 * and one action button styled by MessageType. show inflates the view, fills in the texts with
 * defaults, and picks an icon and accent color for the type. It then tints the icon circle and the
 * button, and wires the button to run the caller's listener before it dismisses the dialog. The
 * shown dialog is returned, or null when no context is given.
 */
package py.com.emprendimientoscieloazul.deliveryapp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;

import py.com.emprendimientoscieloazul.deliveryapp.R;

public final class MessageDialogHelper {

    public enum MessageType { INFO, SUCCESS, WARN, ERROR }

    private MessageDialogHelper() {}

    /**
     * Muestra un AlertDialog con el layout dialog_message.
     * tipo -> icono + color del círculo + color del botón.
     */
    public static AlertDialog show(
            Context context,
            MessageType type,
            String title,
            String message,
            String actionText,
            DialogInterface.OnClickListener onAction
    ) {
        // With a null context nothing is shown and null is returned, so callers that keep the
        // dialog must check for null.
        if (context == null) return null;

        // Inflated with no parent because the AlertDialog provides the container once setView is
        // called.
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_message, null, false);

        // Every view looked up here is null-checked below, so a layout without one of these ids
        // just skips that step.
        FrameLayout iconCircle = v.findViewById(R.id.iconCircle);
        ImageView ivIcon = v.findViewById(R.id.ivIcon);
        TextView tvTitle = v.findViewById(R.id.tvTitle);
        TextView tvMessage = v.findViewById(R.id.tvMessage);
        MaterialButton btnAction = v.findViewById(R.id.btnAction);

        // Texts
        if (tvTitle != null) tvTitle.setText(title == null ? "" : title);
        if (tvMessage != null) tvMessage.setText(message == null ? "" : message);
        // A null or blank action text falls back to "OK", e.g. "  " shows "OK".
        if (btnAction != null) btnAction.setText((actionText == null || actionText.trim().isEmpty()) ? "OK" : actionText);

        // Category colors
        MessageType t = (type == null) ? MessageType.INFO : type;

        // Every switch branch assigns both values, so they are always set before the tinting
        // below.
        int iconRes;
        int accentColorRes;

        switch (t) {
            case SUCCESS:
                iconRes = R.drawable.ic_msg_check;
                accentColorRes = R.color.brand_green;
                break;
            case WARN:
                iconRes = R.drawable.ic_msg_warn;
                accentColorRes = R.color.warn_amber;
                break;
            case ERROR:
                iconRes = R.drawable.ic_msg_error;
                accentColorRes = R.color.danger_red;
                break;
            // A null type has already been mapped to INFO above, so default only acts as a
            // catch-all.
            case INFO:
            default:
                iconRes = R.drawable.ic_msg_info;
                accentColorRes = R.color.info_blue;
                break;
        }

        if (iconCircle != null) {
            // Tinting keeps the circle's existing background drawable and its shape, and only
            // recolors it.
            ViewCompat.setBackgroundTintList(
                    iconCircle,
                    ContextCompat.getColorStateList(context, accentColorRes)
            );
        }

        if (ivIcon != null) {
            ivIcon.setImageResource(iconRes);
            // Icono siempre blanco (mejor contraste)
            ivIcon.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
        }

        if (btnAction != null) {
            // IMPORTANTE: usar backgroundTintList (no setBackgroundColor)
            btnAction.setBackgroundTintList(
                    ContextCompat.getColorStateList(context, accentColorRes)
            );
            // Texto blanco para contraste
            btnAction.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        // The dialog is created before the click listener is set so the listener can capture it to
        // pass and dismiss.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(v)
                .create();

        if (btnAction != null) {
            btnAction.setOnClickListener(v2 -> {
                // The listener gets BUTTON_POSITIVE as the button id even though the button is a
                // custom view, and it runs before the dialog is dismissed.
                if (onAction != null) onAction.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            });
        }

        dialog.show();
        return dialog;
    }
}
