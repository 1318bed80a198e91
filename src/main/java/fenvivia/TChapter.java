/*
 * Holds one menu chapter: a title fixed at construction, an optional lesson file name, an ordered
 * list of section names read back by zero-based index, and an exit flag. The exit flag starts
 * false and can only be switched on, never back off. Sections keep insertion order, so
 * getSection(0) is the first name added.
 */
package fenvivia;

import java.util.ArrayList;
import java.util.List;

public class TChapter { 
  private String _title;                // title
  private String _fileName;             // name of chapter lesson file
  private List<String> _sections;       // section names
  private boolean _isExit;              

  public TChapter(String title) {
    _sections = new ArrayList<>();
    _isExit = false;
    _title = title;
  }

  public String getTitle() {
    return _title;
  }

  public void setFileName(String file) {
    _fileName = file;
  }

  public String getFileName() {
    return _fileName;
  }
  
  public void addSection(String sectionName) {
    _sections.add(sectionName);
  }
  
  public String getSection(int index) {
    return _sections.get(index);
  }
  
  public int getSectionSize() {
    return _sections.size();
  }
  
  public void setExit() {
    _isExit = true;
  }
  
  public boolean isExit() {
    return _isExit;
  }
  
  enum TChapterType {
    NORMAL,                             // normal chapter
    EXIT,                               // exit chapter
  }
}
