/*
 * Runs a lesson script token by token. run optionally skips ahead to a numbered !SECTION, then
 * calls processCommand repeatedly, which dispatches on the current command token until the end
 * token or until a handler clears _running. Settings are read from and written to TGlobal, and all
 * drawing goes through the application's window. !MENU and !TEST give the shared tokenizer to
 * sub-interpreters, and !LOAD runs a nested lesson. Pauses save rollback points, so Backspace or
 * Delete can return the tokenizer to the last one.
 */
package fenvivia;

import java.awt.event.KeyEvent;
import java.util.List;

import fenvivia.TTokenizer.TTokenType;

/**
 * 基底クラス
 */
public class TInterpreter {
  /**
   * Only characters in this string are treated as keys in displayHand; every other pattern
   * character is drawn unchanged.
   */
  private static final String KEY_CHARS = "qwertyuiopasdfghjkl;zxcvbnm,./1234567890";
  protected TTApplication _application;        // TTApplication instance
  protected TTokenizer _tokenizer;             // token instance
  protected int _lessonNo, _sectionNo;         // lesson number, section number
  protected boolean _running;                  // running

  /**
   * Builds its own tokenizer over the named lesson and passes the application's applet-mode flag;
   * load uses this for nested lessons.
   */
  public TInterpreter(TTApplication application, String lesson) {
    _running = false;
    _application = application;
    _tokenizer = new TTokenizer(lesson, _application.isAppletMode());
  }

  /**
   * createMenuInterpreter and createTestInterpreter pass the current tokenizer here, so tokens
   * they consume are consumed for this interpreter as well.
   */
  public TInterpreter(TTApplication application, TTokenizer tokenizer) {
    _running = false;
    _application = application;
    _tokenizer = tokenizer;
  }

  /**
   * A section of 0 or less starts at the top of the script. A positive number scans forward for a
   * matching !SECTION and throws TNIException if the script ends first.
   */
  public void run(int lesson, int section) {
    _running = true;
    _lessonNo = lesson;
    _sectionNo = section;
    if (section > 0) {
      if (!goToSection(section)) {
        throw new TNIException("対応する !SECTION がありません。" + dump());
      }
    }
    // Moves past the matched section number, or onto the first token when no section was
    // requested, so the loop starts on a command.
    _tokenizer.next();
    while (_running) {
      processCommand();
    }
    if (_tokenizer.tokenTypeIs(TTokenType.END)) {
      return;
    }
  }
  
  public boolean isEnd() {
    return _tokenizer.tokenTypeIs(TTokenType.END);
  }

  /**
   * On each !SECTION the following token is compared numerically. For no = 3 with "!SECTION 1 …
   * !SECTION 3", the first comparison fails and scanning continues; the second sets _sectionNo to
   * 3 and saves a rollback point there. A non-numeric label throws at once, even if a later
   * section would match.
   */
  private boolean goToSection(int no) {
    while (!_tokenizer.tokenTypeIs(TTokenType.END)) {
      if (_tokenizer.tokenTypeIs(TTokenType.COMMAND) && _tokenizer.tokenIs("!SECTION")) {
        _tokenizer.next();
        String s = _tokenizer.getToken();
        try {
          if (no == Integer.parseInt(s)) {
            _sectionNo = no;
            _tokenizer.saveRollBackPoint();
            return true;
          }
        } catch (NumberFormatException e) {
          throw new TNIException(s + " は数値ではありません。" + dump());
        }
      }
      _tokenizer.next();
    }
    return false;
  }

  /**
   * 全コマンドは !コマンド名 という形をとる。
   * 
   * TTokenizer.next() メソッドで次のトークンを読み込んではいるが、
   * processCommand 前には まだ次のトークンがコマンドであることに
   * 気がついていない。processCommand 開始時には、次のトークンは
   * コマンドかファイルの終わりになっていなければならないルール。
   *  ・「帰る」機能のために saveRollBackPoint をコマンドの終わり（次のコマンドに移る前）に実行する
   *  ・コマンド関数が呼び出されたときは、次のトークンがコマンドかファイルの終わり、という前提になっている。
   */
  protected void processCommand() {
    if (_tokenizer.tokenTypeIs(TTokenType.END)) {
      _running = false;
    } else if (_tokenizer.tokenTypeIs(TTokenType.COMMAND)) {
      if (_tokenizer.tokenIs("!SET")) {
        set();
      } else if (_tokenizer.tokenIs("!LOAD")) {
        load();
      } else if (_tokenizer.tokenIs("!MENU")) {
        menu();
      } else if (_tokenizer.tokenIs("!TEST")) {
        test();
      } else if (_tokenizer.tokenIs("!SECTION")) {
        section();
      } else if (_tokenizer.tokenIs("!DISP")) {
        display();
      } else if (_tokenizer.tokenIs("!DISP_HAND")) {
        displayHand();
      } else if (_tokenizer.tokenIs("!PAUSE")) {
        pause();
      } else if (_tokenizer.tokenIs("!PAUSE_B")) {
        pauseCanback();
      } else if (_tokenizer.tokenIs("!LONG_PAUSE")) {
        longPause();
      } else if (_tokenizer.tokenIs("!LONG_PAUSE_B")) {
        longPauseCanback();
      } else {
        throw new TNIException("定義されていないコマンドです。" + dump());
      }
    } else {  // ファイルの終わりでもなくコマンドでもない
      throw new TNIException("コマンドが来るべき所に、それ以外のものが書かれています。" + dump());
    }
  }
  
