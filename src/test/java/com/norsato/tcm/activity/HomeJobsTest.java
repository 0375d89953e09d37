/*
 * Drives the home tab through its promotion ads on a simulated device and checks where each ad
 * leads: the plain list, the invite campaign with its rule, code and share pages, the two kinds of
 * raffle, and the benefits text. Each test resets the backend and the shared static user in setUp,
 * optionally replaces the user with Ui.newUser, then calls start() so the helpers can read the
 * current page of the home group. The helpers open an ad by title, wait for the target screen, and
 * return it for further taps.
 */
package com.norsato.tcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.Ui;
import com.norsato.tcm.domain.Advertisment;
import com.norsato.tcm.domain.User;

/** Home tab jobs: J9 promotions list, J10 campaign, J11 raffle, J12 benefits introduction. */
@RunWith(TcmTestRunner.class)
public class HomeJobsTest {
	/**
	 * Cast from the Robolectric application, and used to read string resources and to capture the
	 * activities the app starts.
	 */
	private MyApplication app;
	/**
	 * Set only by start(), so every helper below needs start() to have run first.
	 */
	private BaseGroup home;

	@Before
	public void setUp() {
		// Runs before the user is reset, so each test begins against a fresh backend.
		Ui.backend();
		// Replaces the static user shared by the whole app, so one test's login never leaks into
		// the next; tests that keep this bare User get the logged-out paths that lead to
		// UnloginActivity.
		MyApplication.user = new User();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** J9: the home list shows each ad's title, description and label; a tap opens the screen of its type. */
	@Test
	public void homeListsAdsAndTapOpensScreenByType() {
		start();
		String shown = Ui.texts(homeList());
		// Ui.texts joins the row's texts with newlines in the order title, description, label, so
		// the whole row must match in that order.
		assertTrue(shown, shown.contains("邀请好友喝咖啡\n双方各得代金券\n活动\n"));
		assertTrue(shown, shown.contains("咖啡小馆会员卡\n免费领取会员卡\n会员卡\n"));

		Object[][] routes = { { "邀请好友喝咖啡", MarketingActivity.class },
				{ "咖啡小馆会员卡", MerchantMemberDetailActivity.class }, { "美味餐厅优惠", DiscountListActivity.class },
				{ "书店周年庆抽奖", MarketRaffleActivity.class }, { "商户与会员权益", MerchantAndMemberBenefitsActivity.class } };
		// After each route the top-left button goes back and the loop waits for HomeActivity
		// again, so the next open() starts from the home list.
		for (Object[] r : routes) {
			open((String) r[0], (Class<?>) r[1]);
			Ui.tap(Ui.find(Ui.page(home), R.top.btn1));
			assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof HomeActivity));
		}
		// Passing HomeActivity as the target means the tap must leave the home screen in place;
		// the stack size of 1 then proves no page was pushed.
		open("欢迎使用会员卡", HomeActivity.class); // a plain image ad leads nowhere
		assertEquals(1, home.stack.size());
	}

	/** J10: the campaign shows its detail, remaining count, rule and merchant rows; joining asks a logged-out user to log in. */
	@Test
	public void campaignShowsDetailAndAsksLoginToJoin() {
		start();
		Activity mk = loadedCampaign();
		assertEquals("邀请好友一起来喝咖啡，双方各得代金券。", Ui.text(mk, R.home.marketing_detail));
		assertTrue(Ui.text(mk, R.home.marketing_remain).matches("\\d+"));
		assertEquals(View.VISIBLE, Ui.find(mk, R.home.marketing_merchant).getVisibility());

		Ui.tap(Ui.find(mk, R.home.marketing_rule));
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof MarketingRuleActivity));
		assertTrue(Ui.texts(Ui.page(home).getWindow().getDecorView()).contains("活动期间每人限参加一次。"));
		Ui.tap(Ui.find(Ui.page(home), R.top.btn1));

		// Going back from the rule page must return the same campaign instance, not a new one.
		assertTrue(Ui.waitFor(() -> Ui.page(home) == mk));
		Ui.tap(Ui.find(mk, R.home.marketing_oper));
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof UnloginActivity));
	}

	/**
	 * J10: a member with a card joins and gets the code page; a wrong invite code is refused there, a
	 * right one leads to the show page, whose invite button shares the text with the user's own code.
	 */
	@Test
	public void joinWithCardThenInviteCodeThenInviteFriends() throws Throwable {
		Ui.newUser("1369", true);
		start();
		Activity mk = loadedCampaign();
		Ui.tap(Ui.find(mk, R.home.marketing_oper));
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof MarketingCodeActivity));

		Activity code = Ui.page(home);
		submitCode(code, "NOPE99");
		// The refused code only raises a toast; the next check proves the code page stays on top.
		assertTrue(Ui.waitFor(() -> "邀请码无效".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(Ui.page(home) == code);
		submitCode(code, "INV001");
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof MarketingShowActivity));

		Activity show = Ui.page(home);
		// A one-slot array holds the captured intent, because the lambda can only capture
		// effectively final locals.
		Intent[] shared = new Intent[1];
		assertTrue(Ui.waitFor(() -> {
			// The click is repeated inside the poll until some activity start is recorded, unlike
			// the later test, which reads the started intent after a single tap.
			Ui.find(show, R.home.marketing_invite).performClick();
			return (shared[0] = shadowOf(app).getNextStartedActivity()) != null;
		}));
		// The started intent wraps the send intent under EXTRA_INTENT, as a chooser does, so the
		// share text is read from the inner intent.
		String text = ((Intent) shared[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The user's own invite code must be "I" followed by six word characters.
		assertTrue(text, text.matches("快来参加咖啡小馆的活动，填写我的邀请码I\\w{6}一起领券！"));
	}

	/**
	 * J10: without a card the user adopts one (a bad name is refused), sees the thanks dialog, skips
	 * the code with an empty field to the show page; back on the campaign the button now views it,
	 * and there the invite button shares at once.
	 */
	@Test
	public void adoptCardThenSkipCodeThenViewJoinedCampaign() throws Throwable {
		Ui.newUser("1369", false);
		start();
		Activity mk = loadedCampaign();
		Ui.tap(Ui.find(mk, R.home.marketing_oper));
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof AdoptCardActivity));

		Activity adopt = Ui.page(home);
		adopt(adopt, "a1");
		assertEquals(app.getString(R.string.validate_not_real_name), ShadowToast.getTextOfLatestToast());
		adopt(adopt, "王五");
		// Pattern.quote makes the resource string match literally rather than as a regular
		// expression.
		Dialog thanks = Ui.waitDialog(R.dialog.title, Pattern.quote(app.getString(R.string.adopt_success)));
		assertEquals(app.getString(R.string.tnks_4_partaking), Ui.text(thanks, R.dialog.msg));
		Ui.tap(thanks.findViewById(R.dialog.pos));
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof MarketingCodeActivity));

		// An empty code is not refused; it raises a confirm dialog whose positive button skips
		// straight to the show page.
		submitCode(Ui.page(home), "");
		Dialog noCode = Ui.waitDialog(R.dialog.msg, Pattern.quote(app.getString(R.string.no_input_code)));
		Ui.tap(noCode.findViewById(R.dialog.pos));
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof MarketingShowActivity));

		Ui.tap(Ui.find(Ui.page(home), R.top.btn1));
		// Having joined, the campaign's action button must now carry the "view" label, and tapping
		// it opens the show page instead of the join flow.
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof MarketingActivity
				&& app.getString(R.string.view).equals(Ui.text(Ui.page(home), R.home.marketing_oper))));
		Ui.tap(Ui.find(Ui.page(home), R.home.marketing_oper));
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof MarketingShowActivity));
		Ui.tap(Ui.find(Ui.page(home), R.home.marketing_invite));
		Intent shared = shadowOf(app).getNextStartedActivity();
		String text = ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.matches("快来参加咖啡小馆的活动，填写我的邀请码I\\w{6}一起领券！"));
	}

	/** J11: an auto lottery without a card adopts one first, then the 3x3 grid reveals the award on a tap. */
	@Test
	public void autoLotteryAdoptsCardThenRevealsAwardInGrid() throws Throwable {
		Ui.newUser("1369", false);
		start();
		Activity raffle = loadedRaffle(() -> open("书店周年庆抽奖", MarketRaffleActivity.class));
		assertEquals("翻开卡片即可抽奖。", Ui.text(raffle, R.home.marketing_detail));
		Ui.tap(Ui.find(raffle, R.home.marketing_oper));
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof AdoptCardActivity));

		adopt(Ui.page(home), "孙八");
		// The ".*" pattern accepts any text, so only the presence of the close view picks out the
		// raffle dialog.
		Dialog grid = Ui.waitDialog(R.raffle.close, ".*"); // the raffle dialog has a close button
		assertTrue(Ui.waitFor(() -> Ui.page(home) == raffle));
		GridView gv = (GridView) grid.findViewById(R.trans.raffle_gv);
		// In a 3x3 grid positions run 0 to 8, so 4 is the centre card.
		gv.performItemClick(null, 4, 4);
		Ui.settle();
		// The adapter builds the cell view again to read the text now revealed at position 4.
		String award = ((TextView) gv.getAdapter().getView(4, null, gv)).getText().toString();
		assertTrue(award, award.matches("一等奖 图书礼券|二等奖 书签|谢谢参与"));

		Button close = (Button) grid.findViewById(R.raffle.close);
		// Waits for the close button to become visible before tapping it.
		assertTrue(Ui.waitFor(() -> close.getVisibility() == View.VISIBLE));
		Ui.tap(close);
		assertTrue(!grid.isShowing());
	}

	/** J11: a member taking part in a non-auto lottery sees the award in a dialog whose OK goes back. */
	@Test
	public void nonAutoLotteryShowsAwardDialogThenGoesBack() throws Throwable {
		Ui.newUser("1369", true);
		start();
		Activity raffle = loadedRaffle(() -> open("咖啡小馆抽奖", MarketRaffleActivity.class));
		Ui.tap(Ui.find(raffle, R.home.marketing_oper));
		// With a card and a non-auto lottery, no adoption step comes first; the award appears in a
		// plain message dialog.
		Dialog award = Ui.waitDialog(R.dialog.msg, "咖啡豆礼盒|谢谢参与");
		Ui.tap(award.findViewById(R.dialog.pos));
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof HomeActivity));
	}

	/** J12: the benefits introduction shows the ad's text. */
	@Test
	public void benefitsIntroductionShowsText() {
		start();
		Activity intro = open("商户与会员权益", MerchantAndMemberBenefitsActivity.class);
		// Polled, because the introduction text is set after the screen appears.
		assertTrue(Ui.waitFor(() -> "会员可在合作商户享受折扣、积分与专属活动。".equals(Ui.text(intro, R.home.merchant_introduction_detail))));
	}

	// ---------------------------------------------------------------- helpers

	private void start() {
		// The home tab is group 0 and is used without tapping its tab button.
		home = Ui.group(Ui.tabs(), 0);
	}

	private ListView homeList() {
		ListView list = Ui.find(Ui.page(home), R.home.main_list);
		// Fails the test unless the ad list fills within Ui.waitFor's wait.
		assertTrue(Ui.waitFor(() -> list.getAdapter().getCount() > 0));
		return list;
	}

	/** Taps the home row with this title and waits for the screen it should open. */
	private Activity open(String title, Class<?> screen) {
		// Matches rows by the Advertisment title, not by the shown text, and clicks the first
		// match with a freshly built row view.
		ListView list = homeList();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (title.equals(((Advertisment) a.getItem(i)).getTitle())) {
				list.performItemClick(a.getView(i, null, list), i, i);
				// Lets pending work run after the click before the wait below starts polling.
				Ui.settle();
				break;
			}
		}
		// With no matching title nothing is clicked, and this assertion fails with the title as
		// its message.
		assertTrue(title, Ui.waitFor(() -> screen.isInstance(Ui.page(home))));
		return Ui.page(home);
	}

	private Activity loadedCampaign() {
		Activity mk = open("邀请好友喝咖啡", MarketingActivity.class);
		// The campaign root turns visible only once its data has loaded, so callers can read its
		// fields right away.
		assertTrue(Ui.waitFor(() -> Ui.find(mk, R.home.marketing_root).getVisibility() == View.VISIBLE));
		return mk;
	}

	/**
	 * Takes the opening step as a Runnable so each test picks which raffle ad to open.
	 */
	private Activity loadedRaffle(Runnable opening) {
		opening.run();
		// The action button labelled as the raffle marks the raffle screen as loaded.
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof MarketRaffleActivity
				&& app.getString(R.string.raffle).equals(Ui.text(Ui.page(home), R.home.marketing_oper))));
		return Ui.page(home);
	}

	/**
	 * The adopt and invite-code screens share the marketing_next button id, so adopt() and
	 * submitCode() only differ in the field they fill.
	 */
	private static void adopt(Activity adopt, String name) {
		Ui.type(adopt, R.merchant.member_regist_name, name);
		Ui.tap(Ui.find(adopt, R.home.marketing_next));
	}

	private static void submitCode(Activity code, String text) {
		Ui.type(code, R.home.marketing_code, text);
		Ui.tap(Ui.find(code, R.home.marketing_next));
	}
}
