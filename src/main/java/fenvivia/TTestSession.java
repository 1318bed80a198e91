/*
 * Records one typing test. Keystrokes are buffered into typed lines, and check later aligns each
 * line against its model text; the marks it produces feed running totals, per-word and per-key
 * error tables, and timing logs. start must come first, since the key logs and isTimeUp measure
 * from its timestamp. addKeyEvent and end fill _typed. check(num, str) then reads typed line num
 * and writes marks into errBuf and textErrBuf through check_sub, and the word and key detectors
 * reuse textErrBuf right after that alignment. Scores and rates come from the counters that
 * check_sub accumulates.
 */
package fenvivia;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class TTestSession {
	/**
	 * Model lines. getText wraps indexes around this list, so setText must supply a non-empty list
	 * before any lookup, because an empty one makes the modulo divide by zero.
	 */
	private List<String> _text;

	/**
	 * One entry per line closed by Enter or by end, including empty lines.
	 */
	private List<String> _typed = new ArrayList<String>();

	/**
	 * Mark strings, one appended per check call that gets past its null test, in call order;
	 * toString pairs entry i with typed line i and model line i.
	 */
	private List<String> _error = new ArrayList<String>();

	private List<TKeyEventLog> _logs = new ArrayList<TKeyEventLog>();

	private StringBuilder _typedBuffer = new StringBuilder();

	/**
	 * Keyed by the word's text, so a word that appears several times, in one line or across lines,
	 * builds up one record.
	 */
	private Map<String, TWordError> _wordTable = new HashMap<String, TWordError>();

	private Map<String, TKeyElement> _keyTable = new HashMap<String, TKeyElement>();

	private long _startTime;

	private int _timeLimit;

	private int _lesson;

	private int _section;

	private int _times;

	private int _totalCount;

	private int _errorCount;

	/**
	 * Stays -1 until setGuideSpeed is called; this class only stores it.
	 */
	private int _guideSpeed = -1;

	public void setGuideSpeed(int guideSpeed) {
		_guideSpeed = guideSpeed;
	}

	public int getGuideSpeed() {
		return _guideSpeed;
	}

	public void start() {
		// Reference point for recordKeyEventLog and isTimeUp, so call this before the first key
		// event.
		_startTime = System.currentTimeMillis();
		System.out.println(_startTime);
	}

	public void setText(List<String> text) {
		_text = text;
	}

	public String getText(int index) {
		int i = index % _text.size();
		return _text.get(i);
	}

	public String getTyped(int index) {
		return _typed.get(index);
	}

	public int getTypedSize() {
		return (_typed.size());
	}

	public void setTimeLimit(int seconds) {
		_timeLimit = seconds;
		System.out.println(seconds);
	}

	public boolean isTimeUp() {
		long now = System.currentTimeMillis();
		// The limit is turned into milliseconds with int arithmetic, so 60 seconds gives 60000.
		// The test is inclusive, so reaching the limit exactly counts as time up.
		if ((now - _startTime) >= _timeLimit * 1000) {
			System.out.println(now);
			System.out.println(_timeLimit * 1000);
			return true;
		}
		return false;
	}

	public void setLesson(int lesson) {
		_lesson = lesson;
	}

	public int getLesson() {
		return _lesson;
	}

	public void setSection(int section) {
		_section = section;
	}

	public int getSection() {
		return _section;
	}

	public void setTimes(int times) {
		_times = times;
	}

	public int getTimes() {
		return _times;
	}

	public void addKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			// Enter closes the current line without adding a character to it, and the fresh buffer
			// starts the next line.
			_typed.add(_typedBuffer.toString());
			recordKeyEventLog(event);
			_typedBuffer = new StringBuilder();
			break;
		default:
			// Every other key appends its key character as is; no editing keys are interpreted
			// here.
			_typedBuffer.append(event.getKeyChar());
			recordKeyEventLog(event);
			break;
		}
	}

	public void end() {
		// Flushes the last unterminated line, even an empty one, so each call adds one more entry
		// to _typed.
		_typed.add(_typedBuffer.toString());
		_typedBuffer = new StringBuilder();
	}

	/**
	 * タイピング内容をロガーに記録.
	 * 
	 * @param event
	 */
	private void recordKeyEventLog(KeyEvent event) {
		TKeyEventLog log;
		// Milliseconds elapsed since start.
		long time = System.currentTimeMillis() - _startTime;
		// The third argument is the previous log's elapsed time, or 0 for the first log or when
		// the previous key was Enter, so the first key of each line gets 0.
		if (_logs.size() > 0) {
			TKeyEventLog lastLog = _logs.get(_logs.size() - 1);
			if (lastLog.isEnterKeyPressed() == false) {
				log = new TKeyEventLog(event, time, lastLog.getTime());
			} else {
				log = new TKeyEventLog(event, time, 0);
			}
		} else {
			log = new TKeyEventLog(event, time, 0);
		}
		_logs.add(log);
	}

	/**
	 * ログを返却.
	 */
	public List<TKeyEventLog> getLog() {
		// Returns the live list, not a copy.
		return _logs;
	}

	private void addErrorCount(int count) {
		_errorCount = _errorCount + count;
	}

	private void addTotalCount(int count) {
		_totalCount = _totalCount + count;
	}

	public int getTotalCount() {
		return _totalCount;
	}

	public int error_type() {
		return _errorCount;
	}

	public int getCorrectCount() {
		return _totalCount - _errorCount;
	}

	public int getCorrectRate() {
		int result = 0;
		if (_totalCount > 0) {
			// Truncating integer percentage: 7 total with 2 errors gives 500 / 7 = 71, and the
			// result is 0 when nothing has been checked.
			result = (getCorrectCount() * 100) / _totalCount;
		}
		return result;
	}

	public int getScore(int penalty) {
		// Can go negative; 50 total, 3 errors and penalty 2 give 50 - 6 = 44.
		return _totalCount - (_errorCount * penalty);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("レッスン" + _lesson);
		sb.append("セクション" + _section);
		sb.append("回目" + _times);
		for (int i = 0; i < _error.size(); i++) {
			sb.append(getText(i));
			sb.append(_typed.get(i));
			sb.append(_error.get(i));
		}
		return sb.toString();
	}

	/**
	 * エラー表記リストを返却.
	 */
	public List<String> getError() {
		return _error;
	}

	/**
	 * Marks aligned to the typed line: each mark character stands for one consumed typed
	 * character.
	 */
	private StringBuilder errBuf;

	/** 文面の位置に合わせたエラー印（単語とキーの判定用）. */
	private StringBuilder textErrBuf;

	/**
	 * Cursor into the typed line, shared with check_sub, which advances it; it is reset at the
	 * start of each check.
	 */
	private int typedPos;

	private int textPos;

	/**
	 * Aligns typed line num with text str greedily from left to right. Each pass picks one case by
	 * looking up to three characters ahead in both strings, then hands check_sub a mark plus the
	 * number of text characters consumed. The loop ends once every typed character is consumed, so
	 * text past that point is neither marked nor counted.
	 */
	public String check(int num, String str) {
		errBuf = new StringBuilder();
		textErrBuf = new StringBuilder();

		String typingN = getTyped(num);
		typedPos = 0;
		textPos = 0;
		// A null line returns before anything is recorded, so _error gets no entry for it.
		if (typingN == null) {
			return "";
		}
		int tLen = str.length();
		int typedLen = typingN.length();
		while (typedPos < typedLen) {
			// 比較対象テキスト終了時のチェック
			if (textPos >= tLen) {
				// Each typed character past the end of the text is an error; textPos still moves
				// past the text end, which is why the detectors bound their loops by both lengths.
				check_sub("E", 1);
				continue;
			}
			// 比較対象テキストにおける着目対象文字
			char object_word = str.charAt(textPos);
			// タイピングテキストにおける着目文字
			char typing_word = typingN.charAt(typedPos);
			if (object_word == typing_word) {
				check_sub(" ", 1);
				continue;
			}
			// クロスしてみる
			if ((textPos + 1 >= tLen) || (typedPos + 1 >= typedLen)) {
				check_sub("E", 1);
				continue;
			}
			char object_next_word = str.charAt(textPos + 1);
			char typing_next_word = typingN.charAt(typedPos + 1);
			// クロスチェック
			if ((object_word == typing_next_word && object_next_word == typing_word)) {
				// Swapped pair: text "ab" typed "ba" consumes two characters of each and counts 2
				// errors.
				check_sub("XX", 2);
				continue;
			}
			// 間違って異なる文字を入力した時の処理
			if (object_next_word == typing_next_word
					&& (object_next_word != typing_word)) {
				// Substitution followed by agreement: text "ab" typed "xb" gives "E " and one
				// error.
				check_sub("E ", 2);
				continue;
			}
			// insertミスのエラー処理
			if (object_word == typing_next_word
					&& (object_next_word != typing_word)) {
				// Extra typed character: text "ab" typed "xab" consumes two typed characters and
				// one text character, and "I " counts one error.
				check_sub("I ", 1);
				continue;
			}

			// deleteミスのエラー処理
			if ((object_next_word == typing_word)) {
				// Skipped text character: text "abc" typed "bc" consumes one typed and two text
				// characters; errCount 0 keeps the skip out of the error total, while the total
				// still grows by 2.
				check_sub("D", 2, 0);
				continue;
			}
			// 3文字目もチェックしてみる
			if ((textPos + 2 >= tLen) || (typedPos + 2 >= typedLen)) {
				check_sub("E", 1);
				continue;
			}
			char object_next_next_word = str.charAt(textPos + 2);
			char typing_next_next_word = typingN.charAt(typedPos + 2);
			// Each branch resynchronises at a different offset: the mark's length is the number of
			// typed characters consumed, and the second argument is the number of text characters
			// consumed.
			if (object_next_next_word == typing_next_next_word) {
				check_sub("EE ", 3);
				continue;
			} else if (object_next_word == typing_next_next_word) {
				check_sub("EE ", 2);
				continue;
			} else if (object_next_next_word == typing_next_word) {
				check_sub("E ", 3);
				continue;
			} else if (object_word == typing_next_next_word) {
				check_sub("EE ", 1);
				continue;
			} else if ((object_next_next_word == typing_word)) {
				check_sub("D ", 3, 0);
				continue;
			}

			// 4文字目もチェックしてみる
			if ((textPos + 3 >= tLen) || (typedPos + 3 >= typedLen)) {
				check_sub("E", 1);
				continue;
			}
			char next_next_next_word = str.charAt(textPos + 3);
			char typing_next_next_next_word = typingN.charAt(typedPos + 3);
			// If the fourth characters agree, three substitutions are assumed; otherwise one error
			// is recorded and the next pass retries from the following typed character.
			if (next_next_next_word == typing_next_next_next_word) {
				check_sub("EEE ", 4);
				continue;
			} else {
				check_sub("E", 1);
				continue;
			}
		}
		String result = errBuf.toString();
		_error.add(result);

		// Both detectors read textErrBuf as this alignment left it, so they must follow it.
		detectWordError(num, str);
		detectKeyError(num, str);
		return result;
	}

	/**
	 * 指定位置エラーチェック.
	 * 
	 * @param mark
	 * @param textPosForward
	 */
	private void check_sub(String mark, int textPosForward) {
		// Counts the non-space mark characters: "EE " gives 2 errors and "I " gives 1.
		int errCount = 0;
		for (int i = 0; i < mark.length(); i++) {
			if (mark.charAt(i) != ' ') {
				errCount++;
			}
		}
		check_sub(mark, textPosForward, errCount);
	}

	/**
	 * 指定位置エラーチェック.
	 * 
	 * @param mark
	 * @param textPosForward
	 * @param errCount
	 */
	private void check_sub(String mark, int textPosForward, int errCount) {
		errBuf.append(mark);
		for (int i = 0; i < textPosForward; i++) {
			// For each consumed text character, records the mark character at the same offset, or
			// a space once the mark runs out: "D" with 2 gives "D ", and "E " with 3 gives "E  ".
			textErrBuf.append(i < mark.length() ? mark.charAt(i) : ' ');
		}
		typedPos += mark.length();
		textPos += textPosForward;
		// The total counts consumed text characters, including positions past the end of the text.
		addTotalCount(textPosForward);
		addErrorCount(errCount);
	}

	/**
	 * Scratch record for one word of the text, used during detectWordError.
	 */
	private class TWordElement {
		private String contents;

		private boolean hasErorr = false;
	}

	/**
	 * 単語単位のエラー判定.
	 * 
	 * @param textIndex
	 * @param source
	 */
	private void detectWordError(int textIndex, String source) {
		String typedContents = this.getTyped(textIndex);
		// An empty typed line adds no word counts.
		if (typedContents.length() == 0) {
			return;
		}
		// スペースで単語に区切る
		StringTokenizer tokenizer = new StringTokenizer(source, " ");
		List<TWordElement> words = new ArrayList<TWordElement>();
		while (tokenizer.hasMoreTokens()) {
			TWordElement word = new TWordElement();
			word.contents = tokenizer.nextToken();
			words.add(word);

		}
		char[] textChars = source.toCharArray();
		char[] marks = textErrBuf.toString().toCharArray();

		// i walks the text and j numbers its words. Leading spaces are skipped, j moves to the
		// next word, and any non-space mark under that word's characters flags it; words beyond
		// the end of textErrBuf stay unflagged.
		for (int i = 0, j = -1; i < textChars.length && i <= marks.length
				&& i <= textChars.length; i++) {
			while (i < textChars.length && textChars[i] == ' ') {
				i++;
			}
			j++;
			while (i < textChars.length && i < marks.length && textChars[i] != ' ') {
				if (marks[i] != ' ') {
					words.get(j).hasErorr = true;
				}
				i++;
			}
		}

		// Every word of the text adds to its total whether flagged or not, so words after the
		// typed part count as correct. For "the cat the" with a mark only in the last word, "the"
		// ends at 1 error out of 2.
		for (int i = 0; i < words.size(); i++) {
			TWordElement element = words.get(i);
			if (_wordTable.containsKey(element.contents) == false) {
				TWordError word = new TWordError();
				word.contents = element.contents;
				word.totalCount++;
				if (element.hasErorr == true) {
					word.errorCount++;
				}
				_wordTable.put(element.contents, word);
			} else {
				TWordError word = _wordTable.get(element.contents);
				word.totalCount++;
				if (element.hasErorr == true) {
					word.errorCount++;
				}
			}
		}
	}

	public class TWordError implements Comparable<TWordError> {
		/** 単語. */
		public String contents;

		/** エラー以外も含めたタイピング回数. */
		public int totalCount;

		/** エラー回数. */
		public int errorCount;

		@Override
		public String toString() {
			return contents + "(" + errorCount + "/" + totalCount + ")";
		}

		@Override
		public int compareTo(TWordError one) {
			if (errorCount == one.errorCount) {
				return one.contents.length() - contents.length();
			} else {
				return one.errorCount - errorCount;
			}
		}
	}

	/**
	 * エラー件数の多い順にエラー単語をソートして返却.
	 * 
	 * @param limit
	 * @param threashold
	 */
	public List<TWordError> getErrorWordList(int limit, int threashold) {
		Collection<TWordError> errorWords = _wordTable.values();
		List<TWordError> sortedErorrWords = new ArrayList<TWordError>(
				errorWords);
		Collections.sort(sortedErorrWords);
		// エラー件数が閾値以下のワードを削除
		for (int i = 0; i < sortedErorrWords.size(); i++) {
			TWordError error = sortedErorrWords.get(i);
			if (error.errorCount <= threashold) {
				sortedErorrWords.remove(i);
				i--;
			}
		}
		if (sortedErorrWords.size() == 0) {
			return sortedErorrWords;
		} else if (sortedErorrWords.size() >= limit) {
			// Returns at most limit words, as a view backed by the new sorted list.
			return sortedErorrWords.subList(0, limit);
		} else {
			return sortedErorrWords.subList(0, sortedErorrWords.size());
		}
	}

	/**
	 * キー単位のエラー判定.
	 * 
	 * @param textIndex
	 * @param source
	 */
	private void detectKeyError(int textIndex, String source) {
		String typedContents = this.getTyped(textIndex);
		if (typedContents.length() == 0) {
			return;
		}

		char[] textChars = source.toCharArray();
		char[] marks = textErrBuf.toString().toCharArray();

		// Positions run only to the shorter of the text and textErrBuf, so untyped text and marks
		// past the text end are ignored.
		for (int i = 0; i < textChars.length && i <= marks.length - 1
				&& i <= textChars.length - 1; i++) {
			char tg = textChars[i];
			char mark = marks[i];
			TKeyElement target;
			if (_keyTable.containsKey(String.valueOf(tg)) == false) {
				target = new TKeyElement();
				target.key = String.valueOf(tg);
				_keyTable.put(target.key, target);
			} else {
				target = _keyTable.get(String.valueOf(tg));
			}
			target.total++;
			// A space mark adds only to total; the other marks each bump the counter of that kind.
			switch (mark) {
			case 'E':
				target.errorCount++;
				break;
			case 'X':
				target.xCount++;
				break;
			case 'I':
				target.insertCount++;
				break;
			case 'D':
				target.deleteCount++;
				break;
			}

		}
	}

	/**
	 * Per-character counts; xCount, insertCount, deleteCount and errorCount match the marks X, I,
	 * D and E in textErrBuf.
	 */
	public class TKeyElement {
		/** キー. */
		private String key;

		private int xCount;

		private int insertCount;

		private int deleteCount;

		private int errorCount;

		/** エラー以外も含めたタイピング回数. */
		private int total;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(key);
			sb.append("\t");
			sb.append("X:");
			sb.append("\t");
			sb.append(xCount);
			sb.append("\t");
			sb.append("I:");
			sb.append("\t");
			sb.append(insertCount);
			sb.append("\t");
			sb.append("D:");
			sb.append("\t");
			sb.append(deleteCount);
			sb.append("\t");
			sb.append("E:");
			sb.append("\t");
			sb.append(errorCount);
			sb.append("\t");
			sb.append("ErrorTotal:");
			sb.append("\t");
			// ErrorTotal is the sum of the four error counters.
			sb.append(xCount + insertCount + deleteCount + errorCount);
			sb.append("\t");
			sb.append("Total:");
			sb.append("\t");
			sb.append(total);
			return sb.toString();
		}
	}

	public List<TKeyElement> getKeyErrorList() {
		// A copy of the values in HashMap iteration order, which is unspecified.
		return new ArrayList<TKeyElement>(_keyTable.values());
	}

	public int getIntervalAverage() {
		int count = 0;
		long sum = 0;
		for (int i = 0; i < _logs.size(); i++) {
			// Logs whose interval is 0 are left out of the average, and the result is truncated to
			// int.
			if (_logs.get(i).getInterval() != 0) {
				sum = sum + _logs.get(i).getInterval();
				count++;
			}
		}
		if (count != 0) {
			return (int) (sum / count);
		} else {
			return 0;
		}
	}
}
