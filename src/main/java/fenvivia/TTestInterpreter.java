/*
 * Runs a typing test: it first reads the test's practice lines and per-round messages from the
 * tokenizer, then plays a number of rounds, each made of an instruction screen, timed typing, a
 * paged error check, a drill of missed words and a score screen. The TTest object accumulates
 * texts, messages and recorded key events across all of this, while the fields x and y track the
 * typed column and line. The inherited _running flag is cleared by Escape or the terminate signal,
 * and every stage is followed by a check of it, so the remaining stages and rounds are skipped.
 */
package fenvivia;

import java.awt.event.KeyEvent;
import java.util.List;

/**
 * テスト実行部
 */
public class TTestInterpreter extends TInterpreter
{
	/**
	 * Used by message() as the cap on message strings: at most 10 are accepted before an
	 * exception.
	 */
	private static final int MAX_REPEAT = 10;
	/**
	 * At most 10 practice text strings are accepted by text().
	 */
	private static final int MAX_TEXT_LINE = 10;
	/**
	 * Enter is accepted only while y < 49, so at most 50 lines (y 0..49) can be typed; Enter on
	 * the last one ends the session.
	 */
	private static final int MAX_TYPE_LINE = 50;
	/**
	 * A line takes printable keys only while x < 70, so at most 70 characters are recorded per
	 * line.
	 */
	private static final int MAX_TYPE = 70;

	/** テスト時間 */
	private static final int TEST_TIME = TGlobal.getInt("test_time");

	/** テスト前の手の絵の表示位置 */
	private static final int HAND_X = TGlobal.getInt("hand_x");
	private static final int HAND_Y = TGlobal.getInt("hand_y");

	/** スクロール行 */
	private static final int SCROLL_LINE = TGlobal.getInt("scroll_line");

	/** タイプ文面を表示する領域 */
	private static final int TEST_X = TGlobal.getInt("test_x");
	private static final int TEST_Y = TGlobal.getInt("test_y");
	private static final int TEST_WIDTH = TGlobal.getInt("test_width");
	/**
	 * Two screen rows per text line (text plus the row the cursor sits on), minus one; e.g.
	 * scroll_line 5 gives a 9-row scroll area.
	 */
	private static final int TEST_HEIGHT = TGlobal.getInt("scroll_line") * 2 - 1;

	/** 指の表示位置 */
	private static final int TEST_HAND_X = TGlobal.getInt("test_hand_x");
	private static final int TEST_HAND_Y = TGlobal.getInt("test_hand_y");

	/** エラーチェック画面でのメッセージ位置 */
	private static final int ERR_MESS_X = TGlobal.getInt("disp_x") + 13;
	private static final int ERR_MESS_Y = TGlobal.getInt("disp_y");

	/** エラーチェック画面での文面表示位置 */
	private static final int ERR_DISP_X = TGlobal.getInt("disp_x") + 8;
	private static final int ERR_DISP_Y = TGlobal.getInt("disp_y") + 4;

	/** 結果表示時の表示位置 */
	private static final int RESULT_X = ERR_MESS_X;
	/**
	 * The result screen reuses the error-check message origin.
	 */
	private static final int RESULT_Y = ERR_MESS_Y;

	private TTest _test;

	/**
	 * x is the column reached on the current line and y the current line index; error_check reads
	 * y to know how many lines were typed, and word_exercise reuses both for its own counting.
	 */
	private int x, y;
	/**
	 * コンストラクタ
	 *
	 * @param app
	 * @param tokenizer
	 * @param lessonNo
	 * @param sectionNo
	 */
	public TTestInterpreter(TTApplication app, TTokenizer tokenizer, int lessonNo, int sectionNo)
	{
		super(app, tokenizer);

		// Lesson and section numbers are kept for displayTestLabel.
		_test = new TTest(lessonNo, sectionNo);
		_lessonNo = lessonNo;
		_sectionNo = sectionNo;
	}

