package host;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import fenvivia.TTApplet;

/**
 * 代替（スタブ）：TTApplet を載せる Moodle のコースページと、ブラウザの Java Plug-in の代わりです。
 * 引数の name=value（userId、moduleId、receiverURL、signedjar）をページのパラメータとして渡し、
 * 280×130 の枠にアプレットを置いて、ブラウザと同じく init() と start() を呼びます。
 * LiveConnect の代替が見えるよう、java --limit-modules java.se で起動します。
 */
public class AppletHost implements AppletStub {

	private final Map<String, String> _parameters = new HashMap<>();

	public AppletHost(String... args) {
		for (String arg : args) {
			int i = arg.indexOf('=');
			_parameters.put(arg.substring(0, i), arg.substring(i + 1));
		}
	}

	public static void main(String[] args) {
		TTApplet applet = new TTApplet();
		applet.setStub(new AppletHost(args));
		JFrame frame = new JFrame("Moodle");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		applet.setPreferredSize(new Dimension(280, 130));
		frame.pack();
		applet.init();
		applet.start();
		frame.setVisible(true);
	}

	@Override
	public String getParameter(String name) {
		return _parameters.get(name);
	}

	@Override
	public boolean isActive() {
		return true;
	}

	/**
	 * getDocumentBase, getCodeBase and getAppletContext all give null in this stub, unlike a
	 * browser's Java Plug-in, which supplies the page's URLs and an applet context.
	 */
	@Override
	public URL getDocumentBase() {
		return null;
	}

	@Override
	public URL getCodeBase() {
		return null;
	}

	@Override
	public AppletContext getAppletContext() {
		return null;
	}

	@Override
	public void appletResize(int width, int height) {
	}
}
