/*
 * Posts one test session's results as a URL-encoded form to the receiver URL that the applet
 * supplies, while the window shows a blocking message. send builds the body with createFormData,
 * writes it, and prints both the query and each line of the reply to standard output. It then
 * unblocks the window with either the completion or the failure text, passing 2000. The method is
 * synchronized, so sends on one instance do not overlap.
 */
package fenvivia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class TJHTTPSender {
  private TTApplication _application;
  private TWindow _window;

  public TJHTTPSender(TTApplication application, TWindow window) {
    _application = application;
    _window = window;
  }

  public synchronized void send(TTestSession session) {
    _window.startBlock(TGlobal.getString("start_registration"));
    String query = createFormData(session);
    System.out.println(query);
    // Starts as the failure text and is replaced only after the whole reply has been read. URL,
    // protocol and I/O errors are printed and therefore show the failure text.
    String message = TGlobal.getString("failed_registration");
    HttpURLConnection connection = null;
    try {
      URL receiverURL = new URL(_application.getApplet().getMoodleReceiverURL());
      connection = (HttpURLConnection)receiverURL.openConnection();
      connection.setRequestMethod("POST");
      connection.setDoInput(true);
      connection.setDoOutput(true);
      // Closing the writer finishes the request body before the response is requested.
      PrintWriter sendstream = new PrintWriter(connection.getOutputStream());
      sendstream.print(query);
      sendstream.flush();
      sendstream.close();
      // getInputStream throws IOException for an HTTP error status, which also leads to the
      // failure text.
      BufferedReader recvstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      String line;
      while ((line = recvstream.readLine()) != null) {
        System.out.println(line);
      }
      recvstream.close();
      message = TGlobal.getString("complete_registration");
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (ProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Disconnects on both success and failure; connection is null only if the URL or
      // openConnection failed.
      if (connection != null) {
        connection.disconnect();
      }
    }
    _window.unBlock(message, 2000);
  }

  /** フォームの値を URL エンコードする */
  private String encode(Object value) {
    return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
  }

  /**
   * Joins name=value pairs with &. Only the user id, module id and text-list fields go through
   * encode; the build id, lesson, section, times, counts, rate, score and guide speed are appended
   * in their plain string form.
   */
  private String createFormData(TTestSession session) {
    StringBuilder sb = new StringBuilder();
    sb.append("buildid");
    sb.append("=");
    sb.append(TTApplication.BUILD_ID);
    sb.append("&");
    sb.append("userid");
    sb.append("=");
    sb.append(encode(_application.getApplet().getMoodleUserID()));
    sb.append("&");
    sb.append("moduleid");
    sb.append("=");
    sb.append(encode(_application.getApplet().getMoodleModuleID()));
    sb.append("&");
    sb.append("lesson");
    sb.append("=");
    sb.append(session.getLesson());
    sb.append("&");
    sb.append("section");
    sb.append("=");
    sb.append(session.getSection());
    sb.append("&");
    sb.append("times");
    sb.append("=");
    sb.append(session.getTimes());
    sb.append("&");
    sb.append("data");
    sb.append("=");
    // Each typed line adds three entries: expected text, typed text and the error entry at the
    // same index, each followed by %0A. Text "a b", typed "a c" and error "^" give
    // a+b%0Aa+c%0A%5E%0A.
    for (int i = 0; i < session.getTypedSize(); i++) {
      sb.append(encode(session.getText(i)));
      sb.append(encode("\n"));
      sb.append(encode(session.getTyped(i)));
      sb.append(encode("\n"));
      sb.append(encode(session.getError().get(i)));
      sb.append(encode("\n"));
    }
    sb.append("&");
    sb.append("total");
    sb.append("=");
    sb.append(session.getTotalCount());
    sb.append("&");
    sb.append("correct");
    sb.append("=");
    sb.append(session.getCorrectCount());
    sb.append("&");
    sb.append("correctrate");
    sb.append("=");
    sb.append(session.getCorrectRate());
    sb.append("&");
    sb.append("score");
    sb.append("=");
    // The penalty setting reads as -1 when unset.
    sb.append(session.getScore(TGlobal.getInt("penalty")));
    sb.append("&");
    sb.append("keylog");
    sb.append("=");
    // Log entries are concatenated with no separator between them.
    for (int i = 0; i < session.getLog().size(); i++) {
      sb.append(encode(session.getLog().get(i)));
    }
    sb.append("&");
    sb.append("worderrortable");
    sb.append("=");
    // getErrorWordList(100, -1) is called twice on every pass, once for the bound test and once
    // for the element.
    for (int i = 0; i < session.getErrorWordList(100, -1).size(); i++) {
      sb.append(encode(session.getErrorWordList(100, -1).get(i)));
      sb.append(encode("\n"));
    }
    sb.append("&");
    sb.append("keyerrortable");
    sb.append("=");
    for (int i = 0; i < session.getKeyErrorList().size(); i++) {
      sb.append(encode(session.getKeyErrorList().get(i)));
      sb.append(encode("\n"));
    }
    sb.append("&");
    sb.append("guidespeed");
    sb.append("=");
    sb.append(session.getGuideSpeed());
    return sb.toString();
  }
}
