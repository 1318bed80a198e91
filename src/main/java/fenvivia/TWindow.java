/*
 * Draws an 80-by-25 character text screen into an off-screen image that paintComponent copies onto
 * the panel. Every drawing method paints into that image and then asks for a repaint of only the
 * changed rectangle. A pen position in pixels moves forward as strings are drawn. A block cursor
 * and a red speed-guide underline are tracked separately, in character cells. The constructor must
 * measure the font before sizing the panel, and size the panel before creating the image, frame
 * and blocker, because all three read getWidth and getHeight. Keys are read from a handler
 * attached to the frame, and a glass-pane blocker covers the window while it waits.
 */
package fenvivia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.JPanel;

/***********************************************/
/*
/*  TWindow.java
/*
/***********************************************/

/*
 *
 * メインウィンドウクラス。
 * WindowBlockerはグレーパネルによる入力制御します。
 *
*/
public class TWindow extends JPanel {

	
    /* ウインドウサイズ変数 */
    private final static int WIDTH  = 80;
    /**
     * Rows of the text grid. getPreferredWindowSize adds one spare column and one spare row, so
     * the panel is (WIDTH+1) by (HEIGHT+1) cells plus the descent.
     */
    private final static int HEIGHT = 25;

    /* 標準フォント */
    private final static Font  FONT = TFontManager.getDefaultFont(); 

    /* 色セット */
    private static final Color FOREGROUND_COLOR = Color.BLACK;
    private static final Color BACKGROUND_COLOR = Color.WHITE;
    private static final Color ERROR_COLOR      = Color.RED; /* エラーメッセージ表示時の色 */

    /* ウィンドウアイコン */
    private final static String ICON_FILE = "windowicon.gif";

    /* エラーメッセージ冒頭に付加される */
    private static final String ERROR_PREFIX = "［エラー］";

    /**
     * An opaque RGB image, so clearRect paints the full background colour with no transparency.
     */
    private static int IMAGE_TYPE = BufferedImage.TYPE_INT_RGB;

    /* インスタンス変数 */
    private FontMetrics     _fm; /* フォントメトリクス */
    /**
     * Holds the whole screen. All drawing methods write into it, and paintComponent copies it at
     * (0,0).
     */
    private BufferedImage   _bufferedImage;
    private Graphics2D      _g; /* Graphics2D */

    /**
     * Pen X in pixels; moveXTo turns a column into pixels with _charWidthCache.
     */
    private int             _currentX = 0; /* 現時点でのX位置 */
    /**
     * Pen Y in pixels at the bottom of the current text row. The text baseline is this value minus
     * _descentCache, and the row's box starts one _heightCache above it.
     */
    private int             _currentY = 0; /* 現時点でのY位置 */

    /**
     * Unlike the pen, the cursor is kept in cells; hideCursor uses these values to erase the
     * previous block before it moves.
     */
    private int             _cursorX  = 0; /* カーソルの実際のX位置 */
    private int             _cursorY  = 0; /* カーソルの実際のY位置 */

    /**
     * Measured once in the constructor and never changed afterwards. Every cell is _charWidthCache
     * wide and _heightCache tall.
     */
    private int             _descentCache;
    private int             _heightCache;
    private int             _charWidthCache;
    
    private TTApplication   _application;  /* メインアプリケーション */

    private JFrame          _frame;        /* スイングフレーム */
    private TWindowBlocker  _blocker;      /* 入力をブロックするためのグレーペイン */

    private TNKeyInputHandler _keyInputHandler;

      
    /*
     * コンストラクタ
     */
    public TWindow(final TTApplication application){
        
        _application = application;

        /* 装飾サイズ変数を初期化 */
        initializeFontSizeCache();
        
        /* ウインドウを設定 */
        setSize(getPreferredWindowSize(application.isAppletMode()));
        // Order matters here: initializeGraphics and initializeFrame both read getWidth and
        // getHeight, which only hold the right size after setSize has run.
        initializeGraphics();
        initializeFrame(application);

        /* ウィンドウブロッカーを初期化 */
        initializeWindowBlocker();

        /* キー入力ハンドラーを初期化 */
        initializeKeyInputHandler();
        
    }