  /**
   * processCommand から呼び出されるので、次のコマンドがセットされている状態
   */
  private void set() {
    // Reads the variable name, then stores every following string, number or symbol token as a
    // value, stopping at the first other kind of token. Because the old list is removed first,
    // !SET replaces rather than appends: "!SET disp_x 3" leaves disp_x as ["3"] whatever it held
    // before. With no values the name ends up unset.
    _tokenizer.next();
    if (_tokenizer.tokenTypeIs(TTokenType.SYMBOL)) {
      String name = _tokenizer.getToken();
      TGlobal.remove(name);
      _tokenizer.next();
      while (_tokenizer.tokenTypeIs(TTokenType.STRING) || _tokenizer.tokenTypeIs(TTokenType.NUMBER) || _tokenizer.tokenTypeIs(TTokenType.SYMBOL)) {
        TGlobal.put(name, _tokenizer.getToken());
        _tokenizer.next();
      }
    } else {
      throw new TNIException("!SET コマンドの変数名の型が誤っています。" + dump());
    }
  }

  /**
   * The nested lesson runs to its end from its start. Only then does this script step past the
   * file name, and variables it set remain in TGlobal.
   */
  private void load() {
    _tokenizer.next();
    if (_tokenizer.tokenTypeIs(TTokenType.STRING)) {
      TInterpreter interpreter = new TInterpreter(_application, _tokenizer.getToken());
      interpreter.run(0, 0);
      _tokenizer.next();
    } else {
      throw new TNIException("load コマンドの使用法が間違っています。" + dump());
    }
  }

  /**
   * The menu interpreter reads onward from !MENU on the shared tokenizer; next() then steps past
   * the token it leaves current.
   */
  private void menu() {
    TTMenuInterpreter interpreter = createMenuInterpreter();
    interpreter.processCommand();
    _tokenizer.next();
  }

  /**
   * A false result from the test ends this script; otherwise next() steps past the token the test
   * interpreter leaves current.
   */
  private void test() {
    TTestInterpreter interpreter = createTestInterpreter();
    if (!interpreter.processCommandTest()) {
      _running = false;
    }
    _tokenizer.next();
  }

  /**
   * In normal flow !SECTION only updates _sectionNo. createTestInterpreter passes that number on
   * along with the lesson number.
   */
  private void section() {
    _tokenizer.next();
    String str = _tokenizer.getToken();
    if (_tokenizer.tokenTypeIs(TTokenType.NUMBER)) {
      try {
        _sectionNo= Integer.parseInt(str);
      } catch (NumberFormatException e) {
        throw new TNIException(str + " は数値ではありません。" + dump());
      }
      _tokenizer.next();
    } else {
      throw new TNIException("!SECTION コマンドの使用法が誤っています。" + dump());
    }
  }

  /**
   * Clears the window and takes an optional dx dy pair, then draws each following string one row
   * lower than the last, starting at (disp_x+dx, disp_y+dy). With disp_x 2 and disp_y 5, "!DISP 1
   * 0 "ab" "cd"" draws ab at (3,5) and cd at (3,6). Unset coordinates count as -1.
   */
  private void display() {
    int line = 0;
    int dx = 0;
    int dy = 0;
    _application.getWindow().clear();

    _tokenizer.next();
    if (_tokenizer.tokenTypeIs(TTokenType.NUMBER)) {
      String s = _tokenizer.getToken();
      try {
        dx = Integer.parseInt(s);
      } catch (NumberFormatException e) {
        throw new TNIException(s + " は数値ではありません。" + dump());
      }
      _tokenizer.next();
      s = _tokenizer.getToken();
      if (_tokenizer.tokenTypeIs(TTokenType.NUMBER)) {
        try {
          dy = Integer.parseInt(s);
        } catch (NumberFormatException e) {
          throw new TNIException(s + " は数値ではありません。" + dump());
        }
      } else {
        throw new TNIException("!DISP コマンドの y座標の指定がありません。" + dump());
      }
      _tokenizer.next();
    }
    while (_tokenizer.tokenTypeIs(TTokenType.STRING)) {
      int px = TGlobal.getInt("disp_x") + dx;
      int py = TGlobal.getInt("disp_y") + dy + line;
      _application.getWindow().moveTo(px, py);
      _application.getWindow().drawString(_tokenizer.getToken());
      _tokenizer.next();
      line++;
    }
    // Redrawn on every !DISP because clear() at the start erased it. The check that follows then
    // rejects anything but a command after the strings, including the script's end.
    displayGuide();
    if (!_tokenizer.tokenTypeIs(TTokenType.COMMAND)) {
      throw new TNIException("!DISP コマンドの表記が誤っています。" + dump());
    }
  }

