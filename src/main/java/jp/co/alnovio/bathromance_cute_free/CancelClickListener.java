/*
 * Negative-button handler that does nothing itself; the dialog dismisses on the press, and
 * MsgActivity's dismiss listener then finishes the activity.
 */
package jp.co.alnovio.bathromance_cute_free;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
    final MsgActivity activity;
    
    CancelClickListener( MsgActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public final void onClick( DialogInterface dialog, int which )
    {
    }
}
