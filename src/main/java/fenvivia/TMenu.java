/*
 * Collects a menu's chapters and message lines in insertion order and reads them back by
 * zero-based index. getLastChapter returns the most recently added chapter and throws
 * IllegalStateException when there is none. getChapter and getMessage with an index out of range
 * throw from the underlying list.
 */
package fenvivia;

import java.util.ArrayList;
import java.util.List;

public class TMenu {
  private List<TChapter> _chapters;            // list of chapters
  private List<String> _messages;              // messages of menu

  public TMenu() {
    _chapters = new ArrayList<>();
    _messages = new ArrayList<>();
  }
  
  public void addChapter(TChapter chapter) {
    _chapters.add(chapter);
  }

  public TChapter getChapter(int index) {
    return _chapters.get(index);
  }
  
  public TChapter getLastChapter() {
    if (getChapterSize() == 0) {
      throw new IllegalStateException("chapter size is zero.");
    }
    return getChapter(getChapterSize() - 1);
  }

  public int getChapterSize() {
    return _chapters.size(); 
  }

  public void addMessage(String message) {
    _messages.add(message);
  }

  public String getMessage(int index) {
    return _messages.get(index);
  }

  public int getMessageSize() {
    return _messages.size();
  }
}
