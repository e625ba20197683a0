/*
 * Shows a purchase prompt as an alert dialog over a bare layout and closes itself when the dialog
 * goes away. The Buy button opens the store through BuyClickListener. A Cancel button is added
 * only when its label resource is non-empty. Any dismissal, whether from either button or the back
 * key, reaches onDismiss and ends the activity.
 */
package jp.co.alnovio.bathromance_cute_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

public class MsgActivity extends Activity implements DialogInterface.OnDismissListener
{
    /**
     *  (onCreate)
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // 基本処理をしておく
        super.onCreate( savedInstanceState );

        // タイトルバーを無効にするために設定
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        // メインのビューの設定を行う
        setContentView(R.layout.main);
        
        // 購入ボタン  取消ボタンのそれぞれの文字列を  strings.xml から取得する
        final String buy = this.getText( R.string.Buy ).toString();
        final String cancel = this.getText( R.string.Cancel ).toString();

        // アラートダイアログの導入処理準備 (AlertDialog.Builder型変数の取得準備) 
        AlertDialog.Builder adBld;
        
        // アラートダイアログの導入処理準備 (AlertDialog.Builder型変数の取得)
        adBld = new AlertDialog.Builder( this );
        
        // アラートダイアログの導入処理 表示メッセージ設定
        adBld.setMessage( R.string.message );
        
        // アラートダイアログの導入処理 購入ボタン の設定処理              
        adBld.setPositiveButton( buy, new BuyClickListener( this ) );
        // アラートダイアログの導入処理 取消ボタン の設定処理（文字列が空でない場合のみ）
        if ( cancel.compareTo("") != 0 )
        {
            // Without this button, the back key enabled by setCancelable is the only way to close
            // the prompt without opening the store.
            adBld.setNegativeButton( cancel, new CancelClickListener( this ) );
        }
        
        // CANCEL KEYの使用を可能に設定
        adBld.setCancelable( true );

        // ダイアログの表示
        final AlertDialog alertDlg = adBld.create();
        // Registered before show, so every way the dialog can close finishes the activity instead
        // of leaving the empty layout behind.
        alertDlg.setOnDismissListener( this );
        alertDlg.show();
    }

    @Override
    public void onDismiss( DialogInterface dialog )
    {
        finish();
    }
}
