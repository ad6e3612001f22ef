/*
 * Hand-written view binding for notification_manager_button: inflate builds the layout, optionally
 * adds it to the parent, and looks up the button and the badge once so callers reuse the fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import kr.go.nema.disasteralert_new.R;

/**
 * The views of layout notification_manager_button: the button (id btn) and the unread badge.
 */
public final class NotificationManagerButtonBinding {

    public final View root;
    public final ImageButton button;
    public final View countView;

    private NotificationManagerButtonBinding(View root) {
        this.root = root;
        this.button = root.findViewById(R.id.btn);
        this.countView = root.findViewById(R.id.countView);
    }

    public static NotificationManagerButtonBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating unattached and then calling addView keeps root as the inflated view rather
        // than the parent; parent must be non-null when attachToParent is true.
        View view = inflater.inflate(R.layout.notification_manager_button, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return new NotificationManagerButtonBinding(view);
    }
}
