/*
 * Stores and reads a string through PushUtils and then reads the raw preference file, builds a
 * SEED-CBC ciphertext here and hands it to SecureCipher.decryptString, runs the version check and
 * the token-failure toast from a worker thread, and fires a badge update. The tests share only the
 * Robolectric application context, and each test seeds whatever it reads, so they can run in any
 * order.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.dalnoza.app.disastersafety.IntroActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.crypto.SecureCipher;
import app.push.util.PushUtils;

/** The rules the push library rests on: its encrypted prefs, the SEED payload decryption, the badge broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    @Test
    public void storedStringsAreEncryptedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        PushUtils.putStringStorage("UPNS_PSID", "psid-0123", context);

        assertEquals("psid-0123", PushUtils.getStoredString("UPNS_PSID", context));
        // The whole preference file is dumped as one map string, so the two checks below cover
        // both the stored key name and its value in any form the library writes them.
        String file = context.getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", 0).getAll().toString();
        assertFalse(file.contains("psid-0123"));
        assertFalse(file.contains("UPNS_PSID"));
    }

    @Test
    public void encryptedPayloadIsDecryptedWithThePsid() throws Exception {
        String psid = "a1b2c3d4e5";
        byte[] plain = "{\"MESSAGE\":\"대피하십시오\"}".getBytes(StandardCharsets.UTF_8);
        // Rounds the length up to a whole number of 16-byte SEED blocks, leaving the extra bytes
        // zero; 33 bytes would give (33 + 15) / 16 * 16 = 48. This plaintext is exactly 32 UTF-8
        // bytes (each Hangul syllable takes three), so nothing is added and the decrypted text can
        // compare equal to it.
        byte[] padded = new byte[(plain.length + 15) / 16 * 16];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        // BufferedBlockCipher is given no padding scheme here, so its input must already be a
        // whole number of blocks, which is why the bytes were padded by hand above.
        BufferedBlockCipher seed = new BufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
        // The key is the 16-byte MD5 digest of the PSID's UTF-8 bytes, which matches SEED's
        // 128-bit key size. The IV is the 16 ASCII bytes of the literal.
        seed.init(true, new ParametersWithIV(new KeyParameter(MessageDigest.getInstance("MD5")
                .digest(psid.getBytes(StandardCharsets.UTF_8))), "1234567890123456".getBytes()));
        byte[] sealed = new byte[padded.length];
        // processBytes returns how many bytes it wrote, and doFinal appends any remaining output
        // at that offset, so the ciphertext fills sealed in order.
        seed.doFinal(sealed, seed.processBytes(padded, 0, padded.length, sealed, 0));

        // The library side receives the ciphertext as Base64 text plus the same PSID, and returns
        // the raw plaintext bytes, which may still carry any zero padding.
        byte[] opened = SecureCipher.decryptString(Base64.encodeToString(sealed, Base64.DEFAULT), psid);

        assertEquals(new String(plain, StandardCharsets.UTF_8), new String(opened, StandardCharsets.UTF_8));
    }

    @Test
    public void aReleaseWithoutAMinorPartIsSupportedAndATokenFailureToastHoldsNoThread() throws Exception {
        // Pins the emulated release to a bare major number with no dot, so the support check below
        // is exercised on that form.
        assertEquals("15", Build.VERSION.RELEASE);
        assertTrue(PushUtils.isAndroidVersionSupported());

        Context context = RuntimeEnvironment.getApplication();
        PushUtils.putBooleanStorage("KEY_IS_TOKEN_ACQUIRE_INFO", true, context);
        // The toast is requested off the main thread, and showing it is left to the main looper,
        // which runs only when idled below.
        Thread worker = new Thread(() -> PushUtils.showTokenFailToast(context)); // as the token refresh's pool thread
        worker.start();
        worker.join(3000);
        // After the 3-second join, a live worker would mean the call blocked waiting for the main
        // thread, which does not run on its own here.
        assertFalse("the worker is free again", worker.isAlive());
        // Running the queued main-looper tasks lets the posted toast be shown, so ShadowToast can
        // report its text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to acquire fcm token", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badgeCountGoesToTheLauncherAsABroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        PushManager2.getInstance().updateBadgeCount(context, "3"); // nothing in the app calls it yet
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The most recent recorded broadcast is taken, because other code may have broadcast
        // earlier in the same application.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        // The count is passed as the string "3" but must arrive as the int extra 3; -1 would mean
        // the extra is missing or has another type.
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals(IntroActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }
}
