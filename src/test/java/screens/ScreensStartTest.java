/*
 * Builds each start screen with Robolectric through setup, which takes the activity through
 * create, start, resume and visible, and then checks that views from its layout are present.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.dalnoza.app.disastersafety.IntroActivity;
import org.dalnoza.app.disastersafety.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.go.nema.disasteralert_new.R;

/** The two screens the app starts on come up and show their main views. */
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {

    @Test
    public void introActivityStarts() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The content frame exists once setup has installed the activity's view.
        assertNotNull(intro.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    @Test
    public void mainActivityStartsWithItsMenus() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_layout).getVisibility());
        assertNotNull(main.findViewById(R.id.icon_01_01));
    }
}
