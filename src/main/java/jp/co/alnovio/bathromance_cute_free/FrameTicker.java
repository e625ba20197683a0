/*
 * Runs one scheduled animation step: it draws the current frame, marks the first tick as done, and
 * advances the engine's shared frame index, wrapping at the frame count.
 */
package jp.co.alnovio.bathromance_cute_free;

final class FrameTicker implements Runnable
{
    /**
     * Engine whose drawFrame reposts this ticker every 125 ms while visible, so each run queues
     * the next one.
     */
    final WallpaperEngine engine;

    FrameTicker( WallpaperEngine engine )
    {
        this.engine = engine;
    }

    /**
     * 次のフレームの画像で、壁紙の描画を更新します.
     */
    @Override
    public final void run()
    {
        // 描画の実行
        this.engine.drawFrame();
        // アニメーション処理中フラグを下ろす
        this.engine.animating = false;
        // 次のフレーム番号に設定
        if ( this.engine.frameIndex == this.engine.frameCount )
        {
            // フレーム番号を最初に戻す
            this.engine.frameIndex = 1;
        }
        else
        {
            // フレーム番号をインクリメントする
            this.engine.frameIndex = this.engine.frameIndex + 1;
        }
    }
}