	// test文面・繰り返し解析実行
	/**
	 * テストコマンド実行
	 * テスト文面・メッセージを解析してテスト実行
	 */
	public boolean processCommandTest()
	{
		_running = true;

		goto_next(); //for test process

		// Every branch must move the tokenizer on or the loop never ends; text() and message()
		// advance past each string they take.
		while (! _tokenizer.tokenIs("!TEST_END"))
		{
			if (_tokenizer.tokenIs("!TEXT"))
				text();
			else if (_tokenizer.tokenIs("!MESSAGE"))
				message();
			else
				processCommand();
		}

		// times is 1-based; result() uses getTimes() - 1 to pick this round's message. Returns
		// false as soon as a round ends with _running cleared.
		for (int times = 1; times <= TGlobal.getInt("repeat"); times++)
		{
			mainloop(times);
			if (! _running)
				return false;
		}

		return true;
	}

	private void text()
	{
		_tokenizer.next();

		for (int count = 0; _tokenizer.tokenTypeIs(TTokenizer.TTokenType.STRING); count++)
		{
			// The limit is checked before adding, so exactly 10 strings pass and the 11th throws
			// with the dump.
			if (count < MAX_TEXT_LINE)
				_test.addText(_tokenizer.getToken());
			else
				throw new TNIException("練習テキストが多すぎます。" + dump());
			_tokenizer.next();
		}
	}

	private void message()
	{
		_tokenizer.next();
		for (int i = 0; _tokenizer.tokenTypeIs(TTokenizer.TTokenType.STRING); i++)
		{
			// Same pattern as text(): the 11th message string throws.
			if (i < MAX_REPEAT)
				_test.addMessage(_tokenizer.getToken());
			else
				throw new TNIException("テストのメッセージが多すぎます。" + dump());
			_tokenizer.next();
		}
	}

	/**
	 * 画面表示・キー入力・エラーチェック・結果表示
	 */
	private void mainloop(int times)
	{
		// The session is set up with the time limit and round number before anything is drawn for
		// the round.
		_test.setUpSession(TEST_TIME, times);

		prepare();

		if (! _running)
			return;

		typing(times);

		if (! _running)
			return;

		error_check();

		if (! _running)
			return;

		word_exercise();

		if (! _running)
			return;

		result();
	}

	/**
	 * テスト前の指の表示と説明文表示
	 */
	private void prepare()
	{
		_application.getWindow().clear();

		// Draws a legend: reverse-video sample then the new-key explanation, and at x + 39 the
		// normal-video sample then the learned-key explanation.
		_application.getWindow().moveTo(HAND_X + 17, HAND_Y - 3);
		_application.getWindow().drawRevString(TGlobal.getString("reverse_message"));
		_application.getWindow().drawString(TGlobal.getString("newkey_message"));
		_application.getWindow().moveTo(HAND_X + 39, HAND_Y - 3);
		_application.getWindow().drawString(TGlobal.getString("normal_message"));
		_application.getWindow().drawString(TGlobal.getString("learnedkey_message"));

		displayHand(HAND_X, HAND_Y);

		displayTestLabel(HAND_X + 12, HAND_Y - 6);

		displayGuide();

		pause(TGlobal.getString("test_pause_message"), false);
	}

