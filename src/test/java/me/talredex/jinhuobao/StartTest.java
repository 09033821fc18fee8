/*
 * Checks the app's start and main screen: the launcher forwards to MainActivity and finishes, each
 * bottom tab shows only its own fragment, a state extra of "1" opens the cart tab, and a
 * lost-login event is handled only by a MainActivity that is still alive. launch drives
 * FirstActivity until it has started a screen and then builds that MainActivity from the recorded
 * intent; the other tests build MainActivity directly.
 */
package me.talredex.jinhuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;

import java.time.Duration;
import java.util.HashMap;

import de.greenrobot.event.EventBus;

import me.talredex.jinhuobao.Fragment.PersonalCenterFragment;
import me.talredex.jinhuobao.Fragment.PromotionFragment;
import me.talredex.jinhuobao.Fragment.ShoppingCarFragment;
import me.talredex.jinhuobao.Fragment.ShoppingFragment;
import me.talredex.jinhuobao.avtivity.FirstActivity;
import me.talredex.jinhuobao.avtivity.MainActivity;
import me.talredex.jinhuobao.config.Keyresult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends ShopTestBase {

	/** Starts the launcher as the app starts, and returns the MainActivity it opens. */
	static MainActivity launch() throws Exception {
		final FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		waitFor(() -> {
			// Advances the looper clock by 500 ms per pass, because the launcher forwards only
			// after delayed work that a plain idle would never reach.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return shadowOf(first).peekNextStartedActivity() != null;
		});
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(first.isFinishing());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	@Test
	public void launcherOpensMainAndTabsSwitch() throws Exception {
		MainActivity main = launch();
		// Parallel to shown: checking radios[i] must leave shown[i] as the only visible fragment;
		// the order is mixed so each switch leaves a different tab.
		int[] radios = { R.id.radio_1, R.id.radio_3, R.id.radio_2, R.id.radio_0 };
		Class<?>[] shown = { PromotionFragment.class, ShoppingCarFragment.class,
				PersonalCenterFragment.class, ShoppingFragment.class };
		for (int i = 0; i < radios.length; i++) {
			((RadioButton) main.findViewById(radios[i])).setChecked(true);
			shadowOf(Looper.getMainLooper()).idle();
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				assertEquals(f.getClass().getSimpleName(), shown[i] == f.getClass(), !f.isHidden());
		}
	}

	@Test
	public void stateExtraOpensOnTheCartTab() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("state", "1")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// With state "1" exactly two fragments are added, and only the cart fragment is visible.
		assertEquals(2, main.getSupportFragmentManager().getFragments().size());
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			assertEquals(f.getClass().getSimpleName(), f instanceof ShoppingCarFragment, !f.isHidden());
	}

	@Test
	public void lostLoginIsHandledByTheLiveMainOnly() throws Exception {
		ActivityController<MainActivity> gone = Robolectric.buildActivity(MainActivity.class).setup();
		// The first MainActivity is fully destroyed before the event, so it must no longer react
		// to the shared default EventBus.
		gone.pause().stop().destroy();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("login", "0");
		// A login value of "0" in the result signals a lost login to the listening MainActivity.
		EventBus.getDefault().post(new Keyresult(result, main));
		// The destroyed screen never built its login dialog, while the live one starts
		// MainActivity and holds a dialog.
		assertNull(ReflectionHelpers.getField(gone.get(), "_loginDialog"));
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(ReflectionHelpers.getField(main, "_loginDialog"));
	}
}
