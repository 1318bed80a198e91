package netscape.javascript;

/**
 * 代替（スタブ）：ブラウザの Java Plug-in の LiveConnect が投げる例外の代わりです。
 */
public class JSException extends RuntimeException {

	public JSException(String message) {
		super(message);
	}
}