    /*
     * フォントサイズに関連する変数を初期化
     */
    private void initializeFontSizeCache(){        
        _fm = getFontMetrics(FONT);

        if(TFontManager.useTrueTypeFont()){
            // With a TrueType font the descent gets two extra pixels, which lifts every baseline
            // (pen Y minus descent) by two pixels and adds two pixels to the window height.
            _descentCache = _fm.getMaxDescent()+2;
        }
        else{
            _descentCache = _fm.getMaxDescent();
        }
        
        _heightCache = _fm.getHeight();
        // The width of 'M' is the cell width. Pen advances use stringWidth, so after drawing text
        // whose glyphs differ in width the pen may not fall on a column boundary.
        _charWidthCache = _fm.charWidth('M');
    }

    
    /*
     * ウインドウのサイズを得る
     */
    private Dimension getPreferredWindowSize(final boolean isAppletMode){

        Dimension size = new Dimension();
        // Example with 8-pixel cells, 16-pixel rows and a descent of 4: width = 81*8 = 648 and
        // height = 26*16+4 = 420.
        size.width = (WIDTH+1)*_charWidthCache;
        size.height= (HEIGHT+1)*_heightCache+_descentCache;
        
        /* アプレットモードでは高さを27補正 */
        if(isAppletMode){
            // Applet mode adds a fixed 27 pixels to the height.
            size.height += 27;
        }
        
        return size;
    }
    
    
    /*
     *  Graphics関係を初期化
     */
    private void initializeGraphics(){

        /* バッファードイメージとグラフィックを初期化 */
        _bufferedImage = new BufferedImage(getWidth(),getHeight(),IMAGE_TYPE);
        // All later drawing goes through _g. Most coloured draws set FOREGROUND_COLOR again when
        // they finish, so the next plain draw is black.
        _g = _bufferedImage.createGraphics();
        
        /* フォントと色を最初にセット */
        _g.setFont(FONT);
        _g.setBackground(BACKGROUND_COLOR);
        _g.setColor(FOREGROUND_COLOR);
        // Fills with BACKGROUND_COLOR because setBackground was called just before.
        _g.clearRect(0,0,getWidth(),getHeight());
        
        if(TFontManager.useTrueTypeFont()){
            // Antialiasing is turned on only for the TrueType font.
            _g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
        }
    }
    

    /*
     * ウィンドウフレームを初期化
     */
    private void initializeFrame(final TTApplication application){

        /* ウィンドウ設定（フレーム） */
        _frame = new JFrame();
        _frame.setTitle(getWindowTitle());
        _frame.setSize(getWidth(), getHeight());
        _frame.setResizable(false); /* サイズ固定 */
        // A null argument centres the frame on the screen.
        _frame.setLocationRelativeTo(null); /* ディスプレイセンターに */

        /* アイコンを設定 */
        URL url = this.getClass().getResource(ICON_FILE);
        Toolkit tk = Toolkit.getDefaultToolkit();
        _frame.setIconImage(tk.getImage(url));

        /* 閉じるときはフレームを破棄し、
         * WindowListenerでアプリケーションの終了処理を呼ぶ。 */
        _frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // The frame is disposed on close, and the listener then calls _application.exit().
        _frame.addWindowListener(new TWindowAdapter());

        // Input methods are turned off on the frame so keystrokes reach the key listener as plain
        // key events.
        _frame.enableInputMethods(false); /* IMEモードをOFFにする */

        // The panel becomes the frame's content, so its paintComponent shows the image.
        _frame.getContentPane().add(this);
        
    }


    /*
     * ウィンドウブロッカーを初期化
     */
    private void initializeWindowBlocker(){

        /* ポーズ用反映ペインをセット。Frameに対して１つだけグラスペインを
         * 設定できるが、このグラスペインを入力ブロックとして機能させる。 */
        _blocker = new TWindowBlocker(this);
        // The blocker reads this panel's width and height in its constructor, so it has to be
        // created after setSize.
        _frame.setGlassPane(_blocker);
        
    }


    /*
     * ウインドウタイトルを得る
     */
    private String getWindowTitle(){

        StringBuilder buf = new StringBuilder();
        buf.append(TTApplication.APPLICATION_NAME);
        buf.append(" - ");
        buf.append(TTApplication.VERSION);
        buf.append(" <Build:");
        buf.append(TTApplication.BUILD_ID);
        buf.append(">");            

        // Produces, for example, "NAME - VERSION <Build:ID>" from the TTApplication constants.
        return buf.toString();
    }


