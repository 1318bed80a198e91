/*
 * A glass-pane overlay. While visible, it covers the window in translucent white and shows either
 * a centred wait box with a spinner image or, in unblock mode, a message and a pause prompt. block
 * and updateMessage set the text, then show or repaint the pane. unBlock runs on the caller's
 * thread: it sleeps, switches to unblock mode, reads keys through the window until space or the
 * terminate signal arrives, and always hides the pane at the end. paintComponent chooses which
 * picture to draw from _isUnblockMode.
 */
package fenvivia;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.JComponent;

/*
 *
 * 出力をブロックし、入力を受け付けないようにするための
 * レイヤーペイン
 *
*/
public class TWindowBlocker extends JComponent {

    /**** 定数 ****/
    /* 標準フォント */
    private final static Font  FONT = TFontManager.getDefaultFont(); 

    /**** 定数 ****/
    private static final Color FOREGROUND_COLOR = Color.BLACK;
    /**
     * Alpha 230 of 255, so the window's text shows faintly beneath the overlay.
     */
    private static final Color BACKGROUND_COLOR = new Color(255,255,255,230);

    private static final int DIALOG_WIDTH       = 270;
    private static final int DIALOG_HEIGHT      = 140;

    /* メッセージ */
    private static String DEFAULT_MESSAGE; // 言語によって異なる

    /* スピナー画像ファイル */
    private static final String SPINNER_ICON_FILE = "spinner.gif";

    /* スピナーアイコン */
    private Image         _spinnerIcon;

    /* その他 */
    private String        _message;         // ブロック中のメッセージ
    private String        _unblockMessage;  // アンブロック中のメッセージ
    /**
     * The box is centred horizontally and raised 25 pixels. Example: a 648x420 window gives _dsx =
     * 189 and _dsy = 140-25 = 115.
     */
    private int           _dsx,_dsy;        // ダイアログ開始座標

    /* メインウィンドウ */
    private TWindow       _window;

    /* アンブロックモードならtrue */
    private boolean       _isUnblockMode;

    static {
        // Chosen once, when the class loads, from the application language; any language other
        // than JA gets English.
        switch(TTApplication.LANG){
        case JA:
            DEFAULT_MESSAGE = "しばらくお待ちください...";
            break;

        default:
            DEFAULT_MESSAGE = "Wait a minute...";
            break;
        }
    }
    

    
    /*
     * コンストラクタ
     */
    public TWindowBlocker(TWindow window){

        _dsx = (window.getWidth()-DIALOG_WIDTH)/2;
        _dsy = ((window.getHeight()-DIALOG_HEIGHT)/2)-25;

        /* スピナーアイコンを読み込み */
        URL url = this.getClass().getResource(SPINNER_ICON_FILE);
        Toolkit tk = Toolkit.getDefaultToolkit();
        _spinnerIcon = tk.getImage(url);

        _window = window;
    }

    
    /*
     * 入力のブロックを開始
     */
    public void block(String string){

        _message = string;
        // Making the glass pane visible makes Swing paint it over the frame's content.
        setVisible(true);
    }


