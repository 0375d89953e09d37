/*
 * Runs the online services and HttpUtils against the backend that Ui.backend() brings up before
 * each test. The tests use accounts and data the server already holds, such as 13800000001 with
 * 123456 and merchant cm1 in 北京. Some tests cross-check online results against the database-backed
 * offline service, which is filled in the background, so they poll with Ui.waitFor. Each test
 * resets the static MyApplication.user, and Ui.login installs the logged-in user there.
 */
package com.norsato.tcm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.Ui;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.RegistRaffle;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.impl.BindServiceImpl;
import com.norsato.tcm.service.impl.CouponServiceOnline;
import com.norsato.tcm.service.impl.MyCardServiceImplOffline;
import com.norsato.tcm.service.impl.MyCardServiceImplOnline;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;
import com.norsato.tcm.util.MD5Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The online services and HttpUtils against the running backend. */
@RunWith(TcmTestRunner.class)
public class OnlineServicesTest {
	/**
	 * A single endpoint; the mod and ac params choose the call, as the echo and login tests show.
	 */
	private static final String URL = "http://mapi.appserver.example:80/tcm.php";
	private MyApplication app;

	@Before
	public void setUp() {
		Ui.backend();
		app = (MyApplication) RuntimeEnvironment.getApplication();
		MyApplication.user = new User();
	}

	/** My cards (J16): the online list is stored in the database, where the offline service reads the same cards. */
	@Test
	public void onlineCardsFillDatabaseReadOffline() throws Throwable {
		Ui.login("13800000001", "123456");
		IMyCardService offline = new MyCardServiceImplOffline(app);
		// Nothing is stored for this account yet, so the offline service returns null rather than
		// an empty list.
		assertNull(offline.getMyCards());

		List<Card> online = new MyCardServiceImplOnline(app).getMyCards();
		assertTrue(online.size() > 0);
		// The online call stores its cards in the background, so the test polls; an exception from
		// the offline read counts as not yet.
		assertTrue(Ui.waitFor(() -> {
			try {
				return offline.getMyCards() != null && ids(offline.getMyCards()).equals(ids(online));
			} catch (Throwable t) {
				return false;
			}
		}));
		Card first = online.get(0);
		// The merchant name matching offline shows the merchant row is stored alongside the card.
		assertEquals(first.getMerchant().getName(), offline.getCardInfo(first.getCardId()).getMerchant().getName());
	}

	/** Register (J4) after the phone's code is checked, then log in (J3); a wrong password gives the server's text. */
	@Test
	public void registerThenLoginAndWrongPassword() throws Throwable {
		// A fresh 11-digit number per run: 158 plus the last eight digits of nanoTime,
		// zero-padded. For example, 123456789012 gives 15856789012, so repeated runs do not reuse
		// a registered phone.
		String tel = "158" + String.format("%08d", System.nanoTime() % 100000000L);
		RegistRaffle reg = Ui.register(tel, "abc123");

		User user = Ui.login(tel, "abc123");
		// The id the registration reply carried is the one login returns.
		assertEquals(reg.getParams().get("account_id"), user.getId());
		assertSame(user, MyApplication.user);

		try {
			Ui.login(tel, "wrong1");
			fail("wrong password accepted");
		} catch (ServerExeption e) {
			// The server's error text arrives unchanged as the exception message.
			assertEquals("密码错误", e.getMessage());
		}
	}

	/** Bind a card (J17): the bound card is then in the account's online card list. */
	@Test
	public void boundCardInMyCards() throws Throwable {
		Ui.login("13800000001", "123456");
		Card card = new Card();
		card.setCardId("6225000000000003");
		card.setValidCode("888888");
		BindServiceImpl bind = new BindServiceImpl(app);
		try {
			assertTrue(bind.bind(card));
			assertTrue(ids(new MyCardServiceImplOnline(app).getMyCards()).contains("6225000000000003"));
		} finally {
			// unbind runs even when an assertion fails, so the card does not stay bound to the
			// shared account.
			bind.unbind(card);
		}
	}

	/** Discount merchants (J25) of a city other than the app's (上海) are those of the city asked for. */
	@Test
	public void couponMerchantsOfTheCityAsked() throws Throwable {
		List<CouponMerchant> merchants = new CouponServiceOnline(app).getAllThirdpartMerchantswithNoType("北京", null);
		// 北京's listing on the server holds cm1 alone.
		assertEquals(1, merchants.size());
		assertEquals("cm1", merchants.get(0).getCouponMerchantId());
	}

	/** A GET carries its (non-ASCII) params to the server; its error envelope becomes ServerExeption with its text. */
	@Test
	public void getReachesServerAndErrorEnvelopeIsServerExeption() throws Throwable {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mod", "回声");
		// A space, an ampersand and non-ASCII text in the values check that GET encodes its
		// params. The server echoes them back decoded in its error text, which valiadate turns
		// into ServerExeption.
		params.put("ac", "测试 a&b");
		String json = new HttpUtils(app).syncConnect(URL, params, HttpUtils.HttpMethod.GET);
		try {
			JsonUtils.valiadate(json);
			fail("no error from " + json);
		} catch (ServerExeption e) {
			assertEquals("unknown call 回声/测试 a&b", e.getMessage());
		}
	}

	/** A POST sends its params as a form the server reads: the login it carries is answered with that account. */
	@Test
	public void postFormReachesServer() throws Throwable {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mod", "account");
		params.put("ac", "login");
		params.put("mobile", "13800000001");
		// Sent as MD5Utils.getMD5 of the plain password.
		params.put("password", MD5Utils.getMD5("123456"));
		JSONObject answer = new JSONObject(new HttpUtils(app).syncConnect(URL, params, HttpUtils.HttpMethod.POST));
		assertEquals("success", answer.getString("response"));
		// u1 is that account's id on the server.
		assertEquals("u1", answer.getJSONObject("data").getString("_id"));
	}

	/** Calls made on one HttpUtils from several threads at once each get their own answer. */
	@Test
	public void concurrentCallsOnOneInstanceGetTheirOwnAnswers() throws Throwable {
		HttpUtils http = new HttpUtils(app);
		String[] answers = new String[8];
		Thread[] threads = new Thread[answers.length];
		for (int i = 0; i < threads.length; i++) {
			final int n = i;
			threads[i] = new Thread(() -> {
				// Each thread asks for echo/t<n> up to five times. An answer is recorded only when
				// the reply is not its own echo or an IOException occurs, so answers[n] staying
				// null means every reply matched its request.
				for (int k = 0; k < 5 && answers[n] == null; k++) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("mod", "echo");
					params.put("ac", "t" + n);
					try {
						String json = http.syncConnect(URL, params, HttpUtils.HttpMethod.GET);
						if (!json.contains("unknown call echo/t" + n))
							answers[n] = json;
					} catch (IOException e) {
						answers[n] = e.toString();
					}
				}
			});
			// Daemon threads, so a hung call cannot keep the test JVM alive.
			threads[i].setDaemon(true);
			threads[i].start();
		}
		for (int i = 0; i < threads.length; i++) {
			// Up to 20 seconds per thread; a thread still running fails the check just as a
			// recorded wrong answer does.
			threads[i].join(20000);
			assertTrue("call " + i + " got " + answers[i], !threads[i].isAlive() && answers[i] == null);
		}
	}

	/**
	 * A sorted set of card ids, for comparing lists regardless of order or duplicates.
	 */
	private static TreeSet<String> ids(List<Card> cards) {
		TreeSet<String> ids = new TreeSet<String>();
		for (Card c : cards)
			ids.add(c.getCardId());
		return ids;
	}
}