    /*
     * キー入力ハンドラを初期化
     */
    private void initializeKeyInputHandler(){

        _keyInputHandler = new TNKeyInputHandler(this);
        // The listener goes on the frame, not the panel, so it receives the frame's key events.
        _frame.addKeyListener(_keyInputHandler.createKeyAdapter());
    }

    
    /*
     * オープン
     */
    public void open() {

        /* AlwaysTOP Windowsに設定 */
        if(_application.isAppletMode()){
            // Always-on-top is set only in applet mode, and only when the applet's signed-jar
            // value is exactly the string "true".
            if(_application.getApplet().getMoodleSignedJar().equals("true")){
                _frame.setAlwaysOnTop(true);
            }
        }
        _frame.setVisible(true);
    }
    

    /*
     * クローズ
     */
    public void close(){

        _frame.dispose();
        // The frame is disposed first, then the key handler is shut down.
        _keyInputHandler.shutdown();
    }


    /*
     * キー入力を受け付ける
     * KeyEventを返すようにして、KeyCodeを修飾キーと区別できるようにした。
     */
    public KeyEvent getInput(){

        // Returns whatever event the handler gives back. TWindowBlocker.pause treats
        // TNKeyInputHandler.TERMINATE_SIGNAL as a signal to stop waiting.
        return _keyInputHandler.getInput();
    }


    /*
     * 文字列を描画 (現在のペンの位置/色で描画を記録する)
     */
    public synchronized void drawString(String string){
        
        // First fills the box the string will cover, from one row height above pen Y down to pen
        // Y, so no earlier text shows through. clear ends by setting the colour back to
        // foreground.
        clear(string,BACKGROUND_COLOR);
        
        /* 画像に描画を行う */
        _g.drawString(string,_currentX, _currentY-_descentCache);

        /* 文字列が表示された部分だけ再描画を要求 */
        int x,y,width,height;
        // The repaint rectangle is the same box that was just cleared.
        x = _currentX;
        y = _currentY-_heightCache;
        width = _fm.stringWidth(string);
        height = _heightCache;
        repaint(x,y,width,height);
        // Moves the pen right by the string's pixel width, so the next draw continues on the same
        // row.
        _currentX += _fm.stringWidth(string);
    }


    /*
     * 文字列を描画 (現在のペンの位置/色で描画を記録する)
     */
    private synchronized void drawString(String string, Color color){

        clear(string,BACKGROUND_COLOR);        
        // The colour stays set after this method returns. The next plain draw gets black again
        // only because clear ends by setting FOREGROUND_COLOR.
        _g.setColor(color);
        
        /* 画像に描画を行う */
        _g.drawString(string,_currentX, _currentY-_descentCache);

        /* 文字列が表示された部分だけ再描画を要求 */
        int x,y,width,height;
        x = _currentX;
        y = _currentY-_heightCache;
        width = _fm.stringWidth(string);
        height = _heightCache;
        repaint(x,y,width,height);
        _currentX += _fm.stringWidth(string);  
        
    }


    /*
     * 反転文字列を描画 (現在のペンの位置/色で描画を記録する)
     */
    public synchronized void drawRevString(String string){

        clear(string,FOREGROUND_COLOR);        
        _g.setColor(BACKGROUND_COLOR);
        
        /* 画像に描画を行う */
        _g.drawString(string,_currentX, _currentY-_descentCache);

        /* 文字列が表示された部分だけ再描画を要求 */
        int x,y,width,height;
        x = _currentX;
        y = (_currentY-_heightCache);
        width = _fm.stringWidth(string);
        height = _heightCache;
        repaint(x,y,width,height);
        _currentX += _fm.stringWidth(string);
        _g.setColor(FOREGROUND_COLOR);
    }


    /*
     * センタリング文字列を描画 (現在のペン位置を変更/色+で描画を記録する)
     * 現在のYの位置をセンターにして文字列を書く。
     */
    public void drawCenterString(String string){

        // Centres the text over the full panel width on the current row; the pen then ends just
        // after the string.
        _currentX = getCenterStartX(string);
        drawString(string);
    }
    

    /*
     * RevCenterString 
     */
    public void drawRevCenterString(String string){

        _currentX = getCenterStartX(string);
        drawRevString(string);
    }
    

