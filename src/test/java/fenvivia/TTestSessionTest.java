/*
 * Builds TTestSession objects by feeding synthetic KEY_PRESSED events between start and end, with
 * Enter between typed lines. The tests then check the mark strings from check, the counts, rate
 * and score that follow from them, the word and key error tables, and the time limit.
 */
package fenvivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Label;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * TTestSession の規則：エラーチェックの印、単語とキーの間違い表、正確率と得点。
 */
public class TTestSessionTest {

	/**
	 * All key events share this Label as their source; it is never shown.
	 */
	private static final Label SOURCE = new Label();

	/** 文面と、打った行（Enter で区切る）からセッションを作ります。 */
	static TTestSession session(String text, String... lines) {
		TTestSession session = new TTestSession();
		session.setText(List.of(text));
		session.setTimeLimit(60);
		session.start();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				session.addKeyEvent(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			for (char c : lines[i].toCharArray())
				session.addKeyEvent(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
		}
		session.end();
		return session;
	}

	static String marks(String text, String typed) {
		return session(text, typed).check(0, text);
	}

	@Test
	void checkMarksEachKindOfMistake() {
		assertEquals("    ", marks("abcd", "abcd"));
		assertEquals(" E  ", marks("abcd", "axcd"));
		assertEquals(" XX ", marks("abcd", "acbd"));
		assertEquals("  I  ", marks("abcd", "abxcd"));
		assertEquals(" D ", marks("abcd", "acd"));
		assertEquals(" E", marks("ab", "ax"));
		// 3文字目、4文字目まで先を見る
		assertEquals(" EE  ", marks("abcde", "axyde"));
		assertEquals(" EEE  ", marks("abcdef", "awxyef"));
		// 文面より長く打った分は間違い
		assertEquals("  EE", marks("ab", "abcd"));
	}

	@Test
	void countsRateAndScoreFollowTheMarks() {
		// abcd typed as acd leaves both total and correct at 4, so a D mark does not lower the
		// correct count.
		TTestSession dropped = session("abcd", "acd");
		dropped.check(0, "abcd");
		assertEquals(4, dropped.getTotalCount());
		assertEquals(4, dropped.getCorrectCount());

		TTestSession longer = session("ab", "abcd");
		longer.check(0, "ab");
		assertEquals(4, longer.getTotalCount());
		assertEquals(2, longer.getCorrectCount());
		assertEquals(50, longer.getCorrectRate());
		assertEquals(-2, longer.getScore(3));

		// With nothing typed, check gives an empty string and the rate and score are 0.
		TTestSession nothing = session("abcd", "");
		assertEquals("", nothing.check(0, "abcd"));
		assertEquals(0, nothing.getCorrectRate());
		assertEquals(0, nothing.getScore(3));
		assertTrue(nothing.getErrorWordList(100, -1).isEmpty());
	}

	@Test
	void wordAndKeyTablesCountMistakesAcrossLines() {
		TTestSession session = session("ab cd ef", "ax cd ef", "ax cx ef", "ax cd ef");
		for (int i = 0; i < 3; i++)
			session.check(i, "ab cd ef");
		assertEquals("[ab(3/3), cd(1/3), ef(0/3)]", session.getErrorWordList(100, -1).toString());
		// 閾値を超えた単語だけ、多い順に上限まで
		assertEquals("[ab(3/3)]", session.getErrorWordList(4, 1).toString());
		// (4, 1) keeps only words with more than 1 error, which is ab; (4, 0) adds cd with 1; (1,
		// -1) would admit all three, but the limit of 1 keeps only ab.
		assertEquals("[ab(3/3), cd(1/3)]", session.getErrorWordList(4, 0).toString());
		assertEquals("[ab(3/3)]", session.getErrorWordList(1, -1).toString());

		// Each entry's text reads the key, then its X, I, D and E counts, their sum, and how often
		// the key was in the text.
		List<String> keys = session.getKeyErrorList().stream().map(Object::toString).sorted().collect(Collectors.toList());
		assertTrue(keys.contains("b\tX:\t0\tI:\t0\tD:\t0\tE:\t3\tErrorTotal:\t3\tTotal:\t3"));
		assertTrue(keys.contains("d\tX:\t0\tI:\t0\tD:\t0\tE:\t1\tErrorTotal:\t1\tTotal:\t3"));
		assertTrue(keys.contains("a\tX:\t0\tI:\t0\tD:\t0\tE:\t0\tErrorTotal:\t0\tTotal:\t3"));

		// 前で1文字多く打っても、あとの間違いは文面のその単語とキーに付く
		TTestSession inserted = session("ab cd", "axb cx");
		inserted.check(0, "ab cd");
		// In axb the x is an insertion and b still matches, while the x in cx falls on d, so both
		// words and the key d record errors.
		assertEquals(2, inserted.getErrorWordList(100, 0).size());
		assertTrue(inserted.getKeyErrorList().stream().map(Object::toString)
				.anyMatch(k -> k.startsWith("d\tX:\t0\tI:\t0\tD:\t0\tE:\t1\t")));

		TTestSession swapped = session("abcd", "acbd");
		swapped.check(0, "abcd");
		// acbd swaps b and c, and b's entry counts that under X.
		assertTrue(swapped.getKeyErrorList().stream().map(Object::toString)
				.anyMatch(k -> k.startsWith("b\tX:\t1\t")));
	}

	@Test
	void timeUpAfterTheLimit() {
		TTestSession session = session("ab", "");
		assertFalse(session.isTimeUp());
		// session() has already called end, and lowering the limit to 0 afterwards makes isTimeUp
		// true, so the check uses the current limit.
		session.setTimeLimit(0);
		assertTrue(session.isTimeUp());
	}
}