	/**
	 * キー入力処理
	 */
	private void typing(int times)
	{
		// When cursor is 0 nothing is drawn as keys are typed; the cursor is parked at (0, 0)
		// instead.
		boolean isCursor = (TGlobal.getInt("cursor") != 0);
		// スピードガイドは使用しない
		boolean isSpeedGuide = false;
		boolean isFirstKey = true;
		int preferredSpeed = _test.getPreferredSpeed();
		_application.getWindow().clear();


		x = y = 0;

		// 指の描画
		if (TGlobal.getInt("hand") != 0)
			displayHand(TEST_HAND_X, TEST_HAND_Y);

		displayTestLabel(TEST_HAND_X + 12, TEST_HAND_Y - 2);

		displayGuide();

		// テスト文面の表示
		disp_text();
		_application.getWindow().moveCursorToCurrentPostion();
		if (isSpeedGuide)
		{
			_application.getWindow().moveSpeedGuideToCurrentPostion();
			_application.getWindow().drawGuideSpeedLabel(preferredSpeed);
		}

		// The test is started only after the first line is on screen.
		_test.start();

		for (;;)
		{
			KeyEvent keyEvent = _application.getWindow().getInput();

			if (keyEvent == TNKeyInputHandler.TERMINATE_SIGNAL)
			{
				_running = false;
				return;
			}

			char key = keyEvent.getKeyChar();

			// The time limit is tested only when a key arrives, so expiry is noticed on the next
			// key press and that key is not recorded.
			if (_test.isTimeUp())
			{
				_test.endSession();

				_application.getWindow().hideSpeedGuide();
				_application.getWindow().stopSpeedGuide();

				return;
			}

			switch (key)
			{
			// Escape abandons the test; clearing _running makes mainloop and processCommandTest
			// stop.
			case '\u001b':
				if (isSpeedGuide)
				{
					_application.getWindow().hideSpeedGuide();
					_application.getWindow().stopSpeedGuide();
				}
				_running = false;
				return;

			case '\n':
				// The Enter key event is recorded before y moves on, so the line break is part of
				// the session's key stream.
				if (y < (MAX_TYPE_LINE - 1))
				{
					_test.addKeyEvent(keyEvent);

					x = 0;
					y++;

					_application.getWindow().hideCursor();
					if (isSpeedGuide)
						_application.getWindow().hideSpeedGuide();
					disp_text();
					_application.getWindow().moveCursorToCurrentPostion();
					if (isSpeedGuide)
					{
						_application.getWindow().stopSpeedGuide();
						_application.getWindow().moveSpeedGuideToCurrentPostion();
					}
					isFirstKey = true;
				}
				else
				{
					_test.endSession();

					if (isSpeedGuide)
					{
						_application.getWindow().hideSpeedGuide();
						_application.getWindow().stopSpeedGuide();
					}
					return;
				}
				break;

			default:
				// Accepts only printable ASCII (space through '~'); other characters fall through
				// and are not recorded.
				if (x < MAX_TYPE && key >= 0x20 && key < 0x7f)
				{
					if (isSpeedGuide && isFirstKey)
					{
						if (preferredSpeed != 0)
						{
							String targetText = _test.getText(y);
							_application.getWindow().startSpeedGuide(preferredSpeed, targetText.length());
						}
						isFirstKey = false;
					}

					_test.addKeyEvent(keyEvent);

					x++;

					if (isCursor)
					{
						_application.getWindow().forwardCursor(1);
						_application.getWindow().forwadX(1);
					}
				}
				else
				{
					//タブ・マルチバイトなど範囲外の文字は無視
					if (x > MAX_TYPE)
					{
						_test.endSession();

						if (isSpeedGuide)
						{
							_application.getWindow().hideSpeedGuide();
							_application.getWindow().stopSpeedGuide();
						}
					}
				}
			}
		}
	}

	/**
	 * エラーチェック処理
	 */
	private void error_check()
	{
		showErrorCheckInstraction();

		int i = 0;
		while (i <= y)
		{
			_application.getWindow().clear();

			displayTestLabel(ERR_MESS_X + 2, ERR_MESS_Y);

			_application.getWindow().moveTo(ERR_MESS_X, ERR_MESS_Y + 2);
			_application.getWindow().drawRevString(TGlobal.getString("errchk_message"));

			displayGuide();

			// Each line uses a four-row block: expected text, what was typed, the check marks,
			// then a blank row.
			for (int j = 0; j < SCROLL_LINE && i <= y; j++, i++)
			{
				//文章の表示
				_application.getWindow().moveTo(ERR_DISP_X, ERR_DISP_Y + j * 4);
				_application.getWindow().drawString(_test.getText(i));

				//タイプ結果表示
				_application.getWindow().moveTo(ERR_DISP_X, ERR_DISP_Y + j * 4 + 1);
				_application.getWindow().drawString(_test.getTyped(i));

				//チェック表示
				_application.getWindow().moveTo(ERR_DISP_X, ERR_DISP_Y + j * 4 + 2);
				String checkText = _test.getErrorCheckText(i);
				_application.getWindow().drawString(checkText);
			}

			// The user must confirm each page; termination during the wait stops the remaining
			// pages.
			longPause(TGlobal.getString("long_pause_message_test"), false);
			if (! _running)
				return;
		}
	}

	private void showErrorCheckInstraction()
	{
		_application.getWindow().clear();

		displayGuide();

		_application.getWindow().moveTo(0, 6);
		_application.getWindow().drawCenterString(TGlobal.getString("review_message1"));

		_application.getWindow().moveTo(0, 10);
		_application.getWindow().drawCenterString(TGlobal.getString("review_message2"));

		_application.getWindow().moveTo(0, 12);
		_application.getWindow()
				.drawCenterString(TGlobal.getString("review_message3"));

		pause(TGlobal.getString("long_pause_message_review"), false);
	}

