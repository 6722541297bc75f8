/*
 * Live wallpaper service whose engine is a WallpaperEngine given this service for both of its
 * arguments.
 */
package com.norlano.lw.valentines.gle.lite;

import android.service.wallpaper.WallpaperService;

import com.norlano.lib.wallpaper.service.BaseWallpaperService;

public class ValentinesWS extends BaseWallpaperService {

  public WallpaperService.Engine onCreateEngine() {
    return new WallpaperEngine(this,this);
  }


}