  /**
   * With no number, hand_x and hand_y are used. One number is taken as y with x from hand_x, so
   * "!DISP_HAND 4" draws at (hand_x, 4). Two numbers are x then y. Unlike !DISP, the window is not
   * cleared and the following token is not checked.
   */
  private void displayHand() {
    int hx = 0;
    int hy = 0;
    String str;

    _tokenizer.next();
    if (_tokenizer.tokenTypeIs(TTokenType.NUMBER)) {
      str = _tokenizer.getToken();
      try {
        hx = Integer.parseInt(str);
      } catch (NumberFormatException e) {
        hx = TGlobal.getInt("hand_x");
      }
      _tokenizer.next();
      if (_tokenizer.tokenTypeIs(TTokenType.NUMBER)) {
        str = _tokenizer.getToken();
        try {
          hy = Integer.parseInt(str);
        } catch (NumberFormatException e) {
          hy = hx;
        }
        _tokenizer.next();
      } else {
        hy = hx;
        hx = TGlobal.getInt("hand_x");
      }
    } else {
      hx = TGlobal.getInt("hand_x");
      hy = TGlobal.getInt("hand_y");
    }
    displayHand(hx, hy);
  }
  
  /**
   * With a number of seconds from 0 to 59, this clears the row above pause_y and sleeps without
   * waiting for a key; "!PAUSE 3" sleeps 3000 ms, and an unparsable number counts as 0. Without a
   * number, the token already read is the next command, so pause() shows pause_message and no
   * further next() is needed.
   */
  private void pause() {
    _tokenizer.next();
    if (_tokenizer.tokenTypeIs(TTokenType.NUMBER)) {
      String str = _tokenizer.getToken();
      int s;
      try {
        s = Integer.parseInt(str);
      } catch (NumberFormatException e) {
        s = 0;
      }
      if (0 <= s && s < 60) {
        int y = TGlobal.getInt("pause_y");
        _application.getWindow().moveTo(0, y - 1);
        _application.getWindow().drawString("\n");  // clear typed line
        try {
          Thread.sleep(s * 1000L);
        } catch (InterruptedException e) {
        }
      } else {
        throw new TNIException("!PAUSE の時間が妥当ではありません。" + dump());
      }
      _tokenizer.next();
    } else {
      String str = TGlobal.getString("pause_message");
      pause(str, false);
    }
  }

  /**
   * No argument is read, so !PAUSE_B stays current during the wait, and next() afterwards moves to
   * the following token.
   */
  private void pauseCanback() {
    String str = TGlobal.getString("pause_message_b");
    pause(str, true);
    _tokenizer.next();
  }

  /**
   * Same pattern as pauseCanback, but it waits in the typing window of longPause and continues on
   * Enter instead of Space.
   */
  private void longPause() {
    String str = TGlobal.getString("long_pause_message");
    longPause(str, false);
    _tokenizer.next();
  }

  private void longPauseCanback() {
    String str = TGlobal.getString("long_pause_message_b");
    longPause(str, true);
    _tokenizer.next();
  }

  private TTMenuInterpreter createMenuInterpreter() {
    return new TTMenuInterpreter(_application, _tokenizer);
  }
  
  private TTestInterpreter createTestInterpreter() {
    // The test interpreter receives the lesson number from run and the section from run or from
    // the latest !SECTION.
    return new TTestInterpreter(_application, _tokenizer, _lessonNo, _sectionNo);
  }
  
  /**
   * メッセージ枠出力
   */
  protected void displayGuide() {
    // disp_message is drawn starting at window position (60, 0).
    _application.getWindow().moveTo(60, 0);
    String str = TGlobal.getString("disp_message");
    _application.getWindow().drawString(str);
  }

