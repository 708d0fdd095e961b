/*
 * Keeps the application object and its default shared preferences in static fields, so code
 * anywhere can read and write settings without a Context. onCreate must run before any static
 * getter or setter is called, because until then preferences and editor are null. The setters
 * share one editor and apply each change asynchronously. The bitmap helper scales a drawable by
 * the factor set through setScaleSize.
 */
package com.peldenex.wificloud;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

public class WifiCloud extends Application {
	
	private static WifiCloud wifiCloud;
	public static SharedPreferences preferences;		
	/**
	 * One editor is reused by every setter, and each put is followed by apply, so no change waits
	 * for a later commit.
	 */
	public static SharedPreferences.Editor editor;
		
    @Override
    public void onCreate(){
    	super.onCreate();
    	wifiCloud = this;    	    	    	
    	preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	editor = preferences.edit();
    }
    
    public static boolean getAutoBackupStatus(){
    	return preferences.getBoolean("AUTOBACKUP", false);
    }
    
    public static void setAutoBackupStatus(boolean status){
    	editor.putBoolean("AUTOBACKUP", status).apply();
    }
    
    public static boolean getEnableThumbnailCache(){
    	// Auto backup defaults to off when never set, but the thumbnail cache and the embedded
    	// player default to on.
    	return preferences.getBoolean("THUMBNAILCACHE", true);    		
    }
    
    public static void setEnableThumbnailCache(boolean status){
    	editor.putBoolean("THUMBNAILCACHE", status).apply();
    }
    
    public static boolean getEmbeddedPlayer(){
    	return preferences.getBoolean("EMBEDDEDPLAYER", true);    	    		
    }
    
    public static void setEmbeddedPlayer(boolean status){
    	editor.putBoolean("EMBEDDEDPLAYER", status).apply();
    }
    
    public static String getDownloadPath(){
    	return preferences.getString(WiFiSDConfiguration.PREF_LOCAL_PATH, WiFiSDConfiguration.DEFAULT_LOCAL_PATH);    		    		
    }
    
    public static void setDownloadPath(String status){
    	editor.putString(WiFiSDConfiguration.PREF_LOCAL_PATH, status).apply();
    }
    
    public static WifiCloud getInstance(){
    	return wifiCloud;
    }
        
    
    private static float scaleSize = 1.0F;
    public static void setScaleSize(float scale){
    	  scaleSize=scale;
    }
    public static float getScaleSize(){
    	return scaleSize;
    }
    
  //适配于各个尺寸手机和平板
    public Bitmap getResourcesForAllPhone(int resourceId){
    	
    	BitmapFactory.Options options=new BitmapFactory.Options();
    	// The first pass reads only the drawable's dimensions, without allocating pixels, to size
    	// the scaled result.
    	options.inJustDecodeBounds=true;
    	BitmapFactory.decodeResource(getResources(), resourceId, options);
    	// Example: height 101 and width 40 at scale 1.5 give 151 (the cast truncates 151.5) and
    	// 60.
    	int fixedHeight = (int)(options.outHeight*scaleSize);
    	int fixedWidth = (int)(options.outWidth*scaleSize);
    	
    	Bitmap bm = BitmapFactory.decodeResource(getResources(), resourceId);  
    	return Bitmap.createScaledBitmap(bm,fixedWidth,fixedHeight, true);  
    }  
}
