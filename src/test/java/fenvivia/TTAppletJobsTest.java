/*
 * Runs the program as an applet through AppletDriver and checks menu moves, lesson paging,
 * typing-test scoring, the result form posted to the driver's server, the start button and window
 * closing. Keys are sent one at a time and screens are compared with same. Every key sequence
 * therefore depends on the order of chapters, sections and pages in the scripts the program loads.
 */
package fenvivia;

import static fenvivia.AppletDriver.same;
import static java.awt.event.KeyEvent.VK_BACK_SPACE;
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_ESCAPE;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_SPACE;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

/**
 * アプレットとして起動したプログラムを、キーと画面と受け口に届いた結果で確かめます。
 */
public class TTAppletJobsTest {

	/** メニュー：章が終わると次の章へ、Esc で打ち切ると到達した節に留まり、選んだ章と節が実行される */
	@Test
	void menuRunsChosenSectionAndPlacesCursor() throws Exception {
		try (AppletDriver d = new AppletDriver().run()) {
			// This screen has the cursor on the first lesson, one row below the top. After that
			// lesson runs to its end, the menu must show the same screen.
			d.key(VK_DOWN);
			BufferedImage onLesson0 = d.screen();
			d.key(VK_UP);
			d.key(VK_ENTER);
			d.keys(VK_SPACE, 2);
			d.key(VK_ENTER);
			assertTrue(same(onLesson0, d.screen()), "cursor should move to the next chapter");

			// From the first lesson, down and right select section 2 of the next lesson, which the
			// result reports as lesson 1, section 2.
			d.key(VK_DOWN);
			d.key(VK_RIGHT);
			BufferedImage onSection2 = d.screen();
			d.key(VK_ENTER);
			d.key(VK_SPACE);
			d.typeRound("h");
			Map<String, String> result = d.result();
			assertEquals("1", result.get("lesson"));
			assertEquals("2", result.get("section"));
			// Escape leaves the lesson early, and the menu must match the screen taken before
			// Enter.
			d.keys(VK_SPACE, 2);
			d.key(VK_ESCAPE);
			assertTrue(same(onSection2, d.screen()), "cursor should stay on the section reached");
		}
	}

	/** 頁：スペースで進み、!PAUSE_B で BackSpace なら前の頁、!LONG_PAUSE は打った文字を表示し Enter で進む */
	@Test
	void lessonPagesGoForwardBackAndTakeText() throws Exception {
		try (AppletDriver d = new AppletDriver().run()) {
			d.key(VK_ENTER);
			BufferedImage first = d.screen();
			d.key(VK_SPACE);
			BufferedImage second = d.screen();
			assertFalse(same(first, second));
			d.key(VK_BACK_SPACE);
			assertTrue(same(first, d.screen()), "BackSpace should show the page before");

			d.keys(VK_SPACE, 2);
			BufferedImage box = d.screen();
			d.type("abc");
			BufferedImage typed = d.screen();
			assertFalse(same(box, typed), "typed text should show in the box");
			d.key(VK_ENTER);
			assertFalse(same(typed, d.screen()));
		}
	}

	/** テスト：印と数と率と得点、2回目のガイド速度、2回以上間違えた単語の復習 */
	@Test
	void typingTestChecksScoresAndReviews() throws Exception {
		try (AppletDriver d = new AppletDriver().run()) {
			d.key(VK_DOWN);
			d.key(VK_ENTER);
			d.key(VK_SPACE);
			d.key(VK_ENTER);
			String typed = "fff jjj fjf jfk ffj jjf";
			d.typeRound(typed, "", typed);
			// jfj was missed in both lines, which puts it into the review, and the result is
			// posted only after the review.
			assertTrue(d.received.isEmpty(), "the review of jfj should come before the result");
			d.key(VK_SPACE);
			d.type("jfj jfj jfj jfj jfj jfj jfj jfj");
			Map<String, String> first = d.result();
			assertTrue(first.get("data").startsWith(
					"fff jjj fjf jfj ffj jjf\n" + typed + "\n              E        \n"
					+ "jf fj jjj fff fjj jff\n\n\n"
					+ "fff jjj fjf jfj ffj jjf\n" + typed + "\n              E        \n"));
			assertEquals("46", first.get("total"));
			assertEquals("44", first.get("correct"));
			assertEquals("95", first.get("correctrate"));
			assertEquals("40", first.get("score"));
			assertTrue(first.get("worderrortable").startsWith("jfj(2/2)\n"));
			assertEquals("-1", first.get("guidespeed"));

			// A second round of the same section reports times 2, and the guide speed is then
			// positive instead of -1.
			d.keys(VK_SPACE, 2);
			d.key(VK_SPACE);
			d.typeRound("f");
			Map<String, String> second = d.result();
			assertEquals("2", second.get("times"));
			assertTrue(Integer.parseInt(second.get("guidespeed")) > 0);
		}
	}

