package fenvivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import fenvivia.TTokenizer.TTokenType;

/**
 * TTokenizer の規則：トークンの種類、コメント、行による巻き戻し。
 */
public class TTokenizerTest {

	/** MS932 の台本を一時ファイルに書き、その絶対パスを返します。 */
	static String script(String text) throws IOException {
		File file = File.createTempFile("script", ".txt");
		file.deleteOnExit();
		// Scripts are read as MS932, so the test files are written in that encoding.
		Files.writeString(file.toPath(), text, Charset.forName("MS932"));
		return file.getAbsolutePath();
	}

	static void expect(TTokenizer tokenizer, TTokenType type, String token) {
		tokenizer.next();
		assertTrue(tokenizer.tokenTypeIs(type), token);
		assertEquals(token, tokenizer.getToken());
	}

	@Test
	void readsTokenKindsAndSkipsComments() throws IOException {
		TTokenizer tokenizer = new TTokenizer(script("# はじめのコメント\n!SET name_2 12 3.7 \"日本語 です\" # 行末のコメント\n"), false);
		expect(tokenizer, TTokenType.COMMAND, "!SET");
		expect(tokenizer, TTokenType.SYMBOL, "name_2");
		expect(tokenizer, TTokenType.NUMBER, "12");
		// 3.7 yields only the number 3; .7 gives no token, and the string comes next.
		expect(tokenizer, TTokenType.NUMBER, "3");
		expect(tokenizer, TTokenType.STRING, "日本語 です");
		tokenizer.next();
		assertTrue(tokenizer.tokenTypeIs(TTokenType.END));
	}

	@Test
	void rollsBackToTheLineSavedBefore() throws IOException {
		TTokenizer tokenizer = new TTokenizer(script("!SET a 1\n!PAUSE_B\n!DISP \"x\"\n!PAUSE\n"), false);
		// Without a saved point there is nothing to roll back to.
		assertFalse(tokenizer.doRollBack());
		tokenizer.next();
		tokenizer.saveRollBackPoint();          // 1行目 !SET
		tokenizer.next();
		tokenizer.next();
		tokenizer.next();
		tokenizer.saveRollBackPoint();          // 2行目 !PAUSE_B
		tokenizer.next();
		tokenizer.next();
		tokenizer.next();
		tokenizer.saveRollBackPoint();          // 4行目 !PAUSE
		// !PAUSE_B の行へ戻ると、その !PAUSE_B は飛ばす
		assertTrue(tokenizer.doRollBack());
		expect(tokenizer, TTokenType.COMMAND, "!DISP");
		// それ以外の行へ戻ると、その行のコマンドから
		tokenizer.saveRollBackPoint();
		assertTrue(tokenizer.doRollBack());
		expect(tokenizer, TTokenType.COMMAND, "!SET");

		// 行の最初が数値でも戻れる
		tokenizer = new TTokenizer(script("!SET a\n1 !DISP \"x\"\n!PAUSE\n"), false);
		tokenizer.next();
		tokenizer.next();
		tokenizer.next();
		tokenizer.next();
		tokenizer.saveRollBackPoint();          // 2行目 !DISP
		tokenizer.next();
		tokenizer.next();
		tokenizer.saveRollBackPoint();          // 3行目 !PAUSE
		// Rolling back goes to the start of the line, so the number ahead of !DISP comes first.
		assertTrue(tokenizer.doRollBack());
		expect(tokenizer, TTokenType.NUMBER, "1");
	}
}
