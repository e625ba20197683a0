/*
 * Handles the positive button of the purchase dialog by opening the store page for the package
 * named in a string resource, using the owning activity as context.
 */
package jp.co.alnovio.bathromance_cute_free;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class BuyClickListener implements DialogInterface.OnClickListener
{
    final MsgActivity activity;
    
    BuyClickListener( MsgActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public final void onClick( DialogInterface dialog, int which )
    {
        // Only the positive button opens the store; any other button code is ignored.
        if ( which == DialogInterface.BUTTON_POSITIVE )
        {
            String storeUrl = "market://details?id=" + this.activity.getText(R.string.release_package).toString();
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( storeUrl ) );
            try
            {
                this.activity.startActivity( intent );
            }
            catch ( ActivityNotFoundException e )
            {
                // No store app: the dialog still dismisses.
            }
        }
    }
}
