/*
 * Drives TTApplet inside the test JVM. The constructor starts a loopback HTTP server that queues
 * each posted result form, gives the applet its parameters through AppletHost, and calls init and
 * start. run or click then starts the program, finds its thread and waits until that thread blocks
 * in getInput. After that, each key is dispatched to the program's frame and waits for the next
 * input wait, so screens taken afterwards show the handled key. close ends the program, stops the
 * server and disposes the page.
 */
package fenvivia;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import host.AppletHost;

/**
 * テスト用のコースページ：代替のホストで TTApplet にパラメータを渡し、結果を受け、キーを送って画面を撮ります。
 */
class AppletDriver implements AutoCloseable {

	/**
	 * Each POST adds one map of decoded fields in arrival order; result() takes them out one at a
	 * time.
	 */
	final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
	final HttpServer server;
	final TTApplet applet = new TTApplet();
	/** アプレットを載せたページ（表示はしないが、AWT が自動で終了しないよう displayable にする） */
	final JFrame page = new JFrame();
	TTApplication application;
	Thread thread;
	JFrame frame;

	AppletDriver(String... params) throws IOException {
		// Port 0 lets the system choose a free port, which is read back below to build
		// receiverURL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			Map<String, String> fields = new LinkedHashMap<>();
			// Fields are split on & and each at its first =, so every field must contain =; values
			// are URL-decoded as UTF-8, so d%26x comes back as d&x.
			for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int i = field.indexOf('=');
				fields.put(field.substring(0, i), URLDecoder.decode(field.substring(i + 1), StandardCharsets.UTF_8));
			}
			received.add(fields);
			// The length 3 matches the three bytes of "ok\n" written below.
			exchange.sendResponseHeaders(200, 3);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("ok\n".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		// The fixed userId and moduleId come first and params are appended after them; AppletHost
		// puts later pairs over earlier ones, so a repeated name in params wins.
		List<String> args = new ArrayList<>(List.of("userId=u7", "moduleId=m9",
				"receiverURL=http://localhost:" + server.getAddress().getPort() + "/receive"));
		args.addAll(List.of(params));
		applet.setStub(new AppletHost(args.toArray(new String[0])));
		page.add(applet);
		page.pack();
		applet.init();
		applet.start();
	}

	/** アプレットと同じく、プログラムを別スレッドで起動し、メニューの入力待ちまで待ちます。 */
	AppletDriver run() throws Exception {
		application = new TTApplication();
		// runAsApplet is called directly on a new thread here, so the thread is known without the
		// stack-trace search that click needs.
		thread = new Thread(() -> application.runAsApplet(applet));
		thread.start();
		waitInput();
		// Keys are later dispatched to this enclosing JFrame of the program's window.
		frame = (JFrame) SwingUtilities.getWindowAncestor(application.getWindow());
		return this;
	}