    /*
     * ブロック中に別のメッセージに更新したい場合に使用
     */
    public void updateMessage(String string){

        _message = string;
        repaint();
    }
    
    
    /*
     * グラフィック関係を初期化
     */
    private void initializeGraphics(Graphics2D g){

        g.setFont(FONT);
        
        /* 背景の色をセット */
        g.setColor(BACKGROUND_COLOR);
        // The whole pane is washed over on every paint, before the text is drawn.
        g.fillRect(0,0,getWidth(),getHeight());
        
        /* レンダリングヒント */
        if(TFontManager.useTrueTypeFont()){
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                               RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
    }

    
    /*
     * メッセージを描く
     */
    private void drawMessage(Graphics2D g){
        
        FontMetrics fm = g.getFontMetrics();
        int x,y,width;
        g.setColor(FOREGROUND_COLOR);

        // The fixed line's baseline is at _dsy+30 and the caller's message at _dsy+65. Each is
        // centred within the dialog width.
        width = fm.stringWidth(DEFAULT_MESSAGE);
        x = _dsx+(DIALOG_WIDTH-width)/2;
        g.drawString(DEFAULT_MESSAGE, x, _dsy+30);

        width = fm.stringWidth(_message);
        x = _dsx+(DIALOG_WIDTH-width)/2;
        y = _dsy+65;
        g.drawString(_message, x, y);
    }


    /*
     * スピナー描画
     */
    private void drawSpinner(Graphics2D g){

        int width = _spinnerIcon.getWidth(this);
        int height = _spinnerIcon.getHeight(this);

        int x = _dsx+(DIALOG_WIDTH-width)/2;
        // Centred in the dialog, then moved 40 pixels down. Before the image has loaded, getWidth
        // and getHeight return -1; passing this as the observer repaints the pane once the image
        // is ready.
        int y = _dsy+40+(DIALOG_HEIGHT-height)/2;

        g.drawImage(_spinnerIcon, x, y, this);
    }

    /*
     * スペースキーが押されるまで待ち、アンブロックモードを解除する
     * 終了シグナルを受け取った場合はそのまま戻る。
     */

    public void pause(){
        // Any key other than space is read and ignored.
        while(true){
            KeyEvent kp = _window.getInput();
            // Compared by reference with the handler's signal object. On this path the pane stays
            // in unblock mode.
            if(kp == TNKeyInputHandler.TERMINATE_SIGNAL){
                return;
            }

            switch(kp.getKeyCode()){
            case KeyEvent.VK_SPACE:
                _isUnblockMode = false;
                return;

            default:
                break;
            }
        }
    }
    
    /*
     * 待ちのあと、メッセージを表示してスペースキーを待ち、
     * setVisible(false)で隠す。
     */
    public void unBlock(String message, long waitTime){
        try {
            // The unblock message appears only after the sleep. An interrupt skips the message and
            // the wait, but finally still hides the pane.
            Thread.sleep(waitTime);
            _unblockMessage = message;
            _isUnblockMode = true;
            repaint();
            pause();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally{
            setVisible(false);
        }
    }

    
    /*
     * _unblockMessageを描画する
     */
    private void drawUnblockMessage(Graphics2D g){

        FontMetrics fm = g.getFontMetrics();

        /* ダイアログボックスを書かずに、ウィンドウの中央に表示する */
        int x,y;
        g.setColor(FOREGROUND_COLOR);

        // Uses the same slot as the fixed line of the wait box, but without drawing the box.
        x = _dsx+(DIALOG_WIDTH-fm.stringWidth(_unblockMessage))/2;
        g.drawString(_unblockMessage, x, _dsy+30);

        String s = TGlobal.getString("pause_message_test");
        x = (getWidth()-fm.stringWidth(s))/2;
        // A fixed baseline of 400, whatever the window height. The text is white on a black strip
        // as wide as the text.
        y = 400;
        g.setColor(FOREGROUND_COLOR);
        g.fillRect(x, y-(fm.getHeight()), fm.stringWidth(s), fm.getHeight());
        g.setColor(Color.WHITE);
        g.drawString(s, x, y-(fm.getMaxDescent()+2));
        g.setColor(FOREGROUND_COLOR);
        g.setBackground(BACKGROUND_COLOR);
    }

    
    /*
     * 自動的に呼び出される描画用ルーチン
     */
    public void paintComponent(Graphics g){

        Graphics2D g2 = (Graphics2D)g;
        initializeGraphics(g2);

        // The flag is set by unBlock and cleared by pause when space is pressed.
        if(_isUnblockMode){
            drawUnblockMessage(g2);
        }
        else{
            drawMessage(g2);
            drawSpinner(g2);
        }
    }
    
}

/***** TWindowBlocker.java end *****/