  /**
   * 指読み
   * @param hx 指読みの左上のx座標
   * @param hy 指読みの左上のy座標
   */
  protected void displayHand(int hx, int hy) { 
    // hand_pattern must be set, since getStrings returns null for a missing name. Each row is
    // drawn one line lower from (hx, hy). A key character is drawn reversed if it appears in the
    // first value of new, plain if it appears in learned, and as a space otherwise. new is checked
    // first, so a key in both is reversed.
    List<String> table = TGlobal.getStrings("hand_pattern");
    for (int i = 0; i < table.size(); i++) {
      _application.getWindow().moveTo(hx, hy + i);
      String row = table.get(i);
      for (int j = 0; j < row.length(); j++) {
        String str = row.substring(j, j + 1);
        if (KEY_CHARS.contains(str)) {
          if (TGlobal.getString("new").contains(str)) {
            _application.getWindow().drawRevString(str);
          } else if (TGlobal.getString("learned").contains(str)) {
            _application.getWindow().drawString(str);
          } else {
            _application.getWindow().drawString(" ");
          }
        } else {
          _application.getWindow().drawString(str);
        }
      }
    }
  }


  /**
   * pause サブ関数
   * @param str 出力するメッセージ
   * @param canback 戻るを許可するならtrue 
   */
  protected void pause(String str, boolean canback) {
    // Redraws the reversed, centred message at row pause_y and waits for a key. The terminate
    // signal, compared by identity, or Escape stops the script. Space saves a rollback point and
    // continues. When canback is false, Backspace and Delete fall through to default, and they,
    // like any other key, just redraw and wait again.
    while (true) {
      _application.getWindow().moveYTo(TGlobal.getInt("pause_y"));
      _application.getWindow().drawRevCenterString(str);
      KeyEvent event = _application.getWindow().getInput();
      if (event == TNKeyInputHandler.TERMINATE_SIGNAL) {
        _running = false;
        return;
      }
      switch (event.getKeyCode()) {
        case KeyEvent.VK_ESCAPE:
          _running = false;
          return;
        case KeyEvent.VK_SPACE:
          _tokenizer.saveRollBackPoint();
          return;
        case KeyEvent.VK_BACK_SPACE:
        case KeyEvent.VK_DELETE:
          if (canback) {
            backward();
            return;
          }
        default:
          break;
      }
    }
  }

  protected void longPause(String str, boolean canback) {
    // The window rows are drawn from (long_pause_x, long_pause_y), with the message three rows
    // below. Typed characters echo from 5 columns right and 1 row down. After long_pause_width
    // characters, the outer loop redraws the box and typing restarts. Only Enter, Escape, the
    // terminate signal or an allowed Backspace/Delete leave.
    List<String> table = TGlobal.getStrings("long_pause_window");
    while (true) {
      int x = TGlobal.getInt("long_pause_x");
      int y = TGlobal.getInt("long_pause_y");
      for (int i = 0; i < table.size(); i++) {
        _application.getWindow().moveTo(x, y + i);
        _application.getWindow().drawString(table.get(i));
      }
      _application.getWindow().moveYTo(y + 3);
      _application.getWindow().drawRevCenterString(str);
  
      x += 5;
      y += 1;
      _application.getWindow().moveTo(x, y);
      _application.getWindow().moveCursor(x, y);
      // only printable characters count towards the width
      int count = 0;
      while (count < TGlobal.getInt("long_pause_width")) {
        KeyEvent event = _application.getWindow().getInput();
        if (event == TNKeyInputHandler.TERMINATE_SIGNAL) {
          _running = false;
          return;
        }
        switch (event.getKeyCode()) {
          case KeyEvent.VK_ESCAPE:
            _running = false;
            return;
          case KeyEvent.VK_ENTER:
            _tokenizer.saveRollBackPoint();
            return;
          case KeyEvent.VK_BACK_SPACE:
          case KeyEvent.VK_DELETE:
            if (canback) {
              backward();
              return;
            }
            break;
          default:
            char c = event.getKeyChar();
            // Characters from 32 to 127 inclusive are echoed and counted, so 'a' (97) adds one;
            // keys whose char falls outside that range are ignored.
            if (c >= ' ' && c <= 127) {
              String s = Character.toString(c);  
              _application.getWindow().forwardCursor(1);
              _application.getWindow().drawString(s);
              count++;
            }
            break;
        }
      }
    }
  }

  /**
   * If no rollback is possible the script stops; otherwise the restored position is saved again as
   * the current rollback point.
   */
  protected void backward() {
    if (!_tokenizer.doRollBack()) {
      _running = false;
    } else {
      _tokenizer.saveRollBackPoint();
    }
  }

  /**
   * Appended to every TNIException message built in this class.
   */
  protected String dump() {
    return _tokenizer.dump();
  }

  protected void goto_next() {
    // Starts from the token after the current one and skips until a command or the end token is
    // current.
    _tokenizer.next();
    while (!_tokenizer.tokenTypeIs(TTokenType.COMMAND) && !_tokenizer.tokenTypeIs(TTokenType.END)) {
      if (_tokenizer.tokenTypeIs(TTokenType.UNDEF)) {
      }
      _tokenizer.next();
    }
  }
}