    /*
     * センタリング開始位置Xを計算する
     */
    private int getCenterStartX(String string){

        int   wid = _fm.stringWidth(string);
        // Example: panel width 81*8 = 648 and a string 200 pixels wide give x = 224. A string
        // wider than the panel gives a negative start.
        return (((WIDTH+1)*_charWidthCache)-wid)/2;
    }


    /*
     * ペンの位置を移動する
     */
    public void moveTo(int x, int y){
        
        moveXTo(x);
        moveYTo(y);
    }
    

    /*
     * ペンのX位置を移動
     */
    public void moveXTo(int x){
        
        // Example: column 3 with 8-pixel cells sets the pen to 24.
        _currentX = x*_charWidthCache;
    }
    
    /*
     * ペンのY位置を移動
     */
    public void moveYTo(int y){

        // Row y maps to the bottom of that row. Row 0 with 16-pixel rows gives 16, so text for row
        // 0 sits between pixels 0 and 16.
        _currentY = (y+1)*_heightCache;
    }


    /*
     * ペンのX位置をずらす
     */
    public void forwadX(int shift){
        
        // A negative shift moves the pen left.
        _currentX += shift*_charWidthCache;
    }


    /*
     * ペンのY位置をずらす
     */
    public void forwadY(int shift){
        
        _currentY += shift*_heightCache;
    }


    /*
     * ウィンドウをクリア
     */
    public void clear(){
        
        // Clears only the image; the pen, the cursor and the speed-guide positions keep their
        // values.
        _g.clearRect(0, 0, getWidth(), getHeight());
        
        /* 再描画を要求 */
        repaint();
    }


    /*
     * カーソルを指定した位置に移動する
     */
    public void moveCursor(int x, int y){

        // The old block must be erased while _cursorX and _cursorY still hold the previous cell.
        hideCursor();
        _cursorX = x;
        _cursorY = y;
        // The cursor's top edge is at y*_heightCache, so cursor row 0 starts at pixel 0 and
        // matches the text row that the pen reaches with moveYTo(0).
        drawCursor(_cursorX*_charWidthCache,_cursorY*_heightCache);
    }


    /*
     * カーソルを隠す
     */
    public synchronized void hideCursor(){

        int x,y,width,height;
        x = _cursorX*_charWidthCache;
        y = _cursorY*_heightCache;
        width = _charWidthCache;
        // The block leaves the bottom three pixels of the cell untouched, which keeps it clear of
        // the speed guide's two-pixel line at the bottom of the cell.
        height = _heightCache-3;

        /* 描画 */
        _g.setColor(BACKGROUND_COLOR);
        _g.fillRect(x,y,_charWidthCache,_heightCache-3);
        _g.setColor(FOREGROUND_COLOR);

        /* 再描画を要求 */
        repaint(x,y,width,height);
    }
    

    /*
     * カーソルを横に移動する
     */
    public void forwardCursor(int shift){

        moveCursor(_cursorX+shift,_cursorY);
    }


    /*
     * カーソルを現在のペンの位置に合わせる
     */
    public void moveCursorToCurrentPostion(){

        // Turns the pen's pixels back into a cell; the -1 undoes the +1 in moveYTo. Example: pen
        // (24,16) with 8x16 cells gives cell (3,0). Integer division drops any part of a column.
        moveCursor(_currentX/_charWidthCache,_currentY/_heightCache-1);
    }


    /*
     * カーソルを描画する
     */
    private synchronized void drawCursor(int x, int y){

        // Fills with whatever colour _g holds at that moment. After hideCursor that is the
        // foreground colour.
        int width = _charWidthCache;
        int height = _heightCache - 3;
        
        /* 画像に描画を行う */
        _g.fillRect(x,y,width,height);

        /* 再描画 */
        repaint(x,y,width,height);
    }


    /*
     * 指定ラインクリア
     */
    public void clearLine(int line){      

        // Clears the band from line*_heightCache to (line+1)*_heightCache, which is the row that
        // moveYTo(line) writes to. The whole panel is then repainted.
        _g.clearRect(0, line*_heightCache, getWidth(), _heightCache);
        repaint();

    }


