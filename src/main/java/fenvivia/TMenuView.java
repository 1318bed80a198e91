/*
 * Draws a paged, two-level menu of chapters and their sections into a TWindow and moves a
 * highlighted cursor through it. The cursor is a section index x and a chapter index y. Left and
 * right walk the sections and spill into the previous or next chapter, while up and down walk the
 * chapters and wrap at both ends. Every move goes through moveTo, which repaints only the two
 * changed entries while the cursor stays on one page of MENU_HEIGHT chapters, and calls redraw
 * when it crosses onto another page.
 */
package fenvivia;

public class TMenuView {

	/** 1ページの行数 */
	private static final int MENU_HEIGHT = TGlobal.getInt("menu_height");

	/** 開始行 */
	private static final int MENU_START_LINE = TGlobal.getInt("menu_start_line");

	/** X座標:タイトルヘッダ */
	private static final int MENU_HEAD_X = 15;

	/** Y座標:タイトルヘッダ */
	private static final int MENU_HEAD_Y = 6;

	/** X座標:章タイトル */
	private static final int MENU_CHAP_X = 6;

	/** Y座標:章タイトル */
	private static final int MENU_CHAP_Y = 11;

	/** X座標:節タイトル */
	private static final int MENU_SEC_X = 52;

	/** X座標:節タイトル幅 */
	private static final int MENU_SEC_WIDTH = 5;

	private TMenu _menu;
	/** ウィンドウ */
	private TWindow _window;
	/** ｘ座標 */
	private int _cursorX;
	/** ｙ座標 */
	private int _cursorY;

	public TMenuView(TMenu menu, TWindow window) {
		super();
		this._menu = menu;
		this._window = window;
	}

	public void setCursorX(int x) {
		_cursorX = x;
	}

	public void setCursorY(int y) {
		_cursorY = y;
	}

	public int getCursorX() {
		return _cursorX;
	}

	public int getCursorY() {
		return _cursorY;
	}

	public void reset() {
		_cursorX = 0;
		// Treats menu_start_line as counted from one, so a value of 1 puts the cursor on chapter
		// 0, and x starts at the first section.
		_cursorY = MENU_START_LINE - 1;
		this.redraw();
	}

	public void left() {
		if (_cursorX > 0) {
			this.moveTo(_cursorX - 1, _cursorY);
		} else {
			// Parks x at -1 so that up() finds it out of range and lands on the last section of
			// the previous chapter. For example, from (0, 3), with chapter 2 holding four
			// sections, the cursor ends on (3, 2). The -1 position itself draws nothing.
			this.moveTo(-1, _cursorY);
			this.up();
		}
	}

	public void right() {
		if (_cursorX < _menu.getChapter(_cursorY).getSectionSize() - 1) {
			this.moveTo(_cursorX + 1, _cursorY);
		} else {
			// Resetting x to 0 makes down() land on the first section of the next chapter, or on
			// -1 if that chapter has no sections.
			this.moveTo(0, _cursorY);
			this.down();
		}
	}

	public void up() {
		int y;
		if (_cursorY > 0)
			y = _cursorY - 1;
		else
			y = _menu.getChapterSize() - 1;
		int x;
		if (_cursorX >= 0 && _cursorX <= _menu.getChapter(y).getSectionSize() - 1)
			x = _cursorX;
		else
			x = _menu.getChapter(y).getSectionSize() - 1;
		this.moveTo(x, y);
	}

	public void down() {
		int y;
		if (_cursorY < _menu.getChapterSize() - 1)
			y = _cursorY + 1;
		else
			y = 0;
		int x;
		if (_cursorX >= 0 && _cursorX <= _menu.getChapter(y).getSectionSize() - 1)
			x = _cursorX;
		else
			x = _menu.getChapter(y).getSectionSize() - 1;
		this.moveTo(x, y);
	}

	private void moveTo(int x, int y) {
		// Integer division gives the page number: with a height of 10, rows 9 and 10 are on pages
		// 0 and 1, so a move between them repaints everything.
		if (y / MENU_HEIGHT != _cursorY / MENU_HEIGHT) {
			_cursorX = x;
			_cursorY = y;
			this.redraw();
		} else {
			if (y != _cursorY) {
				this.drawChapterTitle(_cursorY);
				this.drawChapterTitleRev(y);
			}
			// The old entry is drawn plain before the new one is reversed, so a position that did
			// not change still ends up highlighted. The fields are updated last because the plain
			// redraw needs the old coordinates.
			this.drawSectionTitle(_cursorX, _cursorY);
			this.drawSectionTitleRev(x, y);
			_cursorX = x;
			_cursorY = y;
		}
	}

	public void redraw() {
		int y;
		_window.clear();
		for (int i = 0; i < _menu.getMessageSize(); i++) {
			_window.moveTo(MENU_HEAD_X, MENU_HEAD_Y + i);
			_window.drawRevCenterString(_menu.getMessage(i));
		}
		// First chapter of the cursor's page; at most MENU_HEIGHT chapters are drawn from here,
		// and fewer on the last page.
		int startY = (_cursorY / MENU_HEIGHT) * MENU_HEIGHT;
		for (y = startY; y < _menu.getChapterSize() && y < startY + MENU_HEIGHT; y++) {
			if (y == _cursorY) {
				this.drawChapterTitleRev(y);
			} else {
				this.drawChapterTitle(y);
			}
			for (int x = 0; x < _menu.getChapter(y).getSectionSize(); x++) {
				if (y == _cursorY && x == _cursorX) {
					this.drawSectionTitleRev(x, y);
				} else {
					this.drawSectionTitle(x, y);
				}
			}
		}
	}

	private void drawChapterTitle(int y) {
		this.moveToChapterTitlePosition(y);
		String chapter = _menu.getChapter(y).getTitle();
		_window.drawString(chapter);
	}

	private void drawChapterTitleRev(int y) {
		this.moveToChapterTitlePosition(y);
		String chapter = _menu.getChapter(y).getTitle();
		_window.drawRevString(chapter);
	}

	private void moveToChapterTitlePosition(int y) {
		int startX = MENU_CHAP_X;
		int startY = MENU_CHAP_Y + y % MENU_HEIGHT;
		_window.moveTo(startX, startY);
	}

	private void drawSectionTitle(int x, int y) {
		if (x >= 0) {
			this.moveToSectionTitlePosition(x, y);
			String section = _menu.getChapter(y).getSection(x);
			_window.drawString(section);
		}
	}

	private void drawSectionTitleRev(int x, int y) {
		if (x >= 0) {
			this.moveToSectionTitlePosition(x, y);
			String section = _menu.getChapter(y).getSection(x);
			_window.drawRevString(section);
		}
	}

	private void moveToSectionTitlePosition(int x, int y) {
		int startX = MENU_SEC_X + MENU_SEC_WIDTH * x;
		int startY = MENU_CHAP_Y + y % MENU_HEIGHT;
		_window.moveTo(startX, startY);
	}

}
