/*
 * Launches MsgActivity under Robolectric, which shows an alert dialog with the message string and
 * Buy and Cancel buttons, then presses one button per test. Buy must open the store listing
 * through a view intent and finish the activity; Cancel must finish it and start nothing.
 */
package jp.co.alnovio.bathromance_cute_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MsgActivityTest
{
    @Test
    public void buyOpensStorePageAndFinishes()
    {
        // setup() takes the activity through create, start and resume, so its dialog already
        // exists when the latest alert dialog is read.
        MsgActivity activity = Robolectric.buildActivity( MsgActivity.class ).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals( activity.getText( R.string.message ), shadowOf( dialog ).getMessage() );
        assertEquals( "Buy", dialog.getButton( DialogInterface.BUTTON_POSITIVE ).getText().toString() );
        assertEquals( "Cancel", dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).getText().toString() );
        // The activity stays open while the dialog waits for a choice.
        assertFalse( activity.isFinishing() );

        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        // Idling the main looper runs the click's queued work before started intents and finishing
        // state are read.
        shadowOf( Looper.getMainLooper() ).idle();
        Intent store = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, store.getAction() );
        assertEquals( "market://details?id=jp.co.alnovio.bathromance_cute", store.getDataString() );
        assertTrue( activity.isFinishing() );
    }

    @Test
    public void cancelFinishesWithoutStorePage()
    {
        MsgActivity activity = Robolectric.buildActivity( MsgActivity.class ).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        // Null means the Cancel path started no activity.
        assertNull( shadowOf( activity ).getNextStartedActivity() );
        assertTrue( activity.isFinishing() );
    }
}
