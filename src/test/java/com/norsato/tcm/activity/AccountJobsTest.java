/*
 * Walks the account jobs through the real screens of the my-cards tab (group 2) and the More tab
 * (group 4), against the backend replacement. Each test starts logged out with the server running.
 * loginPage lazily builds the tab screen into tabs and opens the login page; results are then read
 * from toasts, dialogs and the page on top of a group's stack. Server answers arrive
 * asynchronously and are awaited with Ui.waitFor. Messages asserted directly after a tap must
 * appear within that tap's settle. logInWithQq is package-visible so the discount tests can reuse
 * it.
 */
package com.norsato.tcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.tencent.tauth.TAuthView;
import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.Ui;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.impl.UserServiceImpl;

/** Account jobs: J3 log in, J4 register, J5 QQ and Sina login, J6 retrieve password, J7 account and log out, J8 change password. */
@RunWith(TcmTestRunner.class)
public class AccountJobsTest {
	private MyApplication app;
	/**
	 * Null until loginPage first runs; a test sets it back to null to get a fresh tab screen on
	 * the next loginPage call.
	 */
	private TabActivity tabs;

	@Before
	public void setUp() {
		Ui.backend();
		// MyApplication.user is static and survives between tests, so resetting it to an empty
		// User makes each test start logged out.
		MyApplication.user = new User();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** J3: a wrong password shows the server's error and stays logged out; the right one logs in and the my-cards tab shows the cards. */
	@Test
	public void logInWithPhoneAndPassword() {
		Activity page = loginPage();
		// A ten-digit number is refused before any request is sent, so its toast is asserted
		// without waiting.
		Ui.type(page, R.unlogin.login_phone, "1380000000");
		Ui.tap(Ui.find(page, R.unlogin.login));
		assertEquals(app.getString(R.string.validate_notphone), ShadowToast.getTextOfLatestToast());

		Ui.type(page, R.unlogin.login_phone, "13800000001");
		Ui.type(page, R.unlogin.login_psw, "654321");
		Ui.tap(Ui.find(page, R.unlogin.login));
		// The server's refusal comes back asynchronously, so the toast is awaited. The id stays
		// null and group 2 stays on the login page.
		assertTrue(Ui.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(MyApplication.user.getId());
		assertTrue(Ui.page(Ui.group(tabs, 2)) instanceof UnloginActivity);

		Ui.type(page, R.unlogin.login_psw, "123456");
		Ui.tap(Ui.find(page, R.unlogin.login));
		assertTrue(Ui.waitFor(() -> app.getString(R.string.dialog_msg_login_suc).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("u1", MyApplication.user.getId());
		// After login the group swaps its top page to the card list, which can happen after the
		// toast.
		assertTrue(Ui.waitFor(() -> Ui.page(Ui.group(tabs, 2)) instanceof MyCardsActivity));
	}

	/**
	 * J4: send the SMS code, a wrong code is rejected when the password field gets focus and blocks registration, the
	 * right one passes; registering shows the welcome and raffle prompts; the same number cannot register again. The
	 * agreement link opens the agreement.
	 */
	@Test
	public void registerWithSmsCode() {
		String phone = "13587300004";
		Activity page = loginPage();
		Ui.tap(Ui.find(page, R.unlogin.regist_label));
		// Tapping the label reveals the registration form on the same page; no new page is pushed.
		assertEquals(View.VISIBLE, Ui.find(page, R.unlogin.regist_view).getVisibility());
		Ui.type(page, R.unlogin.regist_phone, phone);
		Ui.tap(Ui.find(page, R.unlogin.regist_send_code));
		assertTrue(Ui.waitFor(() -> app.getString(R.string.get_valid_code).equals(ShadowToast.getTextOfLatestToast())));

		Ui.type(page, R.unlogin.regist_code, "9999");
		// The code is checked when the focus moves to the password field, not when it is typed.
		focusPassword(page);
		assertTrue(Ui.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
		// cwtj is the tip image shown after the rejected code.
		assertEquals(R.drawable.cwtj, codeTip(page));
		Ui.type(page, R.unlogin.regist_psw, "abc123");
		Ui.type(page, R.unlogin.regist_psw_confirm, "abc123");
		Ui.tap(Ui.find(page, R.unlogin.regist));
		// The rejected code blocks registration on the page itself, with no server round trip
		// awaited.
		assertEquals(app.getString(R.string.code_invalid), ShadowToast.getTextOfLatestToast());

		Ui.type(page, R.unlogin.regist_code, "1234");
		focusPassword(page);
		// The code check runs again on the next focus change; cgtj replaces the error tip once
		// 1234 passes.
		assertTrue(Ui.waitFor(() -> codeTip(page) == R.drawable.cgtj));
		Ui.tap(Ui.find(page, R.unlogin.regist));
		assertTrue(Ui.waitFor(() -> app.getString(R.string.dialog_msg_regist_suc).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(app.getString(R.string.prompt_regist_suc), dialogText());
		// Confirming the welcome prompt brings up the raffle prompt; confirming that one opens
		// RaffleActivity in group 2.
		Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.pos));
		assertEquals(app.getString(R.string.prompt_regist_raffle), dialogText());
		Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.pos));
		assertTrue(Ui.page(Ui.group(tabs, 2)) instanceof RaffleActivity);

		MyApplication.user = new User(); // the app started again on another phone, nobody logged in
		// Forces loginPage to build a new tab screen instead of reusing the one left on the raffle
		// page.
		tabs = null;
		Activity again = loginPage();
		Ui.tap(Ui.find(again, R.unlogin.regist_label));
		Ui.type(again, R.unlogin.regist_phone, phone);
		Ui.tap(Ui.find(again, R.unlogin.regist_send_code));
		assertTrue(Ui.waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast())));
		Ui.tap(Ui.find(again, R.unlogin.agree_href));
		// tabs now refers to the tab screen built for the second attempt.
		assertTrue(Ui.page(Ui.group(tabs, 2)) instanceof ContractActivity);
	}

	/** J5: QQ login through the QQ sign-in screen logs in a QQ account; the my-cards tab then shows the cards. A sign-in result with nothing in it changes nothing. */
	@Test
	public void logInWithQq() {
		Activity page = loginPage();
		// An auth broadcast with no extras must leave the user logged out.
		app.sendBroadcast(new Intent("com.tencent.auth.BROWSER"));
		Ui.settle();
		assertNull(MyApplication.user.getId());
		logInWithQq(page, "20001234");
		assertTrue(Ui.waitFor(() -> MyApplication.user.getId() != null && Ui.page(Ui.group(tabs, 2)) instanceof MyCardsActivity));
		assertEquals("qq", MyApplication.user.getType());
		assertEquals("20001234", MyApplication.user.getUid());
	}

	/**
	 * J5 through Sina: the sign-in page's redirect (with Sina's remind_in between the token and expires_in) logs in a
	 * Sina account and goes back once, to the my-cards tab, with no exit prompt.
	 */
	@Test
	public void logInWithSina() throws Exception {
		Activity page = loginPage();
		Ui.tap(Ui.find(page, R.unlogin.login_sina));
		assertTrue(Ui.waitFor(() -> Ui.page(Ui.group(tabs, 2)) instanceof BindWeiboActivity));
		// The extra parameter is spliced in before expires_in, between the token and expiry as
		// described above.
		DiscountJobsTest.browse(DiscountJobsTest.webOf(Ui.page(Ui.group(tabs, 2))), "&remind_in=86400");
		assertTrue(Ui.waitFor(() -> "sina".equals(MyApplication.user.getType()) && Ui.page(Ui.group(tabs, 2)) instanceof MyCardsActivity));
		Ui.settle();
		// Every dialog shown so far is checked, because the exit prompt need not be the latest
		// one.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing() && Ui.texts(d.getWindow().getDecorView()).contains(app.getString(R.string.prompt_exit_app)));
		}
	}

