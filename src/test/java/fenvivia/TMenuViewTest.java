/*
 * Builds one shared TWindow and a TMenu of 12 chapters, reading ja/setting.txt so that the view
 * uses the program's settings. The tests then check TMenuView cursor moves and paging. The cursor
 * is compared as "x,y", where x is the section and y the chapter. Paging is checked by comparing
 * screenshots of the window.
 */
package fenvivia;

import static fenvivia.AppletDriver.same;
import static fenvivia.AppletDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TMenuView の規則：端での回り込みと、menu_height ごとのページ替え。
 */
public class TMenuViewTest {

	static TWindow window;
	static TMenu menu = new TMenu();

	@BeforeAll
	static void setUp() {
		TTApplication application = new TTApplication();
		// プログラムと同じ設定（menu_height 10、menu_start_line 1）を読む
		new TInterpreter(application, "ja/setting.txt").run(0, 0);
		window = new TWindow(application);
		// 12章：偶数の章は節が2つ、奇数の章は1つ
		for (int i = 0; i < 12; i++) {
			TChapter chapter = new TChapter("chapter " + i);
			chapter.addSection("1");
			if (i % 2 == 0)
				chapter.addSection("2");
			menu.addChapter(chapter);
		}
	}

	static void assertCursor(TMenuView view, int x, int y) {
		assertEquals(x + "," + y, view.getCursorX() + "," + view.getCursorY());
	}

	@Test
	void cursorWrapsAroundTheEnds() {
		TMenuView view = new TMenuView(menu, window);
		view.reset();
		assertCursor(view, 0, 0);
		view.left();                       // 前の章（最後の章）の最後の節へ
		assertCursor(view, 0, 11);
		view.up();
		assertCursor(view, 0, 10);
		view.right();
		assertCursor(view, 1, 10);
		view.up();                         // 節の少ない章では最後の節に寄せる
		assertCursor(view, 0, 9);
		view.down();
		view.right();
		view.right();                      // 最後の節の右は次の章の最初の節
		assertCursor(view, 0, 11);
		view.down();                       // 最後の章の下は最初の章
		assertCursor(view, 0, 0);
		view.right();
		view.up();                         // 最初の章の上は最後の章
		assertCursor(view, 0, 11);
	}

	@Test
	void movingPastMenuHeightShowsTheNextPage() {
		TMenuView view = new TMenuView(menu, window);
		// With menu_height 10, chapter 9 is the last row of the first page, and down moves to
		// chapter 10, the first row of the next page.
		view.setCursorY(9);
		view.redraw();
		BufferedImage firstPage = screen(window);
		view.down();
		BufferedImage moved = screen(window);
		assertFalse(same(firstPage, moved));

		// A fresh view placed directly on chapter 10 must draw the same image, so the page change
		// redraws the whole second page.
		TMenuView fresh = new TMenuView(menu, window);
		fresh.setCursorY(10);
		fresh.redraw();
		assertTrue(same(moved, screen(window)), "the second page should be drawn anew");
	}
}
