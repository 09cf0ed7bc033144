/*
 * Checks the launch path: the package's launcher intent must name LoginActivity, whose form shows
 * and rejects an empty sign-in. MainActivity opened with the from=login extra must show its
 * live-view fragment and the no-camera panel, and start opening its drawer.
 */
package com.selnevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.era.ip116plus.R;
import com.selnevik.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The app opens in its host: the launcher's sign-in form, and the main screen after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherShowsSignInAndAsksForTheEmail() {
		com.selnevik.TestEnv.start(); // the settings point the app at the server replacement
		MainApplication app = (MainApplication) org.robolectric.RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity from the manifest
		// Robolectric loaded.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertTrue(login.findViewById(R.id.loginEditEmail).isShown());
		assertTrue(login.findViewById(R.id.loginEditPass).isShown());
		View signIn = login.findViewById(R.id.loginBtnLogin);
		assertTrue(signIn.isShown());

		signIn.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With both fields empty the click must toast the enter-address text; the looper was
		// drained first so a posted toast has been shown.
		assertEquals(login.getString(R.string.selnevik_toast_enter_address), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mainScreenOpensItsMenuAndTheLiveViewWithNoCamera() {
		// Any data source the screen hands to MediaPlayer gets default media info from this
		// provider, so the shadow player accepts it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("from", "login");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("IP116sRealtimeViewFragment"));
		assertTrue(main.findViewById(R.id.ip116_no_camera_add_llt).isShown());

		// The host draws no frames, so the drawer's slide-in never settles: the menu is seen starting to open.
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.mainView);
		// One-element array so the anonymous listener can record the latest drawer state.
		final int[] state = {DrawerLayout.STATE_IDLE};
		drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
				state[0] = newState;
			}
		});
		main.findViewById(R.id.ip116s_title_left_imgb).performClick();
		// STATE_SETTLING shows the click started the drawer's animation.
		assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
		assertTrue(main.findViewById(R.id.ip116_signout_Rbtn) != null);
	}
}
