/*
 * Opens the store listing for the package named in a string resource, then finishes at once so
 * nothing stays on screen; the wallpaper starts it when tapped.
 */
package jp.co.alnovio.bathromance_cute_free;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

public class WebActivity extends Activity
{

    /**
     *  Google Play のページを開いて終了します
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // タイトルバーを無効にするために設定
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        // メインのビューの設定を行う
        setContentView(R.layout.main);

        startIntentGotoPlay();
        // Finishes whether or not the store opened, because a failed launch is swallowed inside
        // startIntentGotoPlay.
        finish();
    }
    
    /**
     * Adds nothing beyond the base teardown.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Google Play に飛ぶ
     */
    private void startIntentGotoPlay()
    {
        // The market scheme needs a store app; without one there is nothing to open.
        String storeUrl = "market://details?id=" + this.getText(R.string.release_package).toString();
        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( storeUrl ) );
        try
        {
            // An ActivityNotFoundException is ignored so that onCreate can still reach finish.
            startActivity( intent );
        }
        catch ( ActivityNotFoundException e )
        {
        }
    }

}
