/*
 * Signs a fresh account in through TestEnv and opens MainActivity as LoginActivity would. Then it
 * works the account screen and the More screens by clicks, typing, popups and dialogs, checking
 * both the views and what the StubServer recorded. Answers from the server are awaited with
 * TestEnv.waitFor, which keeps the main looper running; plain clicks are followed by an idle so
 * that posted work runs. Downloads land on the external storage of the test. mc and main hold the
 * open MainActivity, and tearDown closes it.
 */
package com.selnevik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.MainApplication;
import com.selnevik.SystemUtility;
import com.selnevik.TestEnv;
import com.selnevik.activity.LoginActivity;
import com.selnevik.activity.MainActivity;
import com.selnevik.custom.clipheader.ClipHeaderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The account screen and the More screens as a user works them, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/**
	 * Appended after System.nanoTime so that addresses made in the same tick still differ.
	 */
	private static int n;
	private StubServer server;
	private String email;
	private ActivityController<MainActivity> mc;
	private MainActivity main;

	@Before
	public void setUp() {
		server = TestEnv.start();
		email = "acct" + System.nanoTime() + "_" + (n++) + "@mail.example";
		// Every test starts from an account on the server with password secret1 and nickname Ann;
		// signing in is left to each test.
		TestEnv.signUp(email, "secret1", "Ann");
		// FileProvider keeps its roots in a static cache; each test has its own external storage
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
	}

	@After
	public void tearDown() {
		// Only MainActivity is closed here; tests that build other activities close those
		// themselves.
		if (mc != null) mc.pause().stop().destroy();
	}

	/** Signed in, MainActivity open as LoginActivity opens it. */
	private void signedIn() {
		TestEnv.signIn(email, "secret1");
		SystemUtility.sendGetUserInfo(); // as LoginActivity does after signing in
		// Waits until the nickname reaches the cache, so screens opened next can show it.
		assertTrue(TestEnv.waitFor(() -> "Ann".equals(MainApplication.mApp.getCache().getUserNickname()), 5000));
		launch();
	}

	private void launch() {
		// The from=login extra is what LoginActivity passes when it opens the main screen.
		mc = Robolectric.buildActivity(MainActivity.class,
				new Intent(MainApplication.mApp, MainActivity.class).putExtra("from", "login")).setup();
		main = mc.get();
		TestEnv.idle();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		TestEnv.idle();
	}

	private void type(int id, String text) {
		((EditText) main.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static PopupWindow popup() {
		// The latest popup shown anywhere in the application, whichever screen opened it.
		return shadowOf(MainApplication.mApp).getLatestPopupWindow();
	}

	private static void clickIn(PopupWindow p, int id) {
		p.getContentView().findViewById(id).performClick();
		TestEnv.idle();
	}

	/** Waits for a shown tips dialog saying text. */
	private static boolean tips(String text) {
		// Searches every dialog shown so far for one still showing whose tips_tv holds exactly
		// this text; dialogs without tips_tv are skipped.
		return TestEnv.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				TextView tv = (TextView) d.findViewById(R.id.tips_tv);
				if (d.isShowing() && tv != null && text.equals(tv.getText().toString())) return true;
			}
			return false;
		}, 5000);
	}

	private void show(Fragment f) {
		// Puts the fragment straight into content_frame, without going through the menu.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commit();
		TestEnv.idle();
	}

	/** Taps the user guide; the download's answer waits on the main looper, which has not run yet. */
	private Dialog guide() {
		main.findViewById(R.id.other_userGuide_rlt).performClick();
		// With no idle after the click, the latest dialog is the progress dialog, still showing.
		return ShadowDialog.getLatestDialog();
	}

	private Intent pdfViewer() {
		Intent i = shadowOf(main).getNextStartedActivity();
		// The next started intent is consumed either way; only an ACTION_VIEW of type
		// application/pdf is returned.
		return i != null && Intent.ACTION_VIEW.equals(i.getAction()) && "application/pdf".equals(i.getType()) ? i : null;
	}

	@Test
	public void nicknameGoesToTheDrawerAndTheServer() throws Exception {
		signedIn();
		click(R.id.ip116roundImageView);
		assertEquals(email, text(R.id.ip116s_account_email_tv));
		type(R.id.ip116s_account_user_et, "Annie");
		TestEnv.idle();
		// The drawer's name must follow the field as soon as it is typed, before the screen is
		// left.
		assertEquals("Annie", text(R.id.ip116_userName));
		click(R.id.ip116s_title_left_imgb);
		// Going back is what sends the nickname, so the server record is polled.
		assertTrue(TestEnv.waitFor(() -> "Annie".equals(server.user(email).optString("nickname")), 5000));
	}

	@Test
	public void nicknameTypedBeforeTheAccountsOwnArrivedIsSentOnLeaving() throws Exception {
		TestEnv.signIn(email, "secret1"); // the user info has not come yet: no nickname cached
		launch();
		click(R.id.ip116roundImageView);
		type(R.id.ip116s_account_user_et, "Annie");
		click(R.id.ip116s_title_left_imgb);
		// Even with no cached nickname, the typed one must reach the server on back.
		assertTrue(TestEnv.waitFor(() -> "Annie".equals(server.user(email).optString("nickname")), 5000));
	}

	@Test
	public void pictureAndSignOutRowsOpenTheirPopups() {
		signedIn();
		click(R.id.ip116roundImageView);
		click(R.id.rl_icon);
		// rl_icon opens the picture popup with pick-photo; log_out_rl opens the sign-out popup
		// with its OK button.
		assertNotNull(popup().getContentView().findViewById(R.id.btn_pick_photo));
		popup().dismiss();
		click(R.id.log_out_rl);
		assertTrue(popup().isShowing());
		assertNotNull(popup().getContentView().findViewById(R.id.pop_account_ok));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedAndCroppedPictureShowsInTheDrawerAndReachesTheServer() throws Exception {
		// A 640x480 solid red PNG in DCIM is the picture the pick request gets back.
		File pic = new File(Environment.getExternalStorageDirectory(), "DCIM/pic.png");
		pic.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(pic)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		signedIn();
		click(R.id.ip116roundImageView);
		click(R.id.iv_head_icon);
		clickIn(popup(), R.id.btn_pick_photo);
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The ACTION_PICK request is answered directly with a file URI to the PNG.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		TestEnv.idle();

		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		// The app next asks for a crop; the test runs ClipHeaderActivity, presses OK and hands its
		// result code and intent back to MainActivity.
		ActivityController<ClipHeaderActivity> cc = Robolectric.buildActivity(ClipHeaderActivity.class, crop.intent).setup();
		cc.get().findViewById(R.id.clip_header_ok).performClick();
		assertTrue(cc.get().isFinishing());
		shadowOf(main).receiveResult(crop.intent, shadowOf(cc.get()).getResultCode(), shadowOf(cc.get()).getResultIntent());
		TestEnv.idle();
		cc.destroy();

		assertTrue(TestEnv.waitFor(() -> server.user(email).optInt("photo") > 0, 5000));
		BitmapDrawable head = (BitmapDrawable) ((ImageView) main.findViewById(R.id.ip116roundImageView)).getDrawable();
		// The drawer image must be 400 pixels wide and red at (200,200), showing that the cropped
		// red picture is what is shown.
		assertEquals(400, head.getBitmap().getWidth());
		int px = head.getBitmap().getPixel(200, 200);
		assertTrue(Color.red(px) > 200 && Color.blue(px) < 50);
	}

	@Test
	public void passwordChangeRefusesAWrongOldOneAndTheNewOneSignsIn() throws Exception {
		signedIn();
		click(R.id.ip116roundImageView);
		click(R.id.changpwdBtn);
		type(R.id.oldPwdEditText, "wrong12");
		type(R.id.newPwdEditText, "newpass2");
		type(R.id.conNewPwdEditText, "newpass2");
		click(R.id.ip116s_title_right_imgb);
		// A wrong old password must bring up a tips dialog with the server_fail_462 text.
		assertTrue(tips(main.getString(R.string.server_fail_462)));

		type(R.id.oldPwdEditText, "secret1");
		// Reset so the success check sees only this toast.
		ShadowToast.reset();
		click(R.id.ip116s_title_right_imgb);
		assertTrue(TestEnv.waitFor(() -> main.getString(R.string.selnevik_toast_pwd_change_success)
				.equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The cached password becomes the new one.
		assertEquals("newpass2", MainApplication.mApp.getCache().getPassword());

		// next sign-in, from the login screen
		MainApplication.mApp.getCache().setRemember(false);
		// Remember-me was turned off just before, so LoginActivity waits for typed credentials
		// instead of signing in by itself.
		ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
		((EditText) lc.get().findViewById(R.id.loginEditEmail)).setText(email);
		((EditText) lc.get().findViewById(R.id.loginEditPass)).setText("newpass2");
		lc.get().findViewById(R.id.loginBtnLogin).performClick();
		// Polled for up to 8 seconds; each poll consumes one started intent.
		assertTrue(TestEnv.waitFor(() -> {
			Intent i = shadowOf(lc.get()).getNextStartedActivity();
			return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName());
		}, 8000));
		lc.pause().stop().destroy();
	}

	@Test
	public void passwordChangeAnsweredAfterBackIsKeptAndTheAccountScreenStays() {
		signedIn();
		click(R.id.ip116roundImageView);
		click(R.id.changpwdBtn);
		type(R.id.oldPwdEditText, "secret1");
		type(R.id.newPwdEditText, "newpass2");
		type(R.id.conNewPwdEditText, "newpass2");
		synchronized (server) { // the server answers once the user has gone back
			main.findViewById(R.id.ip116s_title_right_imgb).performClick();
			click(R.id.ip116s_title_left_imgb);
		}
		// After back, the answer must still be applied: the cached password changes, the success
		// toast shows, and EditeAccountFragment stays in content_frame.
		assertTrue(TestEnv.waitFor(() -> "newpass2".equals(MainApplication.mApp.getCache().getPassword()), 5000));
		assertEquals(main.getString(R.string.selnevik_toast_pwd_change_success), ShadowToast.getTextOfLatestToast());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EditeAccountFragment);
	}

	@Test
	public void signOutButtonEndsTheSessionAndReturnsToAnEmptyLogin() throws Exception {
		// Built before sign-in so that, after sign-out, its resume shows whether the e-mail field
		// was left empty.
		ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
		signedIn();
		assertEquals(1, server.user(email).getInt("sessions"));
		click(R.id.ip116roundImageView);
		// delpwdBtn opens the sign-out popup; its OK button ends the session.
		click(R.id.delpwdBtn);
		clickIn(popup(), R.id.pop_account_ok);
		assertTrue(TestEnv.waitFor(main::isFinishing, 5000));
		assertEquals(0, server.user(email).getInt("sessions"));
		lc.pause().resume();
		assertEquals("", ((EditText) lc.get().findViewById(R.id.loginEditEmail)).getText().toString());
		lc.pause().stop().destroy();
	}

	@Test
	public void userGuideDownloadsWithProgressThenOpensAtOnce() throws Exception {
		signedIn();
		click(R.id.ip116_others_Rbtn);
		Dialog progress = guide();
		assertTrue(progress.isShowing());
		final Intent[] viewer = new Intent[1];
		// Waits for the PDF viewer intent; by then the progress bar must read 100 and the dialog
		// must be closed.
		assertTrue(TestEnv.waitFor(() -> (viewer[0] = pdfViewer()) != null, 8000));
		// The file is handed to the viewer through the app's FileProvider authority.
		assertEquals("com.era.ip116plus.fileprovider", viewer[0].getData().getAuthority());
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBar_conn)).getProgress());
		assertFalse(progress.isShowing());
		File pdf = new File(Environment.getExternalStorageDirectory(), "ip116Plus/help_ip116_en.pdf");
		// The saved file must start with the PDF header; ISO-8859-1 maps each byte to one char, so
		// the bytes are compared as they are.
		assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

		// A second tap must open the saved file at once: a viewer starts and the latest dialog is
		// still the first progress dialog.
		click(R.id.other_userGuide_rlt);
		assertNotNull(pdfViewer());
		assertTrue(ShadowDialog.getLatestDialog() == progress);
	}

	@Test
	public void cancellingTheUserGuideDownloadStopsIt() {
		signedIn();
		click(R.id.ip116_others_Rbtn);
		Dialog progress = guide();
		progress.findViewById(R.id.wifi_other_dialog_CANCEL_1).performClick();
		// After cancel, the looper runs for 1.5 s: the dialog must be closed, no viewer started
		// and no file left behind.
		TestEnv.waitFor(() -> false, 1500);
		assertFalse(progress.isShowing());
		assertNull(pdfViewer());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "ip116Plus/help_ip116_en.pdf").exists());
	}

	@Test
	public void userGuideDownloadThatFailsClosesItsDialogAndSaysSo() throws Exception {
		signedIn();
		click(R.id.ip116_others_Rbtn);
		File folder = new File(Environment.getExternalStorageDirectory(), "ip116Plus");
		File[] kept = folder.listFiles();
		// Empties the folder left by earlier work, so that it can be deleted and a plain file put
		// at its path.
		for (int i = 0; kept != null && i < kept.length; i++) kept[i].delete();
		folder.delete();
		assertTrue(folder.createNewFile()); // a file where the guide's folder goes: the download cannot be saved
		Dialog progress = guide();
		assertTrue(TestEnv.waitFor(() -> !progress.isShowing(), 8000));
		// The failed download must close the dialog and toast ui_download_failed.
		assertEquals(main.getString(R.string.ui_download_failed), ShadowToast.getTextOfLatestToast());
		assertNull(pdfViewer());
	}

	@Test
	public void feedbackReachesTheServerAndSaysThanks() {
		signedIn();
		click(R.id.ip116_others_Rbtn);
		click(R.id.other_feedback_rlt);
		type(R.id.et_feedback_input, "Nice app\nthanks");
		click(R.id.btn_send);
		assertTrue(tips(main.getString(R.string.feedback_succ)));
		// The server's record is expected to hold the e-mail, a colon, and the text with the
		// newline turned into a space.
		assertTrue(server.feedback().contains(email + ": Nice app thanks"));
	}

	@Test
	public void aboutShowsTheVersion() {
		signedIn();
		click(R.id.ip116_others_Rbtn);
		click(R.id.other_about_rlt);
		// The label is V followed by the app_version string.
		assertEquals("V" + main.getString(R.string.app_version), text(R.id.p70_about_version_tv));
	}

	@Test
	public void rateUsOpensItsPageAndBackReturns() {
		signedIn();
		click(R.id.ip116_others_Rbtn);
		click(R.id.rateus_rlt);
		String url = shadowOf((WebView) main.findViewById(R.id.web_view_wv)).getLastLoadedUrl();
		assertEquals("http://www.brand-site.example", url);
		click(R.id.ip116s_title_left_imgb);
		assertTrue(main.findViewById(R.id.rateus_rlt).isShown());
	}

	@Test
	public void helpManualDownloadsItsManualThenOpensItAtOnce() throws Exception {
		signedIn();
		show(new HelpManualFragmen());
		// The fragment starts its download when shown; the dialog's login_wifi_others text turns
		// to selnevik_main_help_dow when it is done.
		Dialog d = ShadowDialog.getLatestDialog();
		String done = main.getString(R.string.selnevik_main_help_dow);
		assertTrue(TestEnv.waitFor(() -> done.equals(((TextView) d.findViewById(R.id.login_wifi_others)).getText().toString()), 8000));
		File pdf = new File(Environment.getExternalStorageDirectory(), "temp/help.pdf");
		assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("(IP116 Plus-UM-EN-6684-V1.0.pdf)"));
		assertEquals("com.era.ip116plus.fileprovider", pdfViewer().getData().getAuthority());
		// Showing another fragment and then this one again must open the saved manual directly
		// with a viewer.
		show(new AboutFragment());
		show(new HelpManualFragmen());
		assertNotNull(pdfViewer());
	}

	@Test
	public void addEquipmentRefusesAnUnknownIdAndPutsAMadeCameraOnTheAccount() throws Exception {
		signedIn();
		show(new AddEquipmentFragment());
		// An id the server does not know is tried first; the device count checked below shows it
		// was not added.
		type(R.id.add_equipment_ipc, "c130deadbeef");
		click(R.id.add_aw1_equipment_ipc);
		// The hub makes up a camera id that no account owns yet.
		String id = server.hub().newUnboundCamera();
		type(R.id.add_equipment_ipc, id);
		click(R.id.add_aw1_equipment_ipc);
		// The account must end with exactly one device, the new one, and it must also be in the
		// AccountManager.
		assertTrue(TestEnv.waitFor(() -> MainApplication.AccountManager.getAccount(id) != null, 8000));
		assertEquals(1, server.user(email).getJSONArray("devices").length());
		assertEquals(id, server.user(email).getJSONArray("devices").getJSONObject(0).getString("deviceID"));
	}

	@Test
	public void launchScreenShowsItsLayout() {
		signedIn();
		show(new LaunchUIFragment());
		// The fragment's root is the first child of content_frame, and its second child must show
		// the app name.
		View v = ((ViewGroup) main.findViewById(R.id.content_frame)).getChildAt(0);
		assertTrue(v.isShown());
		assertEquals(main.getString(R.string.app_name), ((TextView) ((ViewGroup) v).getChildAt(1)).getText());
	}
}
