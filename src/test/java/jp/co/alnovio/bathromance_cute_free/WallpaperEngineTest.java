/*
 * Drives the AnimeLiveWallpaper service the way the system does: bind it, attach an engine through
 * the wallpaper binder, then take the WallpaperEngine out of the binder engine it returns. Helpers
 * read the latest draw call from Robolectric's recorded canvas and advance the main looper in 125
 * ms steps. With these, the tests check frame cycling and crop, stopping on hide or destroy, tap
 * handling, and a trial message driven by the installed APK's age.
 */
package jp.co.alnovio.bathromance_cute_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest
{
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Set by the connection's attachEngine callback and overwritten on each attach, so binder
     * commands and destroy reach only the newest engine.
     */
    private IWallpaperEngine binderEngine;

    /** Binds the service and attaches an engine through its binder, as the system does. */
    private WallpaperEngine attach( boolean preview ) throws Exception
    {
        AnimeLiveWallpaper service = Robolectric.buildService( AnimeLiveWallpaper.class ).create().get();
        IWallpaperService binder = IWallpaperService.Stub.asInterface(
                service.onBind( new Intent( WallpaperService.SERVICE_INTERFACE ) ) );
        binder.attach( new IWallpaperConnection.Stub()
        {
            @Override public void attachEngine( IWallpaperEngine engine, int displayId ) { binderEngine = engine; }
            @Override public void engineShown( IWallpaperEngine engine ) { }
            @Override public ParcelFileDescriptor setWallpaper( String name ) { return null; }
            @Override public void onWallpaperColorsChanged( WallpaperColors colors, int displayId ) { }
            @Override public void onLocalWallpaperColorsChanged( RectF area, WallpaperColors colors, int displayId ) { }
        }, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 0, 0, new Rect(),
                Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null );
        // Idling lets the work queued by attach finish, so attachEngine has run before
        // binderEngine is read.
        shadowOf( Looper.getMainLooper() ).idle();
        // The service's engine sits in the binder engine's non-public mEngine field, so it is read
        // reflectively.
        return ReflectionHelpers.getField( binderEngine, "mEngine" );
    }

    /** The last frame drawn on the engine's surface, as Robolectric's canvas records it. */
    private static String lastDrawn( WallpaperEngine engine )
    {
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Locking hands back the surface's canvas, whose shadow keeps every draw call so far;
        // posting it straight back releases the lock before the engine draws again.
        Canvas canvas = holder.lockCanvas();
        holder.unlockCanvasAndPost( canvas );
        // visualize gives one line per recorded call, so the last line is the newest draw.
        String[] lines = ShadowCanvas.visualize( canvas ).split( "\n" );
        return lines[lines.length - 1];
    }

    /**
     * Each tick moves the main looper clock on by 125 ms and then records the newest draw, so
     * tick(engine, 3) returns three lines.
     */
    private static List<String> tick( WallpaperEngine engine, int ticks )
    {
        List<String> drawn = new ArrayList<>();
        for ( int i = 0; i < ticks; i++ )
        {
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 125 ) );
            drawn.add( lastDrawn( engine ) );
        }
        return drawn;
    }

    private static String frame( int n )
    {
        // Robolectric's 320x470 surface on a 60x120 frame: 88 rows at full width, 32 spare, centred.
        return "Bitmap for resource:jp.co.alnovio.bathromance_cute_free:drawable/img0" + n
                + " at (0,0) with height=470 and width=320 taken from Rect(0, 16 - 60, 104)";
    }

    @Test
    public void visibleEngineCyclesFramesWithCentredCrop() throws Exception
    {
        WallpaperEngine engine = attach( false );
        assertEquals( frame( 1 ), lastDrawn( engine ) );
        // Robolectric's display never commits an on state, so the engine is shown as the issue says.
        engine.onVisibilityChanged( true );
        // The first tick redraws img01, then the frames advance; img04 is missing, so the loop restarts.
        assertEquals( Arrays.asList( frame( 1 ), frame( 2 ), frame( 3 ), frame( 1 ), frame( 2 ) ), tick( engine, 5 ) );
        // frameCount matches the three frames the cycle passed through, img01 to img03.
        assertEquals( 3, engine.frameCount );
    }

    @Test
    public void ticksStopWhenHiddenOrDestroyed() throws Exception
    {
        WallpaperEngine hidden = attach( false );
        hidden.onVisibilityChanged( true );
        tick( hidden, 1 );
        hidden.onVisibilityChanged( false );
        // Once hidden, two more intervals add no draw, so the last line stays img01.
        assertEquals( Arrays.asList( frame( 1 ), frame( 1 ) ), tick( hidden, 2 ) );

        WallpaperEngine destroyed = attach( false );
        destroyed.onVisibilityChanged( true );
        // binderEngine now holds the second engine, so destroy reaches that one and not the hidden
        // one.
        binderEngine.destroy();
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
        // A full second covers eight tick intervals; frameIndex still at 1 shows none of them ran
        // after destroy.
        assertEquals( 1, destroyed.frameIndex );
    }

    @Test
    public void tapOpensStorePageThroughWebActivity() throws Exception
    {
        attach( false );
        // A drop command at the same point must start nothing; only a tap does.
        binderEngine.dispatchWallpaperCommand( WallpaperManager.COMMAND_DROP, 10, 10, 0, new Bundle() );
        shadowOf( Looper.getMainLooper() ).idle();
        assertNull( shadowOf( application ).getNextStartedActivity() );

        binderEngine.dispatchWallpaperCommand( WallpaperManager.COMMAND_TAP, 10, 10, 0, new Bundle() );
        shadowOf( Looper.getMainLooper() ).idle();
        Intent started = shadowOf( application ).getNextStartedActivity();
        assertEquals( WebActivity.class.getName(), started.getComponent().getClassName() );
        // NEW_TASK is needed because the start comes from a service context, not an activity.
        assertTrue( ( started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK ) != 0 );

        // Building WebActivity from the captured intent checks the second hop: it forwards to the
        // store listing and finishes.
        WebActivity web = Robolectric.buildActivity( WebActivity.class, started ).setup().get();
        Intent store = shadowOf( web ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, store.getAction() );
        assertEquals( "market://details?id=jp.co.alnovio.bathromance_cute", store.getDataString() );
        assertTrue( web.isFinishing() );
    }

    /** Installs an APK file last modified the given number of minutes ago. */
    private void installApkAged( long minutes ) throws Exception
    {
        File apk = File.createTempFile( "installed", ".apk" );
        apk.deleteOnExit();
        // For 4320 minutes the file is dated 4320 * 60 * 1000 = 259,200,000 ms before now;
        // assertTrue fails the test if the file system refuses the timestamp.
        assertTrue( apk.setLastModified( System.currentTimeMillis() - minutes * 60 * 1000 ) );
        application.getApplicationInfo().publicSourceDir = apk.getPath();
    }

    @Test
    public void trialExpiryShowsMessageOnHomeScreenOnly() throws Exception
    {
        // Three days is 4320 minutes: one minute short starts nothing, reaching it starts the message.
        installApkAged( 4319 );
        attach( false ).onVisibilityChanged( true );
        // getNextStartedActivity removes each start it returns, so every check here sees only
        // starts made since the one before.
        assertNull( shadowOf( application ).getNextStartedActivity() );

        installApkAged( 4320 );
        // At the same age, a preview engine still starts nothing.
        attach( true ).onVisibilityChanged( true );
        assertNull( shadowOf( application ).getNextStartedActivity() );

        WallpaperEngine home = attach( false );
        home.onVisibilityChanged( true );
        Intent started = shadowOf( application ).getNextStartedActivity();
        assertEquals( MsgActivity.class.getName(), started.getComponent().getClassName() );
        assertTrue( ( started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK ) != 0 );
        // The animation goes on behind the message.
        assertEquals( Arrays.asList( frame( 1 ), frame( 2 ) ), tick( home, 2 ) );
    }
}
