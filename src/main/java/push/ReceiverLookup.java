/*
 * Collects the class names of this app's broadcast receivers that match a set of actions, each
 * formed by prefixing the package name to a given suffix.
 */
package push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class ReceiverLookup {

    /**
     * Static, so each new ReceiverLookup replaces the context that every instance uses.
     */
    public static Context appContext;

    public ReceiverLookup(Context context) {
        appContext = context;
    }

    /**
     * For a suffix such as ".ACTION_GCM", it queries receivers for "<package>.ACTION_GCM". Names
     * are kept in the order they are first found, and duplicates across actions are dropped. An
     * empty array gives an empty list.
     */
    public List getReceiverClassNames(String[] actionArr) {
        PackageManager pkgManager = appContext.getPackageManager();

        List classes = new ArrayList();
        List<ResolveInfo> receiverInfo;

        String packageName = appContext.getPackageName();
        for (String action : actionArr) {
            receiverInfo = pkgManager.queryBroadcastReceivers(new Intent(packageName + action), 0);
            for (ResolveInfo resolveInfo : receiverInfo) {
                ActivityInfo actInfo = resolveInfo.activityInfo;
                // Results that carry no ActivityInfo are skipped.
                if (actInfo != null) {
                    String claz = actInfo.name;
                    if (!classes.contains(claz)) {
                        classes.add(claz);
                    }
                }
            }
        }

        return classes;
    }
}
