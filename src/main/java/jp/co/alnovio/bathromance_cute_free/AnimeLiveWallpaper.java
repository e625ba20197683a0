/*
 * Live wallpaper service that creates one animation engine per request; the engines schedule their
 * frame updates on the handler this service owns.
 */
package jp.co.alnovio.bathromance_cute_free;

import android.os.Handler;
import android.service.wallpaper.WallpaperService;

public class AnimeLiveWallpaper extends WallpaperService
{
    final Handler uiHandler = new Handler();

    public AnimeLiveWallpaper()
    {
        super();
    }
    @Override
    public WallpaperService.Engine onCreateEngine()
    {
        return new WallpaperEngine( this );
    }
}
