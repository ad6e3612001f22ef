/*
 * Full-width alarm dialog with close and detail buttons, plus a checkbox that stores or clears a
 * preference key. Title, message and listener are held in fields and read only once, when onCreate
 * builds the view. They must therefore be set before the dialog is first shown; later calls don't
 * change what is displayed.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import kr.go.nema.disasteralert_new.R;

import prefs.AppPrefs;

public class EmergencyAlertDialog extends Dialog {
    public String prefKey;
    public String title;
    public String message;
    public DialogInterface.OnClickListener clickListener;

    public EmergencyAlertDialog(Context context, String key) {
        super(context);
        this.prefKey = key;
    }

    public void setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setTitleText(String mTitle) {
        this.title = mTitle;
    }

    public void setMessageText(String mesg) {
        this.message = mesg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android throws if a window feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alarm);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Stretches the dialog window to the screen width instead of letting it wrap the layout.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        TextView titleTextView = findViewById(R.id.titleTextView);
        // A null title or message leaves whatever text the layout defines.
        if(this.title != null)
            titleTextView.setText(this.title);
        TextView messageTextView = findViewById(R.id.messageTextView);
        if(this.message != null)
            messageTextView.setText(this.message);

        Button closeButton = findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EmergencyAlertDialog.this.clickListener != null) {
                    // -1 equals DialogInterface.BUTTON_POSITIVE. The listener has to dismiss the
                    // dialog itself, since this handler does not.
                    EmergencyAlertDialog.this.clickListener.onClick(EmergencyAlertDialog.this, -1);
                }
            }
        });

        Button detailBtn = findViewById(R.id.detailBtn);
        detailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(EmergencyAlertDialog.this.clickListener != null) {
                    // -2 equals BUTTON_NEGATIVE, so one listener can tell the detail button from
                    // close.
                    EmergencyAlertDialog.this.clickListener.onClick(EmergencyAlertDialog.this, -2);
                }
            }
        });

        CheckBox checkBox = findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking saves prefKey through AppPrefs, and unchecking saves null in its place,
                // so the stored value follows the box's last state.
                if (isChecked)
                    AppPrefs.saveKey(EmergencyAlertDialog.this.getContext() ,EmergencyAlertDialog.this.prefKey);
                else
                    AppPrefs.saveKey(EmergencyAlertDialog.this.getContext() , null);
            }
        });
    }

}
