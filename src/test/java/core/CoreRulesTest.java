/*
 * Checks shared code through the screens and classes that use it. These are the alert-type
 * fragment writing AppPrefs, the emergency notice dialog saving a sequence number, IntroActivity
 * loading the strings NotificationStrings looks up, CommonUtils encrypting with the bundled key,
 * and MenuRegistry's map from button ids to pages. Each test builds its own activity or object and
 * depends on no other test.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentActivity;

import org.dalnoza.app.disastersafety.IntroActivity;
import org.dalnoza.app.disastersafety.config.type.ConfigTypeFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.dialog.EmergencyAlertDialog;
import app.network.request.AesKeyReader;
import app.util.AesUtil;
import app.util.CommonUtils;
import app.util.MenuRegistry;
import kr.go.nema.disasteralert_new.R;
import messages.NotificationStrings;
import prefs.AppPrefs;

/** The rules the shared core carries, through the first commit's own callers. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void alertTypeBoxesWriteWhatTheNotifierReads() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConfigTypeFragment fragment = new ConfigTypeFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        CheckBox urgent = fragment.getView().findViewById(R.id.urgentCheckBox);
        // The urgent box starts checked; clicking it must store false for urgent and leave the
        // safe setting at true.
        assertTrue(urgent.isChecked());
        urgent.performClick();

        assertFalse(AppPrefs.isUrgentEnabled(activity));
        assertTrue(AppPrefs.isSafeEnabled(activity));
    }

    @Test
    public void emergencyNoticeBoxSavesItsSeqAndClearsToEmpty() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Context context = activity.getApplicationContext();
        // "57" is the sequence number the box saves. The first click checks it and stores "57",
        // and the second unchecks it and stores an empty string, not null.
        EmergencyAlertDialog dialog = new EmergencyAlertDialog(activity, "57");
        dialog.show();
        // Runs the work the dialog posts when it is shown, before its views are looked up.
        ShadowLooper.idleMainLooper();
        CheckBox box = dialog.findViewById(R.id.checkBox);

        box.performClick();
        assertEquals("57", AppPrefs.getSavedSeq(context));
        box.performClick();
        assertEquals("", AppPrefs.getSavedSeq(context));
    }

    @Test
    public void commonMessagesAreReadByKeyAfterTheIntroLoadsThem() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.loadCommonMessages();

        String[] values = intro.getResources().getStringArray(R.array.commMsgValue);
        // After loading, the key looks up the value stored at index 1 of the bundled value array,
        // and an unknown key gives null.
        assertEquals(values[1], NotificationStrings.getInstance(intro).find("NML_PUSH_BODY").getValue());
        assertEquals(null, NotificationStrings.getInstance(intro).find("NML_UNKNOWN"));
    }

    @Test
    public void locationValuesAreEncryptedWithTheBundledKey() throws Exception {
        Context context = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        String sealed = CommonUtils.encryptWithKey("37.5665", context);

        // Thirty-two hex digits are 16 bytes, one AES block, which is enough for the
        // seven-character input.
        assertTrue(sealed.matches("[0-9a-f]{32}"));
        // The bundled key is Base64-decoded and then decrypted with the private key to obtain the
        // AES key, which must turn the hex back into the original input.
        String key = new String(AesUtil.decryptWithPrivateKey(
                android.util.Base64.decode(new AesKeyReader(context).loadKey(), 0), context));
        assertEquals("37.5665", AesUtil.decryptAes(sealed, key));
    }

    @Test
    public void menuRegistryGivesButtonIdsAndTheirPages() {
        MenuRegistry registry = new MenuRegistry();

        // The registry holds 40 ids in order, starting with icon_01_01. A button without a page,
        // such as btn_main_1, maps to an empty string.
        assertEquals(40, registry.getIds().size());
        assertEquals(Integer.valueOf(R.id.icon_01_01), registry.getIds().get(0));
        assertTrue(registry.getUrlById(R.id.icon_01_02).endsWith("showAccidentList.do?disasterSecondType=DIST_ACC_7"));
        assertEquals("", registry.getUrlById(R.id.btn_main_1));
    }
}