    /*
     * スクロールアップ
     */
    public synchronized void scrollUp(int x0, int y0, int width, int height){

        /* (x0,y0)の1行分をクリア */
        int x,y,w,h;
        // Clears row y0 over width columns, starting at column x0.
        x = x0*_charWidthCache;
        y = y0*_heightCache;
        w = width*_charWidthCache;
        h = _heightCache;
        
        _g.setColor(BACKGROUND_COLOR);
        _g.fillRect(x,y,w,h);
        _g.setColor(FOREGROUND_COLOR);
        
        /* copyAreaメソッドでコピー */
        int sx,sy,sw,sh;
        sx = x0*_charWidthCache;
        // Copies rows y0+1 to y0+height up by one row height. Example: y0=2 and height=5 move rows
        // 3 to 7 into rows 2 to 6. copyArea leaves the source pixels in place, so row 7 still
        // shows its old content.
        sy = (y0+1)*_heightCache;
        sw = width*_charWidthCache;
        sh = height*_heightCache;

        _g.copyArea(sx,sy,sw,sh,0,-_heightCache);
        
        repaint();
    }


    /*
     * エラーメッセージを表示
     */
    public synchronized void error(String string){

        // Error messages always start at column 1 of row 23, the next-to-last grid row.
        moveTo(1,23);
        _g.setColor(ERROR_COLOR);
        // Unlike drawString, this does not clear the background first. _g stays red afterwards
        // until another method sets the colour again.
        _g.drawString(ERROR_PREFIX+string, _currentX, _currentY-_descentCache);
        
        /* 再度描画 */
        int x,y,width,height;
        x = _currentX;
        y = _currentY-_heightCache;
        width = _fm.stringWidth(ERROR_PREFIX+string);
        height = _heightCache;
        
        repaint(x,y,width,height);
        // width already includes the prefix, so the pen ends just after the full message.
        _currentX += width;
    }
    

    /*
     * 背景色部分をクリア
     */
    private void clear(String string, Color color){

        // Uses the same box as the text: from pen X, over the row that ends at pen Y.
        int x,y,width,height;
        x = _currentX;
        y = _currentY-_heightCache;
        width = _fm.stringWidth(string);
        height = _heightCache;

        /* 削除を描画 */
        _g.setColor(color);
        _g.fillRect(x,y,width,height);
        _g.setColor(FOREGROUND_COLOR);

        /* 再度描画 */
        repaint(x,y,width,height);
        
    }


    /*
     * 入力をブロック
     */
    public void startBlock(String string){
        _blocker.block(string);
    }


    /*
     * ブロック中のメッセージを更新
     */
    public void updateBlockMessage(String string){
        _blocker.updateMessage(string);
    }


    /*
     * 待ちのあと、入力をブロック解除
     */
    public void unBlock(String message, long waitTime){
        // Runs on the caller's thread. The blocker sleeps, then waits for a key, so this call
        // returns only after the overlay has been hidden.
        _blocker.unBlock(message, waitTime);
    }
    
    /*
     * 自動的に呼び出される描画用ルーチン
     */
    public void paintComponent(Graphics g){

        /* 画像を描画 */
        g.drawImage(_bufferedImage,0,0,this);
    }
    
    
    /*
     * 速度ラベルページの指定速度を表示
     */
    public void drawGuideSpeedLabel(int speed){

        // Writes a reverse-video instruction centred on row 23, then the speed label at the
        // top-left corner in black.
        moveYTo(23);
        drawRevCenterString(" 赤色のカーソルの動きに合わせて、一定のタイミングで打ちましょう。 ");
        moveTo(0,0);
        drawString("【 " +speed+" キー/分】",Color.BLACK);
    }

    
    /*
     * スピードガイドのスタート位置に移動する
     */
    public void moveSpeedGuideToCurrentPostion(){

        // Erases the guide at its old cell, then moves it to the pen's cell, using the same
        // conversion as moveCursorToCurrentPostion.
        hideSpeedGuide();
        gx = _currentX/_charWidthCache;
        gy = _currentY/_heightCache-1;

        drawSpeedGuide(gx,gy);
    }


    /*
     * スピードガイドを開始させる
     * speed:1分間に打つ数
     * limitX:現在位置から進める最大文字数
     */
    public void startSpeedGuide(int speed, int limitX){
            System.out.println(_limitX);
            _limitX = limitX;
            
            _speed = speed;
            // Milliseconds per keystroke. Example: 120 keys per minute gives 1000/(120/60.0) = 500
            // ms.
            guideSpeed = (long)(1000.0/(speed/60.0));
            System.out.println("Speed:"+speed);
            // A daemon timer, so it does not keep the JVM running. Each call replaces timer, and
            // stopSpeedGuide can cancel only the latest one, so stop before starting again.
            timer = new Timer(true);
            MoveSpeedGuideTask msgt = new MoveSpeedGuideTask();
            // The limit counts from the guide's column at the moment the guide starts.
            msgt.initGx = gx;
            // The first step runs at once, then one every guideSpeed milliseconds.
            timer.schedule(msgt, 0, guideSpeed);
    }


