/*
 * Plays numbered drawable frames as a live wallpaper, cropped to fill the surface, and checks a
 * trial period. drawFrame paints the current frame and reposts FrameTicker on the service's
 * handler every 125 ms while visible, so a single pending tick drives the loop. Scrolling, surface
 * changes and visibility changes cancel or restart that tick. onSurfaceChanged computes the crop
 * rectangles that drawFrame uses. Outside preview, each time the wallpaper is shown it compares
 * the minutes since the APK file changed with a limit from resources, and opens MsgActivity once
 * the limit is reached.
 */
package jp.co.alnovio.bathromance_cute_free;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.Calendar;

/**
 * frameCount starts at 1000 only as an upper bound until drawFrame finds the real count. animating
 * stays true until FrameTicker first runs. Until then, every scroll draws and advances a frame
 * directly. After that, a scroll only restarts the 125 ms wait, so continuous scrolling holds the
 * current frame.
 */
public final class WallpaperEngine extends WallpaperService.Engine
{
    /** 現在のフレーム番号 */
    int                             frameIndex = 1;
    /** 総フレーム数 */
    int                             frameCount = 1000;
    
    /** アニメーション処理中か否か   中:true   否:false */
    boolean                         animating = true;
    
    /** 画像の位置指定値 上中下の設定をリソース文字列から取得 */
    private int                     verticalAlign = 1;
    
    /** フレーム更新用のRunnable */
    private final Runnable              frameTask = new FrameTicker( this );
    
    /** 可視か否か */
    private boolean                 visible = false;

    /** 画像のWidth */
    private int                 imageWidth;
    /** 画像のHeight */
    private int                 imageHeight;
    /** 描画の転送元領域を示す矩形 */
    private Rect                sourceRect;
    /** 描画の転送先領域を示す矩形 */
    private Rect              destRect;

    /** 描画するビットマップ */
    private Bitmap              bitmap;
    
    /** AnimeLiveWallpaper */
    final AnimeLiveWallpaper wallpaper;

    /** APKファイルの最終更新日時（ミリ秒単位）*/
    private long apkModifiedTime;
    /** 現在日時（ミリ秒単位） */
    private long now;
    /** 経過時間（分単位） */
    private long elapsedMinutes;
    /** 有効期限値（分単位） */
    private int expiryLimit;

    /**
     * Constructor
     */
    public WallpaperEngine( AnimeLiveWallpaper wallpaper )
    {
        // An inner Engine needs its enclosing service instance, so the superclass constructor is
        // invoked through wallpaper.
        wallpaper.super();
        this.wallpaper = wallpaper; 


        // 画像のデコード
        this.bitmap = BitmapFactory.decodeResource( wallpaper.getResources(), R.drawable.img01 );

        // 画像のサイズを取得しておく
        imageWidth = this.bitmap.getWidth();
        // Only img01 is measured, and the crop derived from its size is applied to every later
        // frame.
        imageHeight = this.bitmap.getHeight();
        // 画像の位置指定値を取得
        try     // リソースによる上中下の設定を可能にする
        {
            // valign picks the crop anchor in onSurfaceChanged: 0 keeps the top, 2 keeps the
            // bottom, and any other number keeps the middle. A missing or non-numeric value falls
            // back to 1.
            verticalAlign = Integer.parseInt( wallpaper.getResources().getString( R.string.valign ) );
        }
        catch ( Exception e ){ verticalAlign = 1; } // 失敗時は中にする
    }

    /**
     * 次のフレームを表示します.
     */
    final void drawFrame()
    {
        final SurfaceHolder holder = this.getSurfaceHolder();
        // Removing before reposting keeps at most one frameTask queued, whichever callback calls
        // this method. The repost comes before drawing, so an exception while drawing does not
        // stop the loop.
        Canvas c = null;
        
        // Runnableの登録を解除する
        wallpaper.uiHandler.removeCallbacks( this.frameTask );
        
        // タイマー登録をする
        if ( this.visible == true )
        {
            // 可視の場合は、描画タイミング用にRunnableを登録
            wallpaper.uiHandler.postDelayed( this.frameTask, 125 ); // 125ミリ秒後にフレームを更新
        }
        
        try
        {
            // Canvasを取得
            c = holder.lockCanvas();
            // lockCanvas gives null when the surface cannot be drawn on, and this call then paints
            // nothing. Frame names are zero-padded to two digits, so index 5 looks up img05.
            if ( c != null )
            {       
                // 画像取得
                int id = wallpaper.getResources().getIdentifier(
                        String.format( "img%02d", this.frameIndex ),
                        "drawable",
                        wallpaper.getPackageName() );
                
                // 取得失敗時
                if( id == 0 )
                {
                    // 総フレーム数を確定して最初のフレームに戻す
                    frameCount = this.frameIndex - 1;
                    // Example: with img01 to img12 present, index 13 finds no drawable, so
                    // frameCount becomes 12 and img01 is drawn instead.
                    this.frameIndex = 1;
                    id = wallpaper.getResources().getIdentifier(
                            String.format( "img%02d", this.frameIndex ),
                            "drawable",
                            wallpaper.getPackageName() );
                }

                // デコード
                bitmap = BitmapFactory.decodeResource( wallpaper.getResources(), id );
                    
                // 描画
                c.drawBitmap( bitmap, sourceRect, destRect, null );
            }
        }
        finally
        {
            // 描画用Canvasをアンロック
            if ( c != null )
            {
                // Posting in finally releases the canvas even if decoding or drawing throws.
                holder.unlockCanvasAndPost( c );
            }
        }
    }


