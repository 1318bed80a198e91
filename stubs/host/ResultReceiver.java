package host;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 代替（スタブ）：Moodle のコースサーバにある、テスト結果の受け口（receiverURL）の代わりです。
 * 指定のポートでループバックだけに待ち受け、TJHTTPSender が POST するフォーム
 * （& で区切り、名前と値は最初の = で分ける。値は UTF-8 で URL エンコードされる）を受けて、
 * 項目を一行に一つ表示し、ファイルの指定があれば追記して、200 を返します。
 * 値の中の改行とタブは \n、\t と書きます。
 *
 * 使い方：java -cp target/tut-typing-1.42.jar host.ResultReceiver ポート [記録ファイル]
 */
public class ResultReceiver {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String file = args.length > 1 ? args[1] : null;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> receive(exchange, file));
		server.start();
		System.out.println("receiving on http://localhost:" + port + "/");
	}

	private static synchronized void receive(HttpExchange exchange, String file) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		StringBuilder record = new StringBuilder();
		String[] fields = body.split("&");
		for (String field : fields) {
			int i = field.indexOf('=');
			String name = i < 0 ? field : field.substring(0, i);
			String value = i < 0 ? "" : URLDecoder.decode(field.substring(i + 1), StandardCharsets.UTF_8);
			record.append(name).append(": ").append(value.replace("\n", "\\n").replace("\t", "\\t")).append('\n');
		}
		System.out.print(record);
		System.out.println();
		if (file != null) {
			try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8, true)) {
				writer.write(record.append('\n').toString());
			}
		}
		byte[] answer = ("recorded " + fields.length + " fields\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