	private void word_exercise()
	{
		// When no word qualifies, the drill is skipped and the round goes straight to result().
		List<TTestSession.TWordError> errorWordList = _test.getErrorWordList(4, 1);

		if (errorWordList.size() == 0)
			return;

		//説明文
		_application.getWindow().clear();
		_application.getWindow().moveTo(0, 6);
		_application.getWindow().drawCenterString(TGlobal.getString("review_title"));
		_application.getWindow().moveTo(0, 10);
		_application.getWindow().drawCenterString(TGlobal.getString("miss_lank1")
				+ errorWordList.size() + TGlobal.getString("miss_lank2"));
		_application.getWindow().moveTo(0, 12);
		for (int i = 0; i < errorWordList.size(); i++)
		{
			_application.getWindow().moveXTo(22);
			_application.getWindow().drawString(
					"・ " + errorWordList.get(i).contents);
			_application.getWindow().drawString(
					"…" + errorWordList.get(i).totalCount
							+ TGlobal.getString("miss_lank3")
							+ errorWordList.get(i).errorCount
							+ TGlobal.getString("miss_lank4"));
			_application.getWindow().forwadY(1);
		}

		pause(TGlobal.getString("long_pause_message_review2"), false);

		// From here y indexes errorWordList and x counts keys typed for the current word.
		x = y = 0;

		// 指の描画
		_application.getWindow().clear();
		if (TGlobal.getInt("hand") != 0)
			displayHand(TEST_HAND_X, TEST_HAND_Y);
		displayTestLabel(TEST_HAND_X + 12, TEST_HAND_Y - 2);

		// moji is the length of the repeated drill string, i.e. the number of keys needed to
		// finish the word.
		int moji = disp_words(errorWordList.get(y));

		_application.getWindow().moveCursorToCurrentPostion();

		for (;;)
		{
			KeyEvent keyEvent = _application.getWindow().getInput();

			if (keyEvent == TNKeyInputHandler.TERMINATE_SIGNAL)
			{
				_running = false;
				return;
			}

			char key = keyEvent.getKeyChar();

			switch (key)
			{
			// Enter is ignored in the drill; only printable keys count.
			case '\n':
				continue;

			default:
				if (x < MAX_TYPE && key >= 0x20 && key < 0x7f)
				{
					x++;
					//タイプ終了
					if (moji - 1 < x)
					{
						x = 0;
						y++;
						//復習終了
						if (y > errorWordList.size() - 1)
							return;

						moji = disp_words(errorWordList.get(y));
						_application.getWindow().hideCursor();
						_application.getWindow().moveCursorToCurrentPostion();
					}
					else
					{
						_application.getWindow().forwardCursor(1);
						_application.getWindow().drawString(String.valueOf(key));
					}
				}
			}
		}
	}

	private int disp_words(TTestSession.TWordError wordError)
	{
		// 単語表示
		int y = 17;

		_application.getWindow().clearLine(y);
		_application.getWindow().clearLine(y + 1);
		_application.getWindow().clearLine(y + 2);

		_application.getWindow().moveTo(TEST_X, y);
		String contents = wordError.contents;
		StringBuilder builder = new StringBuilder(contents);
		// Repeats the word, space-separated, until at least 40% of TEST_WIDTH; e.g. width 70 needs
		// 28, so "cat" grows 3, 7, …, 27, 31 and stops at 31 characters.
		while (TEST_WIDTH * 0.4 > builder.length())
		{
			builder.append(" ");
			builder.append(contents);
		}

		_application.getWindow().drawString(
				TGlobal.getString("review_try_pre") + contents + TGlobal.getString("review_try_post"));
		_application.getWindow().moveTo(TEST_X, y + 1);
		_application.getWindow().drawString(builder.toString());
		_application.getWindow().moveYTo(23);
		_application.getWindow().drawRevCenterString(TGlobal.getString("review_next"));
		if (TGlobal.getInt("cursor") != 0)
			_application.getWindow().moveTo(TEST_X, y + 2);
		else _application.getWindow().moveTo(0, 0);

		// The caller uses this length as the number of keys that completes the word.
		return builder.length();
	}

