/*
 * Hands key presses from the AWT listener thread to a consumer thread that blocks in getInput.
 * Both sides share one event slot and the _waitInput flag under this object's monitor. keyPressed
 * fills the slot and clears the flag; getInput waits until the flag is cleared, takes the event
 * and sets the flag again, so only the latest unread key is kept. shutdown puts TERMINATE_SIGNAL
 * in the slot, and callers recognise it by identity.
 */
package fenvivia;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

/**
 * 非同期なキー入力を担当します。
 * キー入力をスレッド間で受け渡すため、キー入力処理部分を独立させています。
 *
 */
public class TNKeyInputHandler {

	/** TNVMを安全に終了させるためのキーイベント */
	public static final KeyEvent TERMINATE_SIGNAL = new KeyEvent(
			new JButton(),
			-1,
			0L,
			-1,
			-1,
			'0');

	/** ウィンドウ */
	private TWindow _window;

	/** コンソール入力待ち用キーイベント */
	private KeyEvent _keyEvent;

	/** 入力待機フラグ */
	private boolean _waitInput = true;

	/** VM終了フラグ */
	private boolean _isShutdown = false;

	/**
	 * TNKeyInputHandlerを構築します。
	 * @param window ウィンドウ
	 */
	public TNKeyInputHandler(TWindow window) {
		_window = window;
	}

	/**
	 * KeyListenerアダプタを生成します。
	 * @return KeyAdapter
	 */
	public KeyAdapter createKeyAdapter() {
		return new TKeyAdapter();
	}

	/**
	 * 内部リスナ
	 */
	private class TKeyAdapter extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent ev) {
			synchronized(TNKeyInputHandler.this) {
				_keyEvent = ev;
				TNKeyInputHandler.this.notifyAll();
				_waitInput = false;
			}
		}
	}

	/**
	 * キー入力を待ち、入力されたキーイベントを取得します。
	 * @return 入力されたキーイベント
	 */
	public KeyEvent getInput() {
		if (_isShutdown) {
			return TERMINATE_SIGNAL;
		}
		synchronized(this) {
			while(_waitInput) {
				try {
					wait();
				}
				catch (InterruptedException e) {
					// Restores the interrupt status and returns an event whose key code is -1,
					// which matches none of the keys the callers handle.
					Thread.currentThread().interrupt();
					// キャンセルのような振る舞いをする
					return this.createNullKeyEvent();
				}
			}
			_waitInput = true;
			return _keyEvent;
		}
	}

	/**
	 * 空のイベントを生成します。
	 * @return キーイベント
	 */
	private KeyEvent createNullKeyEvent() {
		return new KeyEvent(
				_window,
				-1,
				0L,
				-1,
				-1,
				'0');
	}

	/**
	 * 入力待ち受けを終了し、正常にVMを停止させます。
	 */
	public void shutdown() {
		_isShutdown = true;
		synchronized(this) {
			_waitInput = false;
			_keyEvent = TERMINATE_SIGNAL;
			notifyAll();
		}
	}

}
