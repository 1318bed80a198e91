/*
 * Holds the texts and messages of one lesson section and runs typing sessions over them.
 * setUpSession must be called first, because it creates the current TTestSession from the texts
 * and limits. The session-related methods all delegate to that session and throw
 * NullPointerException before it exists. endSession pushes the finished session onto a history
 * stack, and getPreferredSpeed uses the top of that stack to derive a guide speed.
 */
package fenvivia;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * テスト記録を担当するクラスです。
 *
 */
public class TTest {

	private List<String> _messages = new ArrayList<String>();
	private List<String> _text = new ArrayList<String>();

	private int _lesson;
	private int _section;

	public TTest(int lesson, int section) {
		_lesson = lesson;
		_section = section;
	}

	public void addMessage(String message) {
		_messages.add(message);
	}

	public String getMessage(int index) {
		return _messages.get(index);
	}

	public void addText(String text) {
		_text.add(text);
	}

	public String getText(int index) {
		// Indexes wrap around the text list: with three texts, index 5 returns text 2. An empty
		// list makes the modulo throw ArithmeticException.
		return _text.get(index % _text.size());
	}

	public String getTyped(int index) {
		return _currentSession.getTyped(index);
	}

	public int getTimes() {
		return _currentSession.getTimes();
	}

	public void addKeyEvent(KeyEvent ev) {
		_currentSession.addKeyEvent(ev);
	}

	public void setTimeLimit(int limit) {
		_currentSession.setTimeLimit(limit);
	}

	private TTestSession _currentSession;
	/** テストセッションの履歴 */
	private Stack<TTestSession> _sessionHistory = new Stack<TTestSession>();

	/**
	 * lessonコマンドによるテストセットアップ言語です。
	 *
	 * @param limit 打ち込み制限時間
	 * @param times 最大打ち込み回数
	 */
	public void setUpSession(int limit, int times) {
		_currentSession = new TTestSession();
		_currentSession.setText(_text);
		_currentSession.setTimeLimit(limit);
		_currentSession.setTimes(times);
		_currentSession.setLesson(_lesson);
		_currentSession.setSection(_section);
	}

	/** セッションを開始します。 */
	public void start() {
		_currentSession.start();
	}

	/**
	 * 現在のセッションを終了し、セッションをスタックに保存します。
	 */
	public void endSession() {
		_currentSession.end();
		// Only ended sessions enter the history, so the top is always the most recently ended one.
		_sessionHistory.push(_currentSession);
	}

	/**
	 * 制限時間が過ぎたかどうかを確認します。
	 *
	 * @return 制限時間を過ぎていればtrue
	 */
	public boolean isTimeUp() {
		return _currentSession.isTimeUp();
	}

	/**
	 * 現在のセッションの結果からerror(text,typed)関数を実行します。
	 *
	 * @param x index
	 * @return 正誤を表す文字列
	 */
	public String getErrorCheckText(int x) {
		return _currentSession.check(x, this.getText(x));
	}

	/**
	 * 現在のセッションの結果からerrorword(text,typed)を実行します。
	 *
	 * @param lIdx 正解文字列の開始インデックス
	 * @param rIdx 打ち込み文字列の開始インデックス
	 * @return リストのオブジェクト
	 */
	public List<TTestSession.TWordError> getErrorWordList(int lIdx, int rIdx) {
		return _currentSession.getErrorWordList(lIdx, rIdx);
	}

	public List<TTestSession.TKeyElement> getKeyErrorList() {
		return _currentSession.getKeyErrorList();
	}

	/**
	 * getScore()用メソッドです。
	 */
	public int getTotalCount() {
		return _currentSession.getTotalCount();
	}

	/**
	 * mode = 0:lessonscore
	 * mode = 1:totalscore
	 *
	 * @param mode モード
	 * @return スコア
	 */
	public int getScore(int mode) {
		return _currentSession.getScore(mode);
	}

	/**
	 * correctrate1()からの実行メソッドです。
	 *
	 * @return 正確率(％)
	 */
	public int getCorrectRate() {
		return _currentSession.getCorrectRate();
	}

	/**
	 * 正解文字数です。
	 *
	 * @return 正解文字列長
	 */
	public int getCorrectCount() {
		return _currentSession.getCorrectCount();
	}

	public TTestSession getCurrentSession() {
		return _currentSession;
	}

	/** 一度算出したガイド速度（未算出時は-999） */
	private int _preferredSpeed = -999;

	/**
	 * 推奨のガイド速度を算出します。
	 * 前回セッションの平均打鍵間隔を1.5倍した値から1分あたりの打鍵数を求め、
	 * 現在のセッションのガイド速度に設定します。算出結果は以降も使い回します。
	 *
	 * @return 前回セッションから算出したガイド速度(打鍵/分)、履歴がなければ0
	 */
	public int getPreferredSpeed() {
		// After the first calculation, the cached value is only re-applied to the current session,
		// so later sessions get the same speed.
		if (_preferredSpeed != -999) {
			_currentSession.setGuideSpeed(_preferredSpeed);
			return _preferredSpeed;
		}
		if (!_sessionHistory.isEmpty()) {
			int intervalAverage = _sessionHistory.peek().getIntervalAverage();
			System.out.println("intervalAverage:" + intervalAverage);
			// The interval is treated as milliseconds per stroke. An average of 400 becomes 600,
			// giving 60000 / 600 = 100 strokes per minute.
			intervalAverage = (int) (intervalAverage * 1.5);
			System.out.println("intervalAverageFixed:" + intervalAverage);
			int speed = (int) (60000.0 / intervalAverage);
			System.out.println("speed:" + speed);
			_currentSession.setGuideSpeed(speed);
			_preferredSpeed = speed;
			return speed;
		} else {
			// With no ended session, nothing is cached or set, so a later call can still calculate
			// a speed.
			return 0;
		}
	}
}