	/**
	 * 結果表示
	 */
	private void result()
	{
		_application.getWindow().clear();

		displayTestLabel(RESULT_X + 2, RESULT_Y);

		_application.getWindow().moveTo(RESULT_X, RESULT_Y + 2);
		_application.getWindow().drawRevString(TGlobal.getString("result_message"));

		_application.getWindow().moveTo(RESULT_X + 5, RESULT_Y + 5);
		_application.getWindow().drawString(TGlobal.getString("total_type"));
		_application.getWindow().drawString(Integer.toString(_test.getTotalCount()));
		_application.getWindow().drawString(" ");
		_application.getWindow().drawString(TGlobal.getString("word_message"));

		_application.getWindow().moveTo(RESULT_X + 5, RESULT_Y + 7);
		_application.getWindow().drawString(TGlobal.getString("correct_type"));
		_application.getWindow().drawString(Integer.toString(_test.getCorrectCount()));
		_application.getWindow().drawString(" ");
		_application.getWindow().drawString(TGlobal.getString("word_message"));

		_application.getWindow().moveTo(RESULT_X + 5, RESULT_Y + 9);
		_application.getWindow().drawString(TGlobal.getString("correct_rate"));
		_application.getWindow().drawString(Integer.toString(_test.getCorrectRate()));
		_application.getWindow().drawString(" ");
		_application.getWindow().drawString(TGlobal.getString("percent_message"));

		_application.getWindow().moveTo(RESULT_X + 5, RESULT_Y + 11);
		_application.getWindow().drawString(TGlobal.getString("score_message"));
		// The score is computed with the configured penalty value.
		_application.getWindow().drawString(Integer.toString(_test.getScore(TGlobal.getInt("penalty"))));
		_application.getWindow().drawString(" ");
		_application.getWindow().drawString(TGlobal.getString("word_message"));

		_application.getWindow().moveTo(RESULT_X, RESULT_Y + 13);
		// Shows the message matching this round; rounds beyond the stored messages depend on what
		// getMessage returns.
		_application.getWindow().drawCenterString(_test.getMessage(_test.getTimes() - 1));

		displayGuide();

		// for Applet mode
		TTestSession result = _test.getCurrentSession();
		// Results are sent only in applet mode and only when the session counted some typing.
		if (_application.isAppletMode() && (result.getTotalCount() != 0))
		{
			TJHTTPSender jhttp = new TJHTTPSender(_application, _application.getWindow());
			jhttp.send(result);
		}

		pause(TGlobal.getString("pause_message_test"), false);
	}

	private void disp_text()
	{
		int textY;
		// The first SCROLL_LINE lines are spaced two rows apart; e.g. TEST_Y 4: y = 3 draws at row
		// 10, and with SCROLL_LINE 5 any y from 5 on draws at row 12 after scrolling.
		if (y < SCROLL_LINE)
			textY = TEST_Y + y * 2;
		else
		{
			textY = TEST_Y + SCROLL_LINE * 2 - 2;

			// Two scrollUp calls free the bottom slot for the new line before it is drawn.
			_application.getWindow().scrollUp(TEST_X, TEST_Y, TEST_WIDTH, TEST_HEIGHT);
			_application.getWindow().scrollUp(TEST_X, TEST_Y, TEST_WIDTH, TEST_HEIGHT);
		}
		_application.getWindow().moveTo(TEST_X, textY);
		_application.getWindow().drawString(_test.getText(y));
		// Positions the cursor on the row under the text when the cursor is on; otherwise it is
		// parked at (0, 0).
		if (TGlobal.getInt("cursor") != 0)
			_application.getWindow().moveTo(TEST_X, textY + 1);
		else _application.getWindow().moveTo(0, 0);
	}

	/**
	 * Draws e.g. 《lesson 3  section 2》 1 times, using configured words and the current round from
	 * getTimes().
	 */
	private void displayTestLabel(int x, int y)
	{
		_application.getWindow().moveTo(x, y);
		StringBuilder builder = new StringBuilder("《");
		builder.append(TGlobal.getString("lesson_message"));
		builder.append(" ");
		builder.append(Integer.toString(_lessonNo));
		builder.append("  ");
		builder.append(TGlobal.getString("section_message"));
		builder.append(" ");
		builder.append(Integer.toString(_sectionNo));
		builder.append("》");
		builder.append(" ");
		builder.append(Integer.toString(_test.getTimes()));
		builder.append(" ");
		builder.append(TGlobal.getString("times_message"));
		_application.getWindow().drawString(builder.toString());
	}
}
