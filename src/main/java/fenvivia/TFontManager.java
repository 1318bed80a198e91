/*
 * Supplies one shared font that is loaded lazily on the first getDefaultFont call. It reads a
 * TrueType file stored beside this class and scales it to size 16. If the file cannot be opened or
 * parsed, a plain 16-point monospaced logical font is returned and cached the same way. Once _font
 * is set, later calls reuse it without loading again.
 */
package fenvivia;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class TFontManager {
  private static final String TTF_FONT_FILE = "VL-Gothic-Regular.ttf";   // true type font name 
  private static final String DEFAULT_FONT_NAME = "Monospaced";          // default font name of OpenJDK 
  private static final int DEFAULT_FONT_STYLE = Font.PLAIN;              // default font style
  private static final float DEFAULT_FONT_SIZE = 16;                     // default font size
  private static Font _font;   // font

  private TFontManager() {
  }

  public static Font getDefaultFont() {
    if (_font == null) {
      loadFont();
    }
    return _font;
  }

  public static boolean useTrueTypeFont() {
    if (isWindowsOS()) {
    }
    return true;
  }

  private static void loadFont() {
    if (isWindowsOS()) {
    }
    // Font.createFont yields a 1-point font, so deriveFont with the float size is what produces
    // the usable 16-point font.
    _font = getFontFromFileURL(TFontManager.class.getResource(TTF_FONT_FILE)).deriveFont(DEFAULT_FONT_SIZE);
  }

  private static boolean isWindowsOS() {
    String os = System.getProperty("os.name").toUpperCase();
    return os.startsWith("WINDOWS");
  }

  /** 
   * 指定したファイルURLからフォントインスタンスを生成して返却
   * @param aFileURL フォントのファイルURL
   * @return aFileURL に対応するフォントインスタンス、
   * 指定のフォントがロードできなかったときはデフォルトフォントを返す
   */
  private static Font getFontFromFileURL(URL aFileURL) {
    InputStream fontStream = null;
    try {
      fontStream = aFileURL.openStream();  
      return Font.createFont(Font.TRUETYPE_FONT, fontStream);  
    }  catch (IOException e) {  
      e.printStackTrace();  
    }  catch (FontFormatException e) {  
      e.printStackTrace();  
    } finally {  
      // fontStream stays null when openStream itself threw, hence the check. Otherwise the stream
      // is closed on both the success and the failure path.
      if (fontStream != null) {
        try {
          fontStream.close();  
        } catch (Exception e) {  
          e.printStackTrace();  
        }
      }
    }
    // Reached only after opening or parsing failed; this Font constructor takes an int size, hence
    // the cast of 16f to 16.
    return new Font(DEFAULT_FONT_NAME, DEFAULT_FONT_STYLE, (int) DEFAULT_FONT_SIZE);
  }
  
}
