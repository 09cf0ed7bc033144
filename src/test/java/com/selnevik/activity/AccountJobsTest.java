/*
 * Drives LoginActivity, SignUpEmailActivity and MainActivity through Robolectric against the
 * StubServer that TestEnv starts, checking both what the screens show and what the server
 * recorded. Each test takes a fresh e-mail so accounts on the shared server never collide.
 * Activities built through open are listed so tearDown can close them. Helpers type, click and
 * then drain the main looper, and poll with TestEnv.waitFor for work that ends later, such as the
 * next started activity or a toast. Started intents are only recorded, so a test builds the next
 * activity itself from the intent it finds.
 */
package com.selnevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.MainApplication;
import com.selnevik.SystemUtility;
import com.selnevik.TestEnv;
import com.selnevik.custom.view.VerticalViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Sign-up, sign-in, password reset, lost phone and sign-out as a user does them, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private static int n;
	/**
	 * Only controllers built through open land here; tearDown closes them in the order they were
	 * opened.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private StubServer server;
	private String email;

	@Before
	public void setUp() {
		server = TestEnv.start();
		email = "user" + System.nanoTime() + "_" + (n++) + "@mail.example";
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened) {
			try {
				// An activity that already finished may throw on these lifecycle steps; the
				// exception is swallowed so the remaining controllers still get closed.
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
	}

	private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so the returned activity is on
		// screen.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Drains the main looper so that handlers posted by the click run before the test's next
		// step.
		TestEnv.idle();
	}

	private static String camera() {
		// "c130" plus the random int as eight lowercase hex digits, e.g. 255 gives c130000000ff.
		return String.format("c130%08x", (int) (Math.random() * Integer.MAX_VALUE));
	}

	/** Types the e-mail and password, sets remember-me, taps sign in; returns the MainActivity intent. */
	private Intent signIn(LoginActivity login, String pwd, boolean remember) {
		type(login, R.id.loginEditEmail, email);
		type(login, R.id.loginEditPass, pwd);
		// Clicked only when the state differs from the wanted one, since each click toggles the
		// box; a box left checked by an earlier launch would otherwise flip off.
		if (((android.widget.CheckBox) login.findViewById(R.id.loginSaveCheckbox)).isChecked() != remember) {
			click(login, R.id.loginSaveCheckbox);
		}
		click(login, R.id.loginBtnLogin);
		return nextMain(login);
	}

	/** The next activity of class cls that a started (skipping others, e.g. the permission request). */
	private static Intent started(Activity a, Class<?> cls) {
		// getNextStartedActivity removes each intent it returns, so intents of other classes seen
		// here are consumed; null means the queue is empty, and intents without a component are
		// skipped.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
		}
		return null;
	}

	private static Intent nextMain(final LoginActivity login) {
		final Intent[] main = new Intent[1];
		// The lambda stores the found intent in the one-element array, because locals it captures
		// must be effectively final; the queue is polled for up to 8 seconds.
		assertTrue(TestEnv.waitFor(() -> (main[0] = started(login, MainActivity.class)) != null, 8000));
		return main[0];
	}

	private static String toastAfter(Activity a, int id) {
		// Cleared first so a toast from an earlier step cannot satisfy the wait; if none comes
		// within 5 seconds the result is null and the caller's assertEquals fails.
		ShadowToast.reset();
		click(a, id);
		TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Depth first in child order, v itself included; used to find camera names on the pager's
	 * pages.
	 */
	private static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** From the login screen through SignUpEmailActivity (sign-up or reset by the cache flag). */
	private void signUpScreen(LoginActivity login, int link, String nick, String pwd) {
		click(login, link);
		final SignUpEmailActivity su = open(SignUpEmailActivity.class, started(login, SignUpEmailActivity.class)).get();
		type(su, R.id.signup_email_et, email);
		click(su, R.id.signup_send_btn);
		// Step two (code, nickname, password) appears only after the server accepted the send, so
		// the code is read from the server only after this wait.
		assertTrue(TestEnv.waitFor(() -> su.findViewById(R.id.signup_step2_ll).isShown(), 5000));
		type(su, R.id.signup_code_et, server.lastCode(email));
		// The reset flow passes null, and then no nickname is typed.
		if (nick != null) type(su, R.id.signup_nick_et, nick);
		type(su, R.id.signup_pwd_et, pwd);
		click(su, R.id.signup_done_btn);
		// The screen finishing is taken as the sign that the server accepted the request.
		assertTrue(TestEnv.waitFor(su::isFinishing, 5000));
	}

	@Test
	public void signUpThenBackAtLoginWithTheEmail() throws Exception {
		ActivityController<LoginActivity> lc = open(LoginActivity.class, null);
		signUpScreen(lc.get(), R.id.loginSignup, "Ann", "secret1");
		assertEquals("Ann", server.user(email).getString("nickname"));
		// A pause and resume runs LoginActivity's resume path, after which the e-mail field must
		// hold the new address.
		lc.pause().resume();
		assertEquals(email, ((EditText) lc.get().findViewById(R.id.loginEditEmail)).getText().toString());
	}

	@Test
	public void signInShowsCamerasAndNicknameAndRemembersMe() throws Exception {
		TestEnv.signUp(email, "secret1", "Ann");
		TestEnv.addCamera(email, camera(), "Porch");
		TestEnv.addCamera(email, camera(), "Garage");
		Intent toMain = signIn(open(LoginActivity.class, null).get(), "secret1", true);
		final MainActivity main = open(MainActivity.class, toMain).get();
		final TextView name = (TextView) main.findViewById(R.id.ip116_userName);
		assertTrue(TestEnv.waitFor(() -> "Ann".equals(name.getText().toString()), 5000));
		VerticalViewPager pager = (VerticalViewPager) main.findViewById(R.id.ip116_vvpage);
		assertTrue(texts(pager, new ArrayList<>()).contains("Porch"));
		pager.setCurrentItem(1);
		TestEnv.idle();
		// The second camera's name is looked for only after moving to page 1 and draining the
		// looper.
		assertTrue(texts(pager, new ArrayList<>()).contains("Garage"));
		assertEquals(2, MainApplication.AccountManager.getAccountList().size());

		// remember-me on: the next launch signs in by itself
		nextMain(open(LoginActivity.class, null).get());
	}

	@Test
	public void rememberMeOffAsksForThePasswordAgain() {
		TestEnv.signUp(email, "secret1", "Bo");
		signIn(open(LoginActivity.class, null).get(), "secret1", false);
		LoginActivity again = open(LoginActivity.class, null).get();
		// A condition that never holds just runs the looper for half a second, giving an automatic
		// sign-in time to start MainActivity if it were going to.
		TestEnv.waitFor(() -> false, 500);
		assertNull(started(again, MainActivity.class));
		assertEquals(email, ((EditText) again.findViewById(R.id.loginEditEmail)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.loginEditPass)).getText().toString());
	}

	@Test
	public void wrongPasswordBadEmailAndEmptyPasswordEachSaySo() {
		TestEnv.signUp(email, "secret1", "Cy");
		LoginActivity login = open(LoginActivity.class, null).get();
		type(login, R.id.loginEditEmail, email);
		type(login, R.id.loginEditPass, "wrong12");
		// Three failures in turn on one screen: the server rejecting the password, an address not
		// in e-mail form, and then a missing password.
		assertEquals(login.getString(R.string.selnevik_toast_wrong_email_pwd), toastAfter(login, R.id.loginBtnLogin));
		type(login, R.id.loginEditEmail, "not-an-email");
		type(login, R.id.loginEditPass, "secret1");
		assertEquals(login.getString(R.string.selnevik_toast_wrong_email), toastAfter(login, R.id.loginBtnLogin));
		// No password is typed here: the test expects the field to be empty after the failed
		// attempt, so the enter-password toast follows.
		type(login, R.id.loginEditEmail, email);
		assertEquals(login.getString(R.string.selnevik_toast_enter_pwd), toastAfter(login, R.id.loginBtnLogin));
	}

	@Test
	public void forgotPasswordResetsItAndTheNewOneSignsIn() throws Exception {
		TestEnv.signUp(email, "secret1", "Di");
		ActivityController<LoginActivity> lc = open(LoginActivity.class, null);
		// The forgot-password link opens the same screen; no nickname is typed, and newpass2
		// replaces secret1.
		signUpScreen(lc.get(), R.id.loginForgetpwd, null, "newpass2");
		lc.pause().resume();
		signIn(lc.get(), "newpass2", true);
		// The old password is tried on the raw login request, whose body is expected to contain
		// 462.
		assertTrue(TestEnv.http("GET", "/uac/login?email=" + email, null, "dcsn", "secret1").contains("462"));
	}

	@Test
	public void lostPhoneShowsItsPageAndBackReturns() throws Exception {
		LoginActivity login = open(LoginActivity.class, null).get();
		click(login, R.id.loginLost_Mobile);
		WebView web = (WebView) login.findViewById(R.id.wv_oauth);
		// The lost-phone link loads the web URL into the in-screen WebView and hides the login
		// block; back_im shows it again.
		assertEquals(SystemUtility.getWebUrl(), shadowOf(web).getLastLoadedUrl());
		assertFalse(login.findViewById(R.id.login_in_rl).isShown());
		click(login, R.id.back_im);
		assertTrue(login.findViewById(R.id.login_in_rl).isShown());
	}

	@Test
	public void signOutEndsTheSessionAndLeavesMain() throws Exception {
		TestEnv.signUp(email, "secret1", "Ed");
		TestEnv.signIn(email, "secret1");
		// TestEnv.signIn logs in without the UI, so the server counts one session before
		// MainActivity opens.
		assertEquals(1, server.user(email).getInt("sessions"));
		MainActivity main = open(MainActivity.class,
				new Intent(MainApplication.mApp, MainActivity.class).putExtra("from", "login")).get();
		click(main, R.id.ip116_signout_Rbtn);
		// The sign-out button shows a confirmation dialog; its OK button is what ends the session.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_ok).performClick();
		// Sign-out reaches the server, so the session count is polled until it drops to zero; then
		// main must be finishing and the cached password cleared.
		assertTrue(TestEnv.waitFor(() -> server.user(email).optInt("sessions") == 0, 5000));
		assertTrue(main.isFinishing());
		assertNull(MainApplication.mApp.getCache().getPassword());
	}

	@Test
	public void staleTokenIsRefreshedAndSignInGoesOn() throws Exception {
		TestEnv.signUp(email, "secret1", "Fi");
		// A token the server never issued is set before sign-in; sign-in must replace it and still
		// reach MainActivity with one session.
		SystemUtility.AMToken = "0123stale";
		signIn(open(LoginActivity.class, null).get(), "secret1", true);
		assertFalse("0123stale".equals(SystemUtility.AMToken));
		assertEquals(1, server.user(email).getInt("sessions"));
	}

	// ---- server rules ----

	@Test
	public void signUpRefusesAWrongCodeAndAnExistingEmail() throws Exception {
		TestEnv.signUp(email, "secret1", "Gu");
		LoginActivity login = open(LoginActivity.class, null).get();
		click(login, R.id.loginSignup);
		SignUpEmailActivity su = open(SignUpEmailActivity.class, started(login, SignUpEmailActivity.class)).get();
		type(su, R.id.signup_email_et, email);
		// Asking for a code for an address that already has an account must toast the
		// server_fail_461 text.
		assertEquals(su.getString(R.string.server_fail_461), toastAfter(su, R.id.signup_send_btn));

		// Prefixing the old address gives an unused one, so this code request succeeds.
		email = "new" + email;
		type(su, R.id.signup_email_et, email);
		toastAfter(su, R.id.signup_send_btn);
		String code = server.lastCode(email);
		// Always differs from the issued code: if the server issued 000000, 111111 is typed,
		// otherwise 000000.
		type(su, R.id.signup_code_et, code.equals("000000") ? "111111" : "000000");
		type(su, R.id.signup_nick_et, "Gu");
		type(su, R.id.signup_pwd_et, "secret1");
		assertEquals(su.getString(R.string.server_fail_463), toastAfter(su, R.id.signup_done_btn));
		// No account is created, and the screen stays open for another try.
		assertNull(server.user(email));
		assertFalse(su.isFinishing());
	}
}
