/*
 * Interprets a menu block of the script. processCommand reads directives up to !MENU_END into a
 * TMenu model, then hands control to a key loop in which TMenuView moves the cursor and Enter or
 * Space runs the chosen chapter's file in a nested TInterpreter. After a chapter returns, the
 * cursor moves to where the lesson stopped or to the next chapter, and the menu is redrawn. The
 * loop ends when TERMINATE_SIGNAL arrives or an exit chapter is chosen.
 */
package fenvivia;

import java.awt.event.KeyEvent;

/**
 * !MENU...!MENU_ENDでくくられた構文に対応するインタプリタです。
 *
 */
public class TTMenuInterpreter extends TInterpreter {

	private TMenu _menuModel;
	private TMenuView _menuView;

	/**
	 * メニューインタプリタを構築します。
	 * このインタプリタは、!menuから!menu_endの間の領域（ファイル）を担当するインタプリタです。
	 * @param application アプリケーション
	 * @param tokenizer トークナイザ
	 */
	public TTMenuInterpreter(final TTApplication application, final TTokenizer tokenizer) {
		super(application, tokenizer);
		this._menuModel = new TMenu();
		this._menuView = new TMenuView(_menuModel, application.getWindow());
	}

	/**
	 * キー入力を一つ受け取り、メニュー操作を行います。
	 *
	 * @return 引き続きメニューを操作する場合true
	 */
	public boolean start() {
		KeyEvent input = _application.getWindow().getInput();
		if (input == TNKeyInputHandler.TERMINATE_SIGNAL) {
			// Clears the inherited running flag before leaving the menu loop.
			_running = false;
			// アプリケーション終了
			return false;
		}
		switch (input.getKeyCode()) {
		case KeyEvent.VK_ENTER:
		case KeyEvent.VK_SPACE:
			boolean result = this.runChapter();
			if (!result) {
				return false;
			}
			_menuView.redraw();
			break;
		case KeyEvent.VK_LEFT:
			_menuView.left();
			break;
		case KeyEvent.VK_RIGHT:
			_menuView.right();
			break;
		case KeyEvent.VK_UP:
			_menuView.up();
			break;
		case KeyEvent.VK_DOWN:
			_menuView.down();
			break;
		}
		// Keys other than the six handled ones are ignored and the loop goes on.
		return true;
	}

	/**
	 * メニューのコマンドを解釈、実行し続けます。
	 */
	@Override
	public void processCommand() {
		_tokenizer.next();
		while (!_tokenizer.tokenIs("!MENU_END")) {
			if (_tokenizer.tokenIs("!MESSAGE")) {
				this.message();
			} else if (_tokenizer.tokenIs("!TITLE")) {
				this.title();
			} else if (_tokenizer.tokenIs("!LOAD")) {
				this.load();
			} else if (_tokenizer.tokenIs("!ITEM")) {
				this.item();
			} else if (_tokenizer.tokenIs("!EXIT")) {
				this.menuExit();
			} else {
				super.processCommand();
			}
		}
		_menuView.reset();
		while (this.start())
			;
	}

	/**
	 * 現在の章のファイルを実行します。
	 *
	 * @return trueのとき終了後、再実行
	 *         falseのとき終了
	 */
	public boolean runChapter() {
		int x = _menuView.getCursorX();
		int y = _menuView.getCursorY();
		TChapter chapter = _menuModel.getChapter(y);
		if (chapter.isExit()) {
			// アプリケーション終了
			return false;
		}

		String name = chapter.getFileName();
		TInterpreter interpreter = new TInterpreter(_application, name);
		// The section is passed one-based as x + 1. When the lesson stops early, its _sectionNo is
		// turned back into a zero-based cursor x below.
		interpreter.run(y - 1, x + 1);
		if (!interpreter.isEnd()) {
			int sectionNo = interpreter._sectionNo;
			_menuView.setCursorX(sectionNo - 1);
		} else {
			// A finished chapter moves the cursor to the next chapter's first section, wrapping
			// from the last chapter to 0. start() repaints the view after this returns.
			if (y >= _menuModel.getChapterSize() - 1) {
				_menuView.setCursorY(0);
			} else {
				_menuView.setCursorY(_menuView.getCursorY() + 1);
			}
			_menuView.setCursorX(0);
		}

		return true;
	}

	private void message() {
		_tokenizer.next();
		while (_tokenizer.tokenTypeIs(TTokenizer.TTokenType.STRING)) {
			_menuModel.addMessage(_tokenizer.getToken());
			_tokenizer.next();
		}
	}

	private void title() {
		_tokenizer.next();
		if (_tokenizer.tokenTypeIs(TTokenizer.TTokenType.STRING)) {
			TChapter chapter = new TChapter(_tokenizer.getToken());
			_menuModel.addChapter(chapter);
			_tokenizer.next();
		} else {
			throw new TNIException("!TITLE コマンドの使用法が誤っています。" + this.dump());
		}
	}

	private void load() {
		_tokenizer.next();
		if (_tokenizer.tokenTypeIs(TTokenizer.TTokenType.STRING)) {
			_menuModel.getLastChapter().setFileName(_tokenizer.getToken());
			_tokenizer.next();
		} else {
			throw new TNIException("!LOAD コマンドの使用法が誤っています。" + this.dump());
		}
	}

	private void item() {
		_tokenizer.next();
		while (_tokenizer.tokenTypeIs(TTokenizer.TTokenType.STRING)) {
			_menuModel.getLastChapter().addSection(_tokenizer.getToken());
			_tokenizer.next();
		}
		// A single non-command token that ends the list of names is consumed as well.
		if (!_tokenizer.tokenTypeIs(TTokenizer.TTokenType.COMMAND)) {
			_tokenizer.next();
		}
	}

	private void menuExit() {
		this.item();
		// An !EXIT entry is parsed like !ITEM and then marks the last chapter, so choosing it ends
		// the menu.
		_menuModel.getLastChapter().setExit();
	}

}