	/** 窓を閉じるとプログラムが終わり、ボタンが再び押せる */
	@Test
	void closingWindowEndsProgramAndEnablesButton() throws Exception {
		try (AppletDriver d = new AppletDriver().click()) {
			// close sends WINDOW_CLOSING; after it the thread is dead, the frame disposed and the
			// button idle again.
			d.close();
			assertFalse(d.thread.isAlive());
			assertFalse(d.frame.isDisplayable());
			awaitButton(d, "起動する", true);
		}
	}

	/** アプレット：パラメータ、ボタンの表示がプログラムに従う、signedjar=true なら常に手前 */
	@Test
	void appletButtonFollowsProgram() throws Exception {
		try (AppletDriver d = new AppletDriver()) {
			// Without a signedjar parameter the applet reports "false".
			assertEquals("false", d.applet.getMoodleSignedJar());
		}
		try (AppletDriver d = new AppletDriver("signedjar=true")) {
			awaitButton(d, "起動する", true);
			d.click();
			awaitButton(d, "起動中", false);
			assertTrue(d.frame.isAlwaysOnTop());
			// Up from the first row wraps to the exit item. send is used instead of key because
			// the program ends and never waits for input again.
			d.key(VK_UP);
			d.send(VK_ENTER, '\n');
			d.thread.join(10000);
			awaitButton(d, "起動する", true);
		}
	}

	/** 結果の登録：15項目（打った & = + % もそのまま）、送信中は窓をふさぎ、スペースで戻る、届かなければそう表示する */
	@Test
	void resultIsRegisteredWithFifteenFields() throws Exception {
		try (AppletDriver d = new AppletDriver().run()) {
			d.keys(VK_DOWN, 2);
			d.key(VK_ENTER);
			d.key(VK_SPACE);
			d.typeRound("d&x=1+%");
			Map<String, String> result = d.result();
			// The driver's LinkedHashMap keeps the posted order, so this checks the field order
			// too.
			assertEquals(List.of("buildid", "userid", "moduleid", "lesson", "section", "times", "data", "total",
					"correct", "correctrate", "score", "keylog", "worderrortable", "keyerrortable", "guidespeed"),
					List.copyOf(result.keySet()));
			assertEquals("2013051301", result.get("buildid"));
			assertEquals("u7", result.get("userid"));
			assertEquals("m9", result.get("moduleid"));
			assertEquals("1 1 1", result.get("lesson") + " " + result.get("section") + " " + result.get("times"));
			// d&x=1+% arrives unchanged, so &, =, + and % survive encoding by the sender and
			// decoding by the driver.
			assertTrue(result.get("data").startsWith("ddd kkk dkd kdk fdk jkd\nd&x=1+%\n"));
			// Against "ddd kkk" only the first d matches: 7 typed, 1 correct, 14 as 1/7 truncated,
			// and a score of -11.
			assertEquals("7 1 14 -11", result.get("total") + " " + result.get("correct") + " "
					+ result.get("correctrate") + " " + result.get("score"));
			assertEquals(56, result.get("keylog").split("\n").length);
			assertTrue(result.get("worderrortable").contains("jkd(0/1)\n"));
			// The typed 1, + and % fall on the three k of kkk, so k has E 3 of 3.
			assertTrue(result.get("keyerrortable").contains("k\tX:\t0\tI:\t0\tD:\t0\tE:\t3\tErrorTotal:\t3\tTotal:\t3\n"));
			// The glass pane covers the window while the result is shown as registered, and Space
			// hides it.
			assertTrue(d.frame.getGlassPane().isVisible(), "the window should be blocked");
			BufferedImage registered = AppletDriver.screen((JComponent) d.frame.getGlassPane());
			d.key(VK_SPACE);
			assertFalse(d.frame.getGlassPane().isVisible());

			// With the server stopped the post cannot arrive: nothing is queued, and the glass
			// pane must differ from the registered screen.
			d.server.stop(0);
			d.key(VK_SPACE);
			d.typeRound("d");
			assertTrue(d.received.isEmpty());
			assertFalse(same(registered, AppletDriver.screen((JComponent) d.frame.getGlassPane())),
					"a result that did not arrive should not be shown as registered");
		}
	}

	/** callbackJavaScript はページの関数を呼ぶ */
	@Test
	void callbackJavaScriptCallsPageFunction() throws Exception {
		// The page call is expected on System.out as "JavaScript: f()", so output is captured and
		// restored in finally even if the driver fails.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try (AppletDriver d = new AppletDriver()) {
			d.applet.callbackJavaScript("f");
		} finally {
			System.setOut(out);
		}
		assertTrue(buffer.toString().contains("JavaScript: f()"));
	}

	static void awaitButton(AppletDriver d, String text, boolean enabled) throws InterruptedException {
		// Polls every 50 ms for up to 100 rounds (about 5 s) because the button changes on another
		// thread; the asserts then report what was last seen.
		for (int i = 0; i < 100 && !(d.button().getText().equals(text) && d.button().isEnabled() == enabled); i++)
			Thread.sleep(50);
		assertEquals(text, d.button().getText());
		assertEquals(enabled, d.button().isEnabled());
	}
}
