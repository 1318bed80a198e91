/*
 * Opens the window, runs the interpreter on the language-specific root script, and then shuts
 * down, either as a standalone program or inside TTApplet. The LANG constant fixes both the
 * application name and the root file. After the script ends, exit closes the window in applet mode
 * and ends the JVM otherwise.
 */
package fenvivia;

/**
 * TUTタッチタイピングのメインクラスです。
 *
 */
public class TTApplication {

	public static final boolean RECORDING = true;

	public static final boolean USE_FORCE_TTF = true;

	private static final TLangType DEFAULT_LANG = TLangType.JA;

	/** 動作言語設定 */
	public static final TLangType LANG = DEFAULT_LANG;

	public static final String VERSION = "1.42";
	public static final String BUILD_ID = "2013051301";

	public static String APPLICATION_NAME;
	private static final String APPLICATION_NAME_JA = "TUTタッチタイピング [Ja]";
	private static final String APPLICATION_NAME_EN = "TUT Touch Typing [En]";
	static {
		switch (LANG) {
		case JA: APPLICATION_NAME = APPLICATION_NAME_JA; break;
		case EN: APPLICATION_NAME = APPLICATION_NAME_EN; break;
		default: throw new IllegalStateException();
		}
	}

	private TWindow _window;
	/**applet */
	private TTApplet _applet;

	/**
	 * 起動モード
	 */
	private boolean _isBootAsApplet;

	public static void main(String[] args) {
		new TTApplication().runAsApplication();
	}

	/**
	 * スタンドアロンアプリケーションとして実行します。
	 */
	public void runAsApplication() {
		_isBootAsApplet = false;
		run();
	}
	/**
	 * Appletとして実行します。
	 * @param applet Applet
	 */
	public void runAsApplet(TTApplet applet) {
		_applet = applet;
		_isBootAsApplet = true;
		run();
	}

	/**
	 * typing.txtのファイル名を返す
	 *
	 * @return ファイル名
	 */
	private String getRootFileName() {
		switch (LANG) {
		case JA: return "ja/typing.txt";
		case EN: return "en/typing.txt";
		default: throw new IllegalStateException();
		}
	}

	private void run() {
		_window = new TWindow(this);
		_window.open();
		try {
			TInterpreter interpreter = new TInterpreter(this, this.getRootFileName());
			interpreter.run(0, 0);
			if (_isBootAsApplet) {
				// exit is called before notifyApplicationExit, so the button first shows the
				// shutting-down label and then returns to its boot state. Both updates are queued
				// on the event thread in this order.
				this.exit();
				_applet.notifyApplicationExit();
			} else {
				this.exit();
			}
			System.out.println("exit");
		} catch (TNIException e) {
			_window.error(e.getMessage());
			if (_isBootAsApplet) {
				// ウィンドウが閉じられるまで待ってから、アプレットに終了を知らせる
				while (_window.getInput() != TNKeyInputHandler.TERMINATE_SIGNAL) {
				}
				_applet.notifyApplicationExit();
			}
		}
	}

	public TWindow getWindow() {
		return _window;
	}

	public boolean isAppletMode() {
		return _isBootAsApplet;
	}

	public TTApplet getApplet() {
		if (!this.isAppletMode())
			throw new IllegalStateException("applet is null");
		return _applet;
	}

	public void exit() {
		// ウィンドウを閉じる
		if (this.isAppletMode()) {
			_applet.waitShutdown();
			_window.close();
		}
		// プログラムを終了
		else {
			System.exit(0);
		}
	}

	// 言語設定定義

	enum TLangType {
		/** 日本語 */
		JA,
		/** 英語 */
		EN,
		;
	}

}
