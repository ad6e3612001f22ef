/*
 * Drives the notification history screen in Robolectric through its Compose semantics tree, as a
 * screen reader would. Rows go in through the repository, the activity is built, nodes are found
 * by text or content description, and their click or long-click actions are invoked. The
 * notifications table is then queried directly to check deletions and read flags. settle() mixes
 * real sleeps for the database threads with main-looper time and a forced layout, and press()
 * always settles after acting, so each lookup sees the tree the last action produced.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.core.app.NotificationCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.dalnoza.app.disastersafety.model.NotificationDatabase;
import org.dalnoza.app.disastersafety.model.NotificationRepository;
import org.dalnoza.app.disastersafety.view.NotificationManagerView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import data.MessageEntity;
import device.DeviceSetup;

/** The notification history screen (Compose), used through its semantics as a screen reader would. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHistoryTest {
    private Application app;
    /**
     * Null until the activity is built, so the settle right after inserting rows only runs the
     * looper and does no layout.
     */
    private NotificationManagerView screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Drops the cached database and repository singletons and other process-wide state left by
        // earlier tests in this JVM, so the table starts empty.
        DeviceSetup.prepare(app);
    }

    /** Lets the database answer on its threads; nothing is drawn here, so the screen is laid out as a frame would. */
    private void settle() throws InterruptedException {
        // Ten rounds of 30 ms real sleep and 50 ms of looper time give 300 ms of wall time and 500
        // ms of clock time. The sleeps let background inserts and updates finish, and idleFor runs
        // the main-thread work they post.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (screen != null) {
                // Without a frame being drawn, this layout pass is what brings recomposed content
                // into the semantics tree that node() reads.
                composeRoot(screen.getWindow().getDecorView()).measureAndLayoutForTest();
            }
        }
    }

    private static SemanticsNode root(View view) {
        // The unmerged tree keeps each text as its own node instead of folding it into its
        // clickable parent, which is why press() has to climb to an ancestor.
        return composeRoot(view).getSemanticsOwner().getUnmergedRootSemanticsNode();
    }

    private static ViewRootForTest composeRoot(View view) {
        if (view instanceof ViewRootForTest) {
            return (ViewRootForTest) view;
        }
        // A depth-first search returns the first Compose host found. A leaf view never enters the
        // loop, and a tree with no host yields null, so root() would then fail with a
        // NullPointerException.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewRootForTest found = composeRoot(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Pre-order, so parents are listed before their children and node() returns the outermost
     * match.
     */
    private static void collect(SemanticsNode node, List<SemanticsNode> into) {
        into.add(node);
        for (SemanticsNode child : node.getChildren()) {
            collect(child, into);
        }
    }

    /** The node showing this text or described so, outermost first. */
    private static SemanticsNode node(NotificationManagerView screen, String label) {
        List<SemanticsNode> all = new ArrayList<>();
        collect(root(screen.getWindow().getDecorView()), all);
        for (SemanticsNode node : all) {
            // The null default makes an absent property come back as null instead of throwing.
            List<AnnotatedString> text = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
            List<String> described = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getContentDescription(), () -> null);
            // The match is a substring test, so a short label also matches any longer text that
            // contains it, and the first node in pre-order wins. The label used for the row's
            // delete button is itself part of the delete-all label pressed later.
            if ((text != null && text.toString().contains(label)) || (described != null && described.contains(label))) {
                return node;
            }
        }
        return null;
    }

    /** Runs the click (or long click) of the node or of the nearest parent that has one. */
    private void press(SemanticsNode node, boolean longClick) throws InterruptedException {
        // Starts at the matched node and climbs through its parents to the nearest one with the
        // requested action, failing with an AssertionError if none has one.
        for (SemanticsNode at = node; at != null; at = at.getParent()) {
            AccessibilityAction<kotlin.jvm.functions.Function0<Boolean>> action = at.getConfig().getOrElseNullable(
                    longClick ? SemanticsActions.INSTANCE.getOnLongClick() : SemanticsActions.INSTANCE.getOnClick(), () -> null);
            if (action != null) {
                action.getAction().invoke();
                settle();
                return;
            }
        }
        throw new AssertionError("nothing to press");
    }

    private int count(String where) {
        // Reads through Room's open helper, bypassing the repository. The where text is appended
        // raw, so it must start with a space (" WHERE isUnread = 1"); an empty string counts every
        // row.
        try (Cursor c = NotificationDatabase.Companion.getDatabase(app).getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM notifications" + where)) {
            // COUNT(*) always yields exactly one row, so moving to the first row cannot fail.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private void insert(String text, long age, boolean unread) {
        // The timestamp is now minus age, so an age of 60_000 makes a row one minute old.
        NotificationRepository.Companion.getInstance(app)
                .insertNotification(new MessageEntity(0, 1, text, "DR", unread, System.currentTimeMillis() - age));
    }

    @Test
    public void listsTheWeekCopiesDeletesAndMarksReadOnLeaving() throws Exception {
        // Eight days is 691,200,000 ms, older than the week the screen lists, so this row must not
        // appear.
        insert("오래된 알림", 8L * 24 * 3600 * 1000, true);
        // At one minute old this row is newer than the two-minute one below, so it is the first
        // row, the one whose delete button is pressed later.
        insert("호우 경보", 60_000, true);
        insert("대피 안내", 120_000, true);
        settle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Posts notification id 7 so that leaving the screen can be shown to cancel every
        // notification.
        manager.notify(7, new NotificationCompat.Builder(app, "default").setSmallIcon(android.R.drawable.ic_dialog_info).build());

        // setup() runs create, start and resume.
        ActivityController<NotificationManagerView> controller = Robolectric.buildActivity(NotificationManagerView.class).setup();
        screen = controller.get();
        settle();
        assertNotNull(node(screen, "호우 경보"));
        assertEquals("a week-old row is dropped", null, node(screen, "오래된 알림"));

        // A long click copies the row's text. trim() allows for whitespace around the copied text.
        press(node(screen, "호우 경보"), true);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("호우 경보", clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());

        press(node(screen, "삭제"), false); // the delete button under the first row (the newest)
        settle();
        assertEquals(null, node(screen, "호우 경보"));
        // Three rows were inserted and one was deleted, so a count of 1 means the week-old row was
        // also removed from storage, not only hidden.
        assertEquals(1, count(""));

        // Pausing and stopping is how the test leaves the screen, which should mark every row read
        // and clear the posted notification.
        controller.pause().stop();
        settle();
        // Extra real time for the background update to commit before the table is counted.
        Thread.sleep(200);
        assertEquals(0, count(" WHERE isUnread = 1"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        controller.start().resume();
        settle();
        // The delete-all control opens a confirmation dialog; nothing is deleted until the next
        // press confirms it.
        press(node(screen, "저장된 알림 모두 삭제"), false);
        press(node(screen, "삭제"), false); // the dialog's confirm
        settle();
        assertEquals(0, count(""));
    }
}
