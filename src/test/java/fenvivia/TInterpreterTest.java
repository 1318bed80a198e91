/*
 * Checks that script faults raised by TInterpreter come as TNIException messages ending with the
 * file and line, and that a missing script file gives a read error naming its path.
 */
package fenvivia;

import static fenvivia.TTokenizerTest.script;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * TInterpreter の規則：台本の誤りは、ファイル名と行番号の付いたメッセージになる。
 */
public class TInterpreterTest {

	/**
	 * Writes the text to a script file with script, runs the given section, and replaces the path
	 * with F so that expected messages do not depend on where the file lives.
	 */
	static String error(String text, int section) throws IOException {
		String file = script(text);
		TNIException e = assertThrows(TNIException.class,
				() -> new TInterpreter(new TTApplication(), file).run(0, section));
		return e.getMessage().replace(file, "F");
	}

	@Test
	void scriptFaultsNameFileAndLine() throws IOException {
		assertEquals("定義されていないコマンドです。：F（2行目）", error("!SET a 1\n!NOSUCH\n", 0));
		assertEquals("コマンドが来るべき所に、それ以外のものが書かれています。：F（1行目）", error("word\n", 0));
		assertEquals("!SET コマンドの変数名の型が誤っています。：F（1行目）", error("!SET 5 x\n", 0));
		assertEquals("!SECTION コマンドの使用法が誤っています。：F（2行目）", error("\n!SECTION \"1\"\n", 0));
		assertEquals("load コマンドの使用法が間違っています。：F（1行目）", error("!LOAD 5\n", 0));
		assertEquals("対応する !SECTION がありません。：F（3行目）", error("!SECTION 1\n!SECTION 2\n", 3));
		assertEquals("ja/none.txt 読み取り中にエラーが発生しました。", assertThrows(TNIException.class,
				() -> new TInterpreter(new TTApplication(), "ja/none.txt")).getMessage());
	}
}