    /*
     * スピードガイドを開始させる
     * speed:1分間に打つ数
     * limitX:initGxから進める最大文字数
     */
    public void startSpeedGuide(int speed, int limitX, int initGx){
            System.out.println(_limitX);
            _limitX = limitX;
            
            _speed = speed;
            guideSpeed = (long)(1000.0/(speed/60.0));
            System.out.println("Speed:"+speed);
            timer = new Timer(true);
            MoveSpeedGuideTask msgt = new MoveSpeedGuideTask();
            // Here the limit counts from the column the caller passes in, not from the current gx.
            msgt.initGx = initGx;
            timer.schedule(msgt, 0, guideSpeed);
    }


    /*
     * スピードガイドを終了
     */
    public void stopSpeedGuide(){
        // Does nothing when no guide is running. Cancelling stops future steps.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }


    /*
     * スピードガイドを前にシフト
     */
    public void forwardSpeedGuide(int shift){
        
        // Shifts are in cells; backSpeedGuide uses the same step with the opposite sign.
        moveSpeedGuide(gx+shift,gy);
    }


    /*
     * スピードガイドを後ろにシフト
     */
    public void backSpeedGuide(int shift){
        
        moveSpeedGuide(gx-shift,gy);
    }


    /*
     * スピードガイドを移動
     */
    public synchronized void moveSpeedGuide(int x, int y){

        // The timer thread and the caller both move the guide. Holding this window's monitor
        // orders those moves with the other synchronized drawing methods.
        hideSpeedGuide();
        gx = x;
        gy = y;
        drawSpeedGuide(gx,gy);
    }


    /*
     * スピードガイドを隠す
     */
    public synchronized void hideSpeedGuide(){

        int x,y,width,height;
        x = gx*_charWidthCache-2;
        // A two-pixel band at the bottom of the cell, two pixels wider on each side. Example: cell
        // (3,0) with 8x16 cells gives x=22, y=14, width 12.
        y = gy*_heightCache+_heightCache-2;
        width = _charWidthCache+4;
        height = 2;

        /* 描画 */
        _g.setColor(BACKGROUND_COLOR);
        _g.fillRect(x,y,width,height);
        _g.setColor(FOREGROUND_COLOR);

        /* 再描画を要求 */
        repaint(x,y,width,height);
    }


    /*
     * x,yはtuttt座標
     * スピードガイドを描画する
     */
    public synchronized void drawSpeedGuide(int x, int y){

        int x2,y2,width,height;
        x2 = x*_charWidthCache-2;
        y2 = y*_heightCache+_heightCache-2;
        width = _charWidthCache+4;
        height = 2;
        
        /* 画像に描画を行う */
        _g.setColor(Color.RED);
        // The red band uses the same geometry as hideSpeedGuide, so hiding it erases exactly what
        // was drawn here.
        _g.fillRect(x2,y2,width,height);
        _g.setColor(FOREGROUND_COLOR);

        /* 再描画 */
        repaint(x2,y2,width,height);
    }

    /**
     * State of the speed guide, written by both the timer thread and the caller. gx and gy are
     * cells.
     */
    Timer timer;
    long guideSpeed;
    int gx,gy;
    long time;
    int _limitX;
    int _speed;
    class MoveSpeedGuideTask extends TimerTask {
        
        int initGx;
        
        public void run() {
            // Stops moving once gx reaches initGx+_limitX, but the timer keeps firing until
            // stopSpeedGuide. Example: initGx 5 and limit 10 move the guide until gx is 15.
            if(gx<_limitX+initGx)forwardSpeedGuide(1);
        }
    }
    

    /***********************************************/
    /*
    /* WindowAdapterクラス
    /*
    /***********************************************/    
    private class TWindowAdapter extends WindowAdapter {
        
        public void windowClosing(WindowEvent e){
            // Runs when the user closes the window; DISPOSE_ON_CLOSE has already set the frame to
            // be disposed.
            _application.exit();
        }
    }
    
}

/***** TWindow.java end *****/