    /**
     * 壁紙から渡された、タッチイベントを処理します.
     */
    @Override
    public final Bundle onCommand( String action, int x, int y, int z, Bundle extras, boolean resultRequested )
    {
        // タッチ時の処理を記述
        if ( action.equals( WallpaperManager.COMMAND_TAP ) )
        {
            // Activity呼び出しの準備を行う
            Intent intent = new Intent( this.wallpaper, WebActivity.class );
            // Activityの起動フラグをセットする
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            // Activityを開始する
            this.wallpaper.startActivity( intent );
        }
        return super.onCommand( action, x, y, z, extras, resultRequested );
    }

    /**
     * 壁紙が作成された瞬間に呼び出されます.
     * @param surfaceHolder      Windowのサーフェスホルダー
     */
    @Override
    public final void onCreate( SurfaceHolder surfaceHolder )
    {
        // Raw touch events are turned off. Taps still arrive in onCommand and start WebActivity
        // with FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from a
        // service.
        super.onCreate( surfaceHolder );
        // タッチイベントを無効にします.
        this.setTouchEventsEnabled( false );
    }

    /**
     * 壁紙が破棄された瞬間に呼び出されます.
     */
    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        // The handler belongs to the service, so the pending tick must be removed or it would
        // still call drawFrame on this destroyed engine.
        this.wallpaper.uiHandler.removeCallbacks( this.frameTask );
    }

    /**
     * 壁紙がスクロールした時に対処します
     * @param xOffset       壁紙スクロールのオフセット（x軸方向）
     * @param yOffset       壁紙スクロールのオフセット（y軸方向）
     * @param xStep         オフセットのステップ幅（x軸方向）
     * @param yStep         オフセットのステップ幅（y軸方向）
     * @param xPixel        ピクセル単位のオフセット（x軸方向）
     * @param yPixel        ピクセル単位のオフセット（y軸方向）
     */
    @Override
    public final void onOffsetsChanged( float xOffset, float yOffset, float xStep, float yStep, int xPixel, int yPixel )
    {
        // Runnableの登録を解除
        wallpaper.uiHandler.removeCallbacks( this.frameTask );

        // アニメーション処理の場合のみ描画
        if( this.animating )
        {
            // 描画の実行
            this.drawFrame();
            // 次のフレーム番号に設定
            if ( this.frameIndex == this.frameCount )
            {
                // フレーム番号を最初に戻す
                this.frameIndex = 1;
            }
            else
            {
                // フレーム番号をインクリメントする
                this.frameIndex++;
            }
        }
        // それ以外で可視の場合はタイマーを登録
        else if ( this.visible == true )
        {
            // 再描画用タイマーを登録
            wallpaper.uiHandler.postDelayed( this.frameTask, 125 ); // 125ミリ秒後に描画を行う
        }
    }

    /**
     * 壁紙表示時のサーフェス（画像表示領域）が変更された瞬間に呼び出されます.
     * @param surfaceHolder      Windowのサーフェスホルダー
     * @param format             ピクセルフォーマット
     * @param width              サーフェスの幅
     * @param height             サーフェスの高さ
     */
    @Override
    public final void onSurfaceChanged( SurfaceHolder surfaceHolder, int format, int width, int height )
    {
        // The destination is the whole surface. The source is the largest part of the image with
        // the surface's aspect ratio, chosen by cross-multiplying the sizes instead of dividing.
        // drawFrame then repaints using both rectangles.
        super.onSurfaceChanged( surfaceHolder, format, width, height );

        // 転送先領域を設定
        this.destRect = new Rect( 0, 0, width, height );
        // 転送元領域を設定（転送先よりも横長ならば左右トリミング、縦長ならば上下トリミング）
        if ( this.imageWidth * height > this.imageHeight * width )   // 画像が横に長い場合左右トリミング
        {
            // Example: a 480x800 image on a 720x1280 surface gives 614400 > 576000, so tw = 450,
            // sp = 30, and the source is (15, 0, 465, 800).
            int h = this.imageHeight;
            int tw = h * width / height;
            int sp = this.imageWidth - tw;
            this.sourceRect = new Rect( sp / 2, 0, sp / 2 + tw, h );
        }
        else
        {// 上下トリミング（リソースの上中下指定値により画像の位置を決める）
            // Example: the same image on a 1080x1280 surface lands here with th = 568 after
            // integer division and sp = 232. The middle crop is (0, 116, 480, 684), the top crop
            // is (0, 0, 480, 568) and the bottom crop is (0, 232, 480, 800).
            int w = this.imageWidth;
            int th = w * height / width;
            int sp = this.imageHeight - th;
            if ( this.verticalAlign == 0 )          // 上指定
            {
                // 転送元領域を設定（設定対象）
                this.sourceRect = new Rect( 0, 0, w, th );
            }
            else if ( this.verticalAlign == 2 )     // 下指定
            {
                // 転送元領域を設定（設定対象）
                this.sourceRect = new Rect( 0, sp, w, sp + th );
            }
            else                                    // 中指定
            {
                // 転送元領域を設定（設定対象）
                this.sourceRect = new Rect( 0, sp / 2, w, sp / 2 + th );
            }
        }

        // 壁紙の再描画
        this.drawFrame();
    }

    /**
     * 壁紙表示時のサーフェス作成を認識します.
     * @param surfaceHolder      Windowのサーフェスホルダー
     */
    @Override
    public final void onSurfaceCreated( SurfaceHolder surfaceHolder )
    {
        super.onSurfaceCreated( surfaceHolder );
    }

    /**
     * 壁紙表示時のサーフェス破棄を認識します.
     * @param surfaceHolder      Windowのサーフェスホルダー
     */
    @Override
    public final void onSurfaceDestroyed( SurfaceHolder surfaceHolder )
    {
        super.onSurfaceDestroyed( surfaceHolder );
        // Cleared so that a later drawFrame call does not repost the tick for a surface that no
        // longer exists.
        this.visible = false;
        // アニメーション処理のタイマーを解除させる
        wallpaper.uiHandler.removeCallbacks( this.frameTask);
    }

    /**
     * 壁紙表示可否変更時の処理を行います.
     * @param visibility         表示状態
     */
    @Override
    public final void onVisibilityChanged( boolean visibility )
    {
        // Stored before drawing, so drawFrame knows whether to start the tick chain.
        this.visible = visibility;
        
        
        // 表示状態ならば、描画処理を実行し、有効期限を確認する
        if ( visibility == true )
        {
            // 初回描画
            this.drawFrame();
            
            // The trial check is skipped while the wallpaper is only previewed.
            if ( this.isPreview() == true )// プレビューならばここでreturn
            {
                return;
            }

            // 各種変数設定
            {
                // apkの最終更新日時の取得
                String apkfile = wallpaper.getApplicationInfo().publicSourceDir;
                this.apkModifiedTime = new File( apkfile ).lastModified();
                // 現在日時取得
                this.now = System.currentTimeMillis();
                // 現在時間と最終更新日時との差の計算
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis( this.now );
                calendar.setTimeInMillis( this.apkModifiedTime );
                // Elapsed time is truncated to whole minutes; for example, a difference of 150000
                // ms gives 2.
                this.elapsedMinutes = ( this.now - this.apkModifiedTime ) / 1000 / 60;
            }
            
            // リソースファイルからの有効期限値取得
            {
                // 有効期限値（分単位）の取得
                String expire = wallpaper.getResources().getString( R.string.expired );
                // 有効期限値をリセット
                this.expiryLimit = 1;
                // '*' 区切りの数値を掛け合わせて有効期限値を計算
                for ( int id; ( id = expire.indexOf( '*' ) ) >= 0; expire = expire.substring( id + 1 ) )
                {
                    // The limit is a product of '*'-separated integers. For example, "60*24*7"
                    // gives 60, then 1440, and the last piece makes 10080 minutes.
                    this.expiryLimit *= Integer.parseInt( expire.substring( 0, id ) );
                }
                // 最後の数値を掛ける
                this.expiryLimit *=  Integer.parseInt( expire );
            }
            
            // 有効期限チェック
            if ( this.elapsedMinutes >= this.expiryLimit )
            {
                // 有効期限が切れていたらメッセージ表示
                // Activity呼び出しの準備を行う
                Intent intent = new Intent( this.wallpaper, MsgActivity.class );
                // Activityの起動フラグをセットする
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                // Activityを開始する
                this.wallpaper.startActivity( intent );
                // The check repeats on every later show, so the prompt reopens each time the
                // wallpaper becomes visible after expiry.
                return;
            }
        }
        else
        {
            // アニメーション処理のタイマーを解除させる
            wallpaper.uiHandler.removeCallbacks( this.frameTask);
        }
    }
}
