/*
 * Follows the launch path from the launcher activity to MainActivity. It then checks the main
 * screen's tab count, the hidden quick-playback bar with an empty queue, and a catalogue row title
 * on the home tab. The launcher is built only to capture the intent it starts, and MainActivity is
 * then built from that intent. The test prints the visible texts and, in native graphics mode,
 * saves a PNG of the whole window.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.FadeInMusicActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.MainActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.QuickPlaybackControlsFragment;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.HomepageTabView;

import java.io.FileOutputStream;

import host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * The README's start: the launcher leads to the main screen with its tabs; the home tab
 * shows the catalogue; the quick bar stays hidden without a queue. Prints what the screen shows and,
 * where the machine draws natively (-Drobolectric.graphicsMode=NATIVE, x86_64), writes
 * target/main-screen.png.
 */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensMainScreenWithItsTabs() throws Exception {
        // Only the intent the launcher starts is used; the launcher's own views are never checked.
        FadeInMusicActivity launcher = Robolectric.buildActivity(FadeInMusicActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        final View decor = main.getWindow().getDecorView();
        final HomepageTabView home = find(decor, HomepageTabView.class);
        // The home rows are loaded from the catalogue server off the main thread, so the adapter
        // is polled until it has items.
        waitFor("home rows", () -> find(home, RecyclerView.class) != null
                && find(home, RecyclerView.class).getAdapter().getItemCount() > 0);
        idle();

        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        QuickPlaybackControlsFragment quick = (QuickPlaybackControlsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_quick_playback_controler);
        // This test sets no queue, so the bar stays gone.
        assertEquals(View.GONE, quick.getView().getVisibility());
        assertTrue(texts(home).contains("Evening ballads"));

        System.out.println("Main screen shows: " + texts(decor));
        // Only native graphics mode draws real pixels; in other modes the screenshot is skipped
        // and the test still passes.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            // The relative path resolves against the working directory of the test run.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
