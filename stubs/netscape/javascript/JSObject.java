package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

/**
 * 代替（スタブ）：ブラウザの Java Plug-in（plugin.jar）が渡す LiveConnect の
 * JSObject の代わりです。アプレットを載せたページの window オブジェクトとして
 * 振る舞い、call ではページが実行する関数名と引数を表示します。
 */
public class JSObject {

	/**
	 * アプレットを載せたページの window オブジェクトを返します。
	 */
	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject();
	}

	/**
	 * ページの JavaScript 関数を呼び出します。
	 */
	public Object call(String methodName, Object[] args) throws JSException {
		// Only prints; the real call runs the page's function.
		System.out.println("JavaScript: " + methodName + "(" + (args == null ? "" : Arrays.toString(args)) + ")");
		return null;
	}
}
