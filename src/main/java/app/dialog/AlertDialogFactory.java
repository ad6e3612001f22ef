/*
 * Builds AppCompat alert dialogs that can't be cancelled, in four shapes: a two-button choice, a
 * single confirm button, a confirm button with a checkbox, and a custom notification popup whose
 * buttons come from maps the caller supplies. Each method is static and returns the created dialog
 * without showing it. Showing it and closing it are left to the caller and its listeners.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;
import java.util.Set;

import kr.go.nema.disasteralert_new.R;

public abstract class AlertDialogFactory {

    /**
     * Both buttons share one listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Because cancelable is false, the back key and taps
     * outside don't close the dialog.
     */
    public static AlertDialog createChoiceDialog(Context context, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener listener) {

        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(negativeText, listener)
                .create();
    }
    /**
     * The single confirm button sits in the negative slot, so the listener receives
     * BUTTON_NEGATIVE when it is pressed.
     */
    public static AlertDialog createConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener listener){
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.confirm, listener)
                .create();
    }
    public static AlertDialog createCheckboxDialog(Context context, String title, String message, String checkText, DialogInterface.OnClickListener listener, CheckBox.OnCheckedChangeListener checkListener) {

        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE. The cast needs the
        // layout's root to be a FrameLayout.
        FrameLayout frame = (FrameLayout) ((LayoutInflater) context.getSystemService("layout_inflater"))
                .inflate(R.layout.dialog_checkbox_view, null);

        CheckBox checkbox = frame.findViewById(R.id.checkBox);
        checkbox.setText(checkText);
        checkbox.setOnCheckedChangeListener(checkListener);

        return new AlertDialog.Builder(context)
                .setView(frame)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.confirm, listener)
                .create();
    }

    /**
     * Adds one button for each buttonTexts entry, in the map's iteration order. Each button takes
     * the entry's value as its label, and its click handler is the buttonListeners entry with the
     * same key. These are View listeners, so pressing one doesn't dismiss the dialog; only the
     * close button reaches linster.
     */
    public static AlertDialog createNotificationDialog(Context context, String title, String message, Map buttonTexts, Map buttonListeners, DialogInterface.OnClickListener linster) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_notification_popup, null);

        TextView titleTextView = dialogView.findViewById(R.id.dialog_title);
        TextView messageTextView = dialogView.findViewById(R.id.dialog_message);
        LinearLayout buttonContainer = dialogView.findViewById(R.id.button_container);

        titleTextView.setText(title);
        messageTextView.setText(message);

        builder.setView(dialogView);
        builder.setCancelable(false);

        // The close lambda captures this instance. Buttons added afterwards still appear because
        // they go into dialogView, which the builder already holds.
        AlertDialog alertDialog = builder.create();

        for (Map.Entry entry : (Set<Map.Entry>) buttonTexts.entrySet()) {

            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            Button button = (Button) inflater.inflate(R.layout.notification_dialog_button, buttonContainer, false);
            button.setText(value);
            // A key with no listener, or with a null one, yields a button that does nothing when
            // tapped.
            if (buttonListeners.containsKey(key)) {
                View.OnClickListener listener = (View.OnClickListener) buttonListeners.get(key);
                Log.d("AlertDialogFactory", "listener: " + listener);
                if (listener != null) {
                    button.setOnClickListener(listener);
                }
            }
            buttonContainer.addView(button);
        }
        Button closeButton;
        // With zero or one entry, close shares the first row; with two or more it moves to the
        // second row. For example, one entry gives [entry, close], while three give three buttons
        // in row one and close alone in row two.
        if (buttonTexts.size() < 2) {
            closeButton = (Button) inflater.inflate(R.layout.notification_dialog_button, buttonContainer, false);

            buttonContainer.addView(closeButton);
        } else {
            LinearLayout buttonContainer2 = dialogView.findViewById(R.id.button_container2);
            buttonContainer2.setVisibility(View.VISIBLE);
            closeButton = (Button) inflater.inflate(R.layout.notification_dialog_button, buttonContainer2, false);
            buttonContainer2.addView(closeButton);
        }
        closeButton.setText("닫기");
        closeButton.setOnClickListener(v -> {
            // Close only calls linster, passing BUTTON_NEGATIVE; if linster is null, the dialog
            // stays open.
            if(linster != null) linster.onClick(alertDialog, DialogInterface.BUTTON_NEGATIVE);
        });

        return alertDialog;
    }


}