	/** 起動ボタンを押し、開いたウィンドウとインタプリタのスレッドを探します。 */
	AppletDriver click() throws Exception {
		// The button starts the program on a thread this driver does not create, so all stack
		// traces are searched for runAsApplet every 50 ms, at most 200 times (about 10 s).
		SwingUtilities.invokeAndWait(() -> button().doClick());
		for (int i = 0; i < 200 && thread == null; i++) {
			Thread.sleep(50);
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getMethodName().equals("runAsApplet")))
					thread = t;
		}
		assertNotNull(thread, "program did not start");
		waitInput();
		// The program's frame is the showing JFrame whose first content component is a TWindow;
		// the applet's page is never shown, so it is not picked.
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JFrame && ((JFrame) w).getContentPane().getComponent(0) instanceof TWindow)
				frame = (JFrame) w;
		return this;
	}

	JButton button() {
		// Component 1 of the applet's content pane is taken to be the start button.
		return (JButton) applet.getContentPane().getComponent(1);
	}

	/** インタプリタのスレッドがキー入力を待つまで待ちます。 */
	void waitInput() throws InterruptedException {
		// Polls every 20 ms, up to 1000 times (about 20 s), until the thread is WAITING with
		// getInput on its stack, so the previous key has been handled before the test reads the
		// screen.
		for (int i = 0; i < 1000; i++) {
			Thread.sleep(20);
			if (thread.getState() == Thread.State.WAITING && Arrays.stream(thread.getStackTrace())
					.anyMatch(e -> e.getMethodName().equals("getInput")))
				return;
		}
		throw new AssertionError("program does not wait for a key");
	}

	void key(int code, char c) throws InterruptedException {
		send(code, c);
		waitInput();
	}

	/** キーを送ります（プログラムが終わるキーなど、次の入力待ちを待たないとき）。 */
	void send(int code, char c) {
		// dispatchEvent delivers the event straight to the frame without going through focus, and
		// only a KEY_PRESSED is sent, with no release or typed event.
		frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
	}

	void key(int code) throws InterruptedException {
		// Keys that carry a character are given it, for example VK_ENTER gives '\n'; arrow keys
		// get CHAR_UNDEFINED.
		char c = code == KeyEvent.VK_ENTER ? '\n' : code == KeyEvent.VK_SPACE ? ' '
				: code == KeyEvent.VK_ESCAPE ? '\u001b' : code == KeyEvent.VK_BACK_SPACE ? '\b' : KeyEvent.CHAR_UNDEFINED;
		key(code, c);
	}

	void keys(int code, int times) throws InterruptedException {
		for (int i = 0; i < times; i++)
			key(code);
	}

	void type(String text) throws InterruptedException {
		for (char c : text.toCharArray())
			key(KeyEvent.getExtendedKeyCodeForChar(c), c);
	}

	/** テストの1回分：文面を打ち（行ごとに Enter）、50行目で終え、エラーチェックの頁を進めます。 */
	void typeRound(String... lines) throws InterruptedException {
		// Space starts the round. Afterwards Enter is pressed until 50 lines are done, so three
		// given lines leave 47 Enters. Then Space and 17 Enters page through the check.
		key(KeyEvent.VK_SPACE);
		for (String line : lines) {
			type(line);
			key(KeyEvent.VK_ENTER);
		}
		keys(KeyEvent.VK_ENTER, 50 - lines.length);
		key(KeyEvent.VK_SPACE);
		keys(KeyEvent.VK_ENTER, 17);
	}

	Map<String, String> result() throws InterruptedException {
		// poll gives null if no form arrives within 20 s, which fails the assertion.
		Map<String, String> fields = received.poll(20, TimeUnit.SECONDS);
		assertNotNull(fields, "no result received");
		return fields;
	}

	BufferedImage screen() {
		return screen((TWindow) frame.getContentPane().getComponent(0));
	}

	/** 画面を描いた画像を返します。 */
	static BufferedImage screen(JComponent window) {
		// TYPE_INT_RGB has no alpha, so same compares colour only.
		BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
		window.paint(image.getGraphics());
		return image;
	}

	/** 二つの画面が同じか（文字の縁のぼかしの違いは除き、半分以上違う画素が20未満）。 */
	static boolean same(BufferedImage a, BufferedImage b) {
		int differ = 0;
		// A pixel counts once if any of its blue, green or red bytes differs by more than 128;
		// break stops at the first such channel. b is read with a's size, so it must be at least
		// as large.
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				for (int shift = 0; shift < 24; shift += 8)
					if (Math.abs((a.getRGB(x, y) >> shift & 0xFF) - (b.getRGB(x, y) >> shift & 0xFF)) > 128) {
						differ++;
						break;
					}
		return differ < 20;
	}

	@Override
	public void close() throws Exception {
		if (thread != null && thread.isAlive()) {
			// Posting WINDOW_CLOSING acts as if the user closed the window; join waits at most 10
			// s for the program to end.
			frame.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			thread.join(10000);
		}
		// The server and page are released even when no program thread was started.
		server.stop(0);
		page.dispose();
	}
}
