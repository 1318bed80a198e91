/*
 * Records one key event together with the time it was logged and the gap since the previous event.
 * toString renders it as a tab-separated line of time, interval, key and the event's parameter
 * string, ending with the system line separator. A previous time of 0 marks the first event, whose
 * interval is 0.
 */
package fenvivia;

import java.awt.event.KeyEvent;

public class TKeyEventLog {
  private static final String TAB = "\t";
  private static final String LINESEP = System.getProperty("line.separator");
  private KeyEvent _event;
  private long _time;
  private long _interval;

  public TKeyEventLog(KeyEvent event, long time, long last) {
    _event = event;
    _time = time;
    if (last != 0) {
      // A press at 1500 after one at 1200 stores an interval of 300.
      _interval = time - last;
    } else {
      _interval = 0;
    }
  }

  public boolean isEnterKeyPressed() {
    return (_event.getKeyCode() == KeyEvent.VK_ENTER);
  }
  
  public long getTime() {
    return _time;
  }

  public long getInterval() {
    return _interval;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(_time);
    sb.append(TAB);
    sb.append(_interval);
    sb.append(TAB);
    switch (_event.getKeyCode()) {
    case KeyEvent.VK_ENTER:
    case KeyEvent.VK_SPACE:
      // Enter and Space are written as key names; every other key is written as its character.
      sb.append(KeyEvent.getKeyText(_event.getKeyCode()));
      break;
    default:
      sb.append(_event.getKeyChar());
      break;
    }
    sb.append(TAB);
    sb.append(_event.paramString());
    sb.append(LINESEP);
    return sb.toString();
  }

}
