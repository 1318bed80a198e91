package fenvivia;

/**
 * Unchecked; TTApplication.run catches it and shows the message in the window.
 */
public class TNIException extends RuntimeException {

	/**
	 * メッセージとともに例外を構築します。
	 * @param message メッセージ
	 */
	public TNIException(String message) {
		super(message);
	}

}
