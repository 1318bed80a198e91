/*
 * Reads a script file encoded in MS932 as a stream of typed tokens: words starting with '!' are
 * commands, other words are symbols, double-quoted text is a string, and numbers become integers.
 * Callers call next, then inspect getToken, tokenIs or tokenTypeIs. saveRollBackPoint pushes the
 * current file and line onto a stack, and doRollBack reopens the file and skips forward to the
 * point saved before the latest one, so reading resumes there.
 */
package fenvivia;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Stack;

public class TTokenizer {
    private static final String FILE_ENCORDING = "MS932"; // 文字コード

    private String _fileName;

    private boolean _bootApplet; // アプレットで起動された場合true

    private Reader _reader;

    private StreamTokenizer _tokenizer;

    private String _token;

    /**
     * UNDEF with a null token until next is first called.
     */
    private TTokenType _tokenType = TTokenType.UNDEF;

    public enum TTokenType {
        COMMAND, // コマンド
        NUMBER, // 数値
        SYMBOL, // シンボル例：aaa
        STRING, // 文字列
        END, // 終了
        UNDEF // 未定義
    }

    /**
     * Each entry holds a file name and a line number; doRollBack consumes two entries per
     * rollback.
     */
    private Stack<TRollBackPoint> _history = new Stack<TRollBackPoint>();

    public TTokenizer(String fileName, boolean bootApplet) {
        _fileName = fileName;
        _bootApplet = bootApplet;
        _reader = createReader(_fileName, bootApplet);
        _tokenizer = createTokenizer(_reader);
    }

    private Reader createReader(String fileName, boolean bootApplet) {
        ClassLoader loader = getClass().getClassLoader();
        // Looked up first because it is the fallback in both branches.
        URL url = loader.getResource(fileName);
        if (bootApplet) { // アプレットで起動された場合
            return createReaderFromURL(url);
        }

        // Outside applet mode, the name is first tried as a file-system path.
        try {
            FileInputStream fis = new FileInputStream(fileName);
            InputStreamReader is = new InputStreamReader(fis, FILE_ENCORDING);
            return new BufferedReader(is);
        } catch (Exception e) {
            // ファイルがなかったらクラスパス内を探しに行く
        }
        return createReaderFromURL(url);
    }

    private Reader createReaderFromURL(URL url) {
        // A missing resource and a failed open both surface as TNIException.
        if (url == null) {
            throw new TNIException(_fileName + " 読み取り中にエラーが発生しました。");
        }
        try {
            InputStream in = url.openStream();
            InputStreamReader is = new InputStreamReader(in, FILE_ENCORDING);
            return new BufferedReader(is);
        } catch (Exception e) {
            throw new TNIException(_fileName + " 読み取り中にエラーが発生しました。");
        }
    }

    private StreamTokenizer createTokenizer(Reader reader) {
        StreamTokenizer tokenizer = new StreamTokenizer(reader);
        // Makes '_' and '!' part of words, so "!PAUSE_B" arrives as one word; from '#' to the end
        // of the line is skipped.
        tokenizer.wordChars('_', '_');
        tokenizer.wordChars('!', '!');
        tokenizer.commentChar('#');
        return tokenizer;
    }

    public void next() {
        try {
            switch (_tokenizer.nextToken()) {
            case StreamTokenizer.TT_EOF:
                _tokenType = TTokenType.END;
                _token = _tokenizer.sval;
                break;
            case StreamTokenizer.TT_NUMBER:
                _tokenType = TTokenType.NUMBER;
                // Truncation goes toward zero, so -2.5 gives "-2".
                _token = String.valueOf((int) _tokenizer.nval); // 小数点以下は切り捨てる
                break;
            case '"':
                _tokenType = TTokenType.STRING;
                _token = _tokenizer.sval;
                break;
            case StreamTokenizer.TT_WORD:
                switch (_tokenizer.sval.charAt(0)) {
                case '!':
                    _tokenType = TTokenType.COMMAND; // コマンド
                    _token = _tokenizer.sval;
                    break;
                default:
                    _tokenType = TTokenType.SYMBOL; // 単語
                    _token = _tokenizer.sval;
                    break;
                }
                break;
            // Any other single character, such as an ordinary punctuation mark, yields UNDEF with
            // a null token.
            default:
                _tokenType = TTokenType.UNDEF;
                _token = null;
                break;
            }
        } catch (IOException e) {
            throw new TNIException(_fileName + " 読み取り中にエラーが発生しました。");
        }

    }

    public String getToken() {
        return _token;
    }

    public boolean tokenIs(String token) {
        // Requires a token: before next is first called, or after an UNDEF token, _token is null
        // and this call throws NullPointerException.
        return _token.equals(token);
    }

    public boolean tokenTypeIs(TTokenType tokenType) {
        return _tokenType == tokenType;
    }

    public void saveRollBackPoint() {
        TRollBackPoint rbp = new TRollBackPoint();
        // lineno is the line of the most recently read token.
        rbp.lineNumber = _tokenizer.lineno();
        rbp.fileName = _fileName;
        _history.push(rbp);
    }

    public boolean doRollBack() {
        // Two entries are needed, because the latest marks the current position and the one
        // beneath it is the target. With p1, p2 and p3 saved, p3 and p2 are popped, reading
        // returns to p2's line, and only p1 remains.
        if (_history.size() < 2) {
            return false;
        }
        _history.pop();
        TRollBackPoint rbp = _history.pop(); // 直前の指示ファイル
        _fileName = rbp.fileName;
        int lineNumber = rbp.lineNumber;
        // ここでファイルを再度読み込み直す
        try {
            _reader.close();
            // Reopening is the only way back, since StreamTokenizer reads forward only.
            _reader = createReader(_fileName, _bootApplet);
            _tokenizer = createTokenizer(_reader);
            // Reads up to the first token on or after the saved line; pushBack then makes the next
            // call to next return that token again.
            while (true) {
                _tokenizer.nextToken();
                if (_tokenizer.lineno() >= lineNumber) {
                    break;
                }
            }
            _tokenizer.pushBack();
            String lastToken = _tokenizer.sval;
            if ("!PAUSE_B".equals(lastToken) == true
                    || "!LONG_PAUSE_B".equals(lastToken) == true) {
                // コマンドは２回処理させないためもう一つ読み飛ばす
                _tokenizer.nextToken();
            }
        } catch (IOException e) {
            throw new TNIException(_fileName + " 読み取り中にエラーが発生しました。");
        }
        return true;
    }

    private class TRollBackPoint {
        int lineNumber;

        String fileName;
    }

    /**
     * Location text for messages: the current file name and the line number of the last token
     * read.
     */
    public String dump() {
        StringBuilder builder = new StringBuilder();
        builder.append("：");
        builder.append(_fileName);
        builder.append("（");
        builder.append(_tokenizer.lineno());
        builder.append("行目）");
        return builder.toString();
    }
}
