/*
 * Shows a small applet page with a boot button that starts the typing application in its own
 * window on a separate thread. The button follows the _running flag: actionPerformed sets it and
 * starts the application, notifyApplicationExit clears it, and waitShutdown shows a shutting-down
 * label in between. init reads the page parameters, which are exposed through getters, and
 * callbackJavaScript lets the application call a function in the hosting page.
 */
package fenvivia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class TTApplet extends JApplet implements ActionListener {

	private static final Color BACK_GROUND_COLOR = new Color(0xFF, 0xC7, 0x11, 0xEE);

	/** application execute flag */
	private boolean _running = false;

	/**
	 * ユーザID
	 */
	private String _moodleUserID;

	/**
	 * 課題ID
	 */
	private String _moodleModuleID;

	/**
	 * レシーバURL
	 */
	private String _moodleReceiverURL;

	/**
	 * トップメッセージテキスト
	 */
	private JTextArea _topText = null;
	/**
	 * ボタン
	 */
	private JButton _bootButton = null;
	/**
	 * Version
	 */
	private JLabel _versionLabel = null;

	/**
	 * レイアウトマネージャ
	 */
	private LayoutManager layout = new FlowLayout(FlowLayout.CENTER, 5, 15);

	/**
	 * 署名付きJAR
	 */
	private String _moodleSignedJar;

	@Override
	public void init() {
		this.setSize(280, 130);
		this.getContentPane().setLayout(layout);
		this.getContentPane().setBackground(BACK_GROUND_COLOR);

		// top text label
		if (_topText == null) _topText = createTopLabelText();
		this.getContentPane().add(_topText);
		// boot button
		if (_bootButton == null) _bootButton = createBootButton();
		this.getContentPane().add(_bootButton);
		// Version label
		if (_versionLabel == null) _versionLabel = createVersionLabelText();
		this.getContentPane().add(_versionLabel);
		// parameters
		_moodleUserID = this.getParameter("userId");
		_moodleModuleID = this.getParameter("moduleId");
		_moodleReceiverURL = this.getParameter("receiverURL");
		_moodleSignedJar = this.getParameter("signedjar");
	}

	/**
	 * ヘッダーテキストを作成します。
	 *
	 * @return JTextArea
	 */
	private JTextArea createTopLabelText() {
		StringBuffer sb = new StringBuffer();
		sb.append("下のボタンを押すと別のウィンドウが開き、\n");
		sb.append(TTApplication.APPLICATION_NAME);
		sb.append("が起動します。");

		JTextArea label = new JTextArea();
		label.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
		label.setOpaque(false);
		label.setEditable(false);
		label.setFocusable(false);
		label.setText(sb.toString());
		return label;
	}

	private JLabel createVersionLabelText() {
		StringBuffer sb = new StringBuffer();
		sb.append("ver");
		sb.append(TTApplication.VERSION);
		sb.append("<Build:");
		sb.append(TTApplication.BUILD_ID);
		sb.append(">");

		JLabel label = new JLabel(sb.toString());
		label.setFont(new Font(Font.DIALOG, Font.BOLD, 10));
		return label;
	}

	/**
	 * BootButtonを作成します。
	 *
	 * @return JButton
	 */
	private JButton createBootButton() {
		JButton button = new JButton();
		button.setPreferredSize(new Dimension(180, 30));
		button.addActionListener(this);
		return button;
	}

	public String getMoodleUserID() {
		return _moodleUserID;
	}

	public String getMoodleModuleID() {
		return _moodleModuleID;
	}

	public String getMoodleReceiverURL() {
		return _moodleReceiverURL;
	}
	public String getMoodleSignedJar() {
		// An absent signedjar parameter is reported as the string "false".
		if(_moodleSignedJar != null) {
			return _moodleSignedJar;
		} else {
			return "false";
		}

	}
	@Override
	public void start() {
		// The button is created without text, so its label is first set here.
		updateButton();
	}

	public void notifyApplicationStart() {
		_running = true;
		updateButton();
	}

	public void notifyApplicationExit() {
		_running = false;
		updateButton();
	}

	/**
	 * 起動ボタンの表示を更新します。
	 */
	private void updateButton() {
		// Callers such as notifyApplicationExit run on the application thread, so the button is
		// updated on the Swing event thread through invokeLater. Queued updates run in the order
		// they were called.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				if (!_running) {
					_bootButton.setText("起動する");
					_bootButton.setEnabled(true);
				}
				else {
					_bootButton.setText("起動中");
					_bootButton.setEnabled(false);
				}
				repaint();
			}
		});
	}

	/** アプリケーション終了処理開始中に呼ばれる */
	public void waitShutdown() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				_bootButton.setText("終了処理中です");
				_bootButton.setEnabled(false);
				repaint();
			}
		});
	}

	public boolean isRunning() {
		return _running;
	}

	public void actionPerformed(ActionEvent ev) {
		notifyApplicationStart();

		// The application blocks on key input until it ends, so it runs on its own thread to keep
		// the event thread free. A normal run reports its end through notifyApplicationExit
		// itself; only an exception escaping it resets the button here.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					TTApplication app = new TTApplication();
					app.runAsApplet(TTApplet.this);
				} catch (Exception e) {
					e.printStackTrace();
					notifyApplicationExit();
				}
			}
		};
		thread.start();
	}

	public void callbackJavaScript(String javaScript) {
		JSObject parent = JSObject.getWindow(this);
		try {
			// Calls the page function named by the argument with no arguments; a JavaScript
			// failure is only printed.
			parent.call(javaScript, null);
		} catch (JSException e) {
			e.printStackTrace();
		}
	}
}