	/** J6: retrieve a password: the code is required and checked by the server; with the right code the new password works. */
	@Test
	public void retrievePassword() throws Throwable {
		String phone = "13587300006";
		// Registering through the service makes this account the app-wide user, so the next line
		// logs it out again.
		Ui.register(phone, "111111");
		MyApplication.user = new User(); // registered elsewhere: not logged in here
		Activity unlogin = loginPage();
		Ui.tap(Ui.find(unlogin, R.unlogin.retrieve_psw));
		BaseGroup group = Ui.group(tabs, 2);
		Activity page = Ui.page(group);
		assertTrue(page instanceof RetrievePswActivity);

		Ui.type(page, R.retrieve.phone, phone);
		Ui.tap(Ui.find(page, R.retrieve.send_code));
		// The disabled send button is the only sign the code request went out.
		assertTrue(Ui.waitFor(() -> !Ui.find(page, R.retrieve.send_code).isEnabled()));
		Ui.type(page, R.retrieve.psw, "222222");
		Ui.type(page, R.retrieve.psw_sec, "222222");
		Ui.tap(Ui.find(page, R.retrieve.ok));
		// With the code field still empty, the page refuses before asking the server.
		assertEquals(app.getString(R.string.validate_notnull, app.getString(R.string.security_code)),
				ShadowToast.getTextOfLatestToast());
		Ui.type(page, R.retrieve.code, "9999");
		Ui.tap(Ui.find(page, R.retrieve.ok));
		assertTrue(Ui.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
		Ui.type(page, R.retrieve.code, "1234");
		Ui.tap(Ui.find(page, R.retrieve.ok));
		assertTrue(Ui.waitFor(() -> app.getString(R.string.save_suc).equals(ShadowToast.getTextOfLatestToast())));
		// The group goes back to the very same login page instance, not a new one.
		assertTrue(Ui.waitFor(() -> Ui.page(group) == unlogin));
		// Ui.login asserts an id came back, so this fails if the new password was not saved.
		Ui.login(phone, "222222");
		Ui.settle();
	}

	/** J7: the account page shows the phone number; logging out returns the groups to their logged-out pages, with the number kept for the next login. */
	@Test
	public void viewAccountAndLogOut() throws Throwable {
		// Logs in before the tab screen exists, so the screens come up already logged in.
		Ui.login("13800000001", "123456");
		Ui.settle();
		tabs = Ui.tabs();
		Ui.tapTab(tabs, 4);
		Ui.tap(Ui.find(Ui.page(Ui.group(tabs, 4)), R.more.uname));
		Activity page = Ui.page(Ui.group(tabs, 4));
		assertTrue(page instanceof UserManageActivity);
		assertEquals("13800000001", Ui.text(page, R.more.tel_input));

		// btn2 in the top bar of the account page is the log-out button; it asks for confirmation
		// first.
		Ui.tap(Ui.find(page, R.top.btn2));
		assertEquals(app.getString(R.string.prompt_exit_login), dialogText());
		Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.pos));
		// The user is logged out as soon as the dialog is confirmed; the More page only switches
		// back afterwards, so that switch is awaited.
		assertNull(MyApplication.user.getId());
		assertTrue(Ui.waitFor(() -> Ui.page(Ui.group(tabs, 4)) instanceof MoreActivity));
		assertEquals(app.getString(R.string.more_not_login),
				Ui.text(Ui.page(Ui.group(tabs, 4)), R.more.main_login_statu));
		Ui.tapTab(tabs, 2);
		Activity unlogin = Ui.page(Ui.group(tabs, 2));
		assertTrue(unlogin instanceof UnloginActivity);
		// The phone field of the login page is filled in with the number of the user who just
		// logged out.
		assertEquals("13800000001", Ui.text(unlogin, R.unlogin.login_phone));
	}

	/** J7 for a QQ user (a login the server turns down throws): More has no password row; the account page asks for a phone number, which the SMS code binds and then shows. */
	@Test
	public void snsUserBindsPhone() throws Throwable {
		String phone = "13587300010";
		// An empty uid is turned down by the server and surfaces as ServerExeption.
		assertThrows(ServerExeption.class, () -> new UserServiceImpl(app).login("", "qq"));
		new UserServiceImpl(app).login("20005678", "qq");
		Ui.settle();
		tabs = Ui.tabs();
		Ui.tapTab(tabs, 4);
		Activity more = Ui.page(Ui.group(tabs, 4));
		// A QQ account has no password of its own, so the password row is hidden.
		assertEquals(View.GONE, Ui.find(more, R.more.psw).getVisibility());
		Ui.tap(Ui.find(more, R.more.uname));
		Activity page = Ui.page(Ui.group(tabs, 4));
		// The weibo_login section shows that this account came from a social login.
		assertEquals(View.VISIBLE, Ui.find(page, R.more.weibo_login).getVisibility());

		Ui.type(page, R.more.phone_edit, phone);
		Ui.tap(Ui.find(page, R.more.send_code));
		assertTrue(Ui.waitFor(() -> app.getString(R.string.get_valid_code).equals(ShadowToast.getTextOfLatestToast())));
		Ui.type(page, R.more.valid_code_edit, "9999");
		Ui.tap(Ui.find(page, R.more.ok));
		assertTrue(Ui.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
		Ui.type(page, R.more.valid_code_edit, "1234");
		Ui.tap(Ui.find(page, R.more.ok));
		// After a successful bind the page switches to its phone_login section and shows the
		// number.
		assertTrue(Ui.waitFor(() -> "验证码可用！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.VISIBLE, Ui.find(page, R.more.phone_login).getVisibility());
		assertEquals(phone, Ui.text(page, R.more.tel_input));
	}

	/** J8: change password right after registering: a wrong current password is refused; the right one saves the new password. */
	@Test
	public void changePassword() throws Throwable {
		String phone = "13587300008";
		Ui.register(phone, "111111"); // registering logs in
		// Without this broadcast the tab screen would not know about the login done through the
		// service.
		app.sendLoginBroadcast(); // as the welcome dialog's OK does
		Ui.settle();
		tabs = Ui.tabs();
		Ui.tapTab(tabs, 4);
		Activity more = Ui.page(Ui.group(tabs, 4));
		Ui.tap(Ui.find(more, R.more.psw));
		Activity page = Ui.page(Ui.group(tabs, 4));
		assertTrue(page instanceof PswManageActivity);

		Ui.type(page, R.more.psw_old, "000000");
		Ui.type(page, R.more.psw_new1, "222222");
		Ui.type(page, R.more.psw_new2, "222222");
		Ui.tap(Ui.find(page, R.more.psw_save));
		// The wrong current password is refused within the tap's settle, before any save dialog.
		assertEquals(app.getString(R.string.validate_cur_not_agreed), ShadowToast.getTextOfLatestToast());
		Ui.type(page, R.more.psw_old, "111111");
		Ui.tap(Ui.find(page, R.more.psw_save));
		assertTrue(Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(app.getString(R.string.save_suc), dialogText());
		Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.pos));
		// Confirming the save dialog returns the group to the same More page instance.
		assertTrue(Ui.waitFor(() -> Ui.page(Ui.group(tabs, 4)) == more));
		Ui.login(phone, "222222");
		Ui.settle();
	}

	/** Taps the QQ login on the login page and signs in as the QQ number on the QQ sign-in screen. */
	static void logInWithQq(Activity page, String qq) {
		Ui.tap(Ui.find(page, R.unlogin.login_qq));
		// Robolectric records started activities instead of launching them, so the QQ screen is
		// taken from that record and built here from the same intent.
		Intent auth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TAuthView.class.getName(), auth.getComponent().getClassName());
		View root = Robolectric.buildActivity(TAuthView.class, auth).setup().get().getWindow().getDecorView();
		((EditText) firstOf(root, EditText.class)).setText(qq);
		Ui.tap(firstOf(root, Button.class));
	}

	/** Opens the my-cards tab while logged out: the login page. */
	private Activity loginPage() {
		if (tabs == null) {
			tabs = Ui.tabs();
		}
		Ui.tapTab(tabs, 2);
		Activity page = Ui.page(Ui.group(tabs, 2));
		// The page itself is the failure message, so an unexpected page shows which one it was.
		assertTrue(String.valueOf(page), page instanceof UnloginActivity);
		return page;
	}

	/** Moves focus from the code field to the password field, as the user does after typing the code. */
	private static void focusPassword(Activity page) {
		// Focus is placed on the code field first so that the move to the password field is always
		// a real focus change, even if the password field already had focus.
		Ui.find(page, R.unlogin.regist_code).requestFocus();
		Ui.find(page, R.unlogin.regist_psw).requestFocus();
		Ui.settle();
	}

	private static int codeTip(Activity page) {
		ImageView tip = Ui.find(page, R.unlogin.code_tips);
		// Returns 0 when the tip is hidden or has no drawable; otherwise the resource id the
		// drawable was created from, for comparison with R.drawable ids.
		return tip.getVisibility() == View.VISIBLE && tip.getDrawable() != null
				? shadowOf(tip.getDrawable()).getCreatedFromResId() : 0;
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails if the latest dialog has already been dismissed, so the text read is from a dialog
		// still on screen.
		assertTrue(d.isShowing());
		return Ui.dialogText(d);
	}

	private static View firstOf(View v, Class<?> type) {
		// Pre-order depth-first search, like Ui.find, but by class; it returns null when no view
		// matches.
		if (type.isInstance(v)) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = firstOf(g.getChildAt(i), type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
