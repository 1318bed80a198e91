/*
 * Keeps one process-wide table from names to lists of string values. put appends to a name's list,
 * creating it on first use, and remove drops the whole list. A missing name reads as an empty
 * string from getString and as null from getStrings.
 */
package fenvivia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * グローバルデータクラス
 */
public class TGlobal {
  private static Map<String, List<String>> _table;   // global data map
  
  private TGlobal() {
  }
  
  static {
    _table = new HashMap<>();
  }
  
  public static void put(String name, String value) {
    if (_table.containsKey(name)) {
      _table.get(name).add(value);
    } else {
      List<String> l = new ArrayList<String>();
      l.add(value);
      _table.put(name, l);
    }
  }
  
  public static void remove(String name) {
    _table.remove(name);
  }
  
  public static String getString(String name) {
    if (_table.containsKey(name)) {
      return _table.get(name).get(0);
    } else {
      return "";
    }
  }

  public static List<String> getStrings(String name) {
    return _table.get(name);
  }

  public static int getInt(String name) {
    try {
      // A missing name gives an empty string, which fails to parse, so unset or non-numeric values
      // both read as -1.
      return Integer.parseInt(getString(name));
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
