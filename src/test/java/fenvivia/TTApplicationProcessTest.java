/*
 * Starts the desktop program as a separate JVM with the test classpath and a chosen working
 * directory, then watches the real screen through Robot. waitForWindow takes the window to be the
 * bounding box of white pixels. count tallies pixels of one exact colour to tell black menu text
 * from red error lines. One test leaves through the menu's exit item and expects exit code 0. The
 * other writes a faulty ja/typing.txt into the working directory and expects red text and a
 * process that keeps running.
 */
package fenvivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * デスクトップ版を利用者と同じく別プロセスで起動し、画面とキー操作で確かめます。
 */
public class TTApplicationProcessTest {

	static Process start(File dir) throws Exception {
		// The java binary of the JVM running the tests is used, so the child gets the same
		// runtime; inheritIO sends its output to the test console.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "fenvivia.TTApplication")
				.directory(dir).inheritIO().start();
	}

	/** ウィンドウ（白い領域）が出るまで画面を撮り直し、その範囲の画像を返します。 */
	static BufferedImage waitForWindow(Robot robot) throws Exception {
		Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		for (int i = 0; i < 100; i++) {
			BufferedImage shot = robot.createScreenCapture(screen);
			int minX = screen.width, minY = screen.height, maxX = -1, maxY = -1;
			// Only every second pixel in each direction is sampled, a quarter of the screen, so
			// the box edges may be off by one pixel.
			for (int y = 0; y < screen.height; y += 2) {
				for (int x = 0; x < screen.width; x += 2) {
					if ((shot.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) {
						minX = Math.min(minX, x);
						minY = Math.min(minY, y);
						maxX = Math.max(maxX, x);
						maxY = Math.max(maxY, y);
					}
				}
			}
			// A white box wider than 400 and taller than 300 counts as the window; the one-second
			// pause gives it time to finish drawing before the final capture.
			if (maxX - minX > 400 && maxY - minY > 300) {
				Thread.sleep(1000);
				return robot.createScreenCapture(new Rectangle(minX, minY, maxX - minX, maxY - minY));
			}
			Thread.sleep(200);
		}
		throw new AssertionError("window did not open");
	}

	static int count(BufferedImage image, int rgb) {
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
					n++;
		return n;
	}

	static void key(Robot robot, int code) {
		robot.keyPress(code);
		robot.keyRelease(code);
		robot.delay(300);
	}

	@Test
	void startsWithMenuAndExitItemEndsProgram() throws Exception {
		// The working directory is an empty temporary directory, so it holds no ja folder.
		Process process = start(Files.createTempDirectory("tut").toFile());
		try {
			Robot robot = new Robot();
			BufferedImage window = waitForWindow(robot);
			// メニュー：反転したメッセージと章（黒）があり、エラー（赤）はない
			assertTrue(count(window, 0x000000) > 2000);
			assertEquals(0, count(window, 0xFF0000));

			Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			// Robot key presses go to the focused window, so the screen centre is clicked first;
			// this assumes the window covers the centre.
			robot.mouseMove(screen.width / 2, screen.height / 2);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.delay(500);
			// 先頭の章から上へ回り込むと「終了」
			key(robot, KeyEvent.VK_UP);
			key(robot, KeyEvent.VK_ENTER);
			// waitFor gives false if the process still runs after 20 s; exit value 0 means the
			// exit item ended it normally.
			assertTrue(process.waitFor(20, TimeUnit.SECONDS), "program did not end");
			assertEquals(0, process.exitValue());
		} finally {
			// destroyForcibly in finally ends the child even after a failed assertion, and waitFor
			// blocks until it is gone.
			process.destroyForcibly().waitFor();
		}
	}

	@Test
	void scriptErrorIsShownInRedAndProgramStaysOpen() throws Exception {
		File dir = Files.createTempDirectory("tut").toFile();
		new File(dir, "ja").mkdir();
		Files.writeString(new File(dir, "ja/typing.txt").toPath(), "!SET disp_x 5\n!NOSUCH\n");
		Process process = start(dir);
		try {
			Robot robot = new Robot();
			BufferedImage window = waitForWindow(robot);
			assertTrue(count(window, 0xFF0000) > 100, "error line should be red");
			// waitFor giving false after 2 s shows that the process kept running after the error.
			assertFalse(process.waitFor(2, TimeUnit.SECONDS), "program should stay open");
		} finally {
			process.destroyForcibly().waitFor();
		}
	}
}
