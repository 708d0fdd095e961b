/*
 * Shows a fading logo at launch. It first closes any live MainMenu and, on API 23 and later,
 * requests nine runtime permissions when any of them is missing. The logo animation also starts
 * the SD card with a USB event handler. It runs either from onCreate or, after a permission
 * request, from onRequestPermissionsResult once all permissions are granted; any denial finishes
 * the screen. Control passes to MainMenu when the five-second fade ends, unless a USB permission
 * prompt is open, in which case the handler's permission-end message makes the jump.
 */
package com.peldenex.wificloud;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.DXTdebug;

import java.lang.reflect.Field;

public class Splash extends Activity {
    /**
     * Current instance, read by the static UsbEventHandlers to reach this screen's flags and
     * jump2Main.
     */
    private static Splash splash;
    private ImageView imagelogo;
    private final int WRITE_SETTING_REQUEST_CODE = 0x220;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int INITIAL_REQUEST = 1;
    /**
     * Requested together whenever any one is missing; the list matches the nine checks in
     * onCreate.
     */
    private static final String[] INITIAL_PERMS = {
    	android.Manifest.permission.INTERNET,
    	android.Manifest.permission.WAKE_LOCK,
    	android.Manifest.permission.WRITE_EXTERNAL_STORAGE,     			
    	android.Manifest.permission.ACCESS_WIFI_STATE,
   		android.Manifest.permission.ACCESS_NETWORK_STATE,
    	android.Manifest.permission.READ_PHONE_STATE,
    	android.Manifest.permission.READ_EXTERNAL_STORAGE,
    	android.Manifest.permission.READ_CONTACTS,
    	android.Manifest.permission.WRITE_CONTACTS
    };
    private Handler usbEventHandler; 
	private Handler loginHandler;
	private final String TAG="shun_Splash" ;
	/**
	 * True while a USB permission prompt is open. It stops the end of the animation from leaving
	 * the screen, so the permission-end message decides when to move on.
	 */
	private boolean enterUsbPermissionState=false;
	private boolean usbPermissionFinish=false;
	
	/**
	 * Created on the main thread in setSplashAnimation, so these messages run on that thread and
	 * may start activities.
	 */
	static class UsbEventHandlers extends Handler {		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DXTWiFiSD.UDISK_MSG_PERMISSION_STATE : // asking the user for USB permission
				splash.enterUsbPermissionState = true ;
				break;
			case DXTWiFiSD.UDISK_MSG_PERMISSION_END: // USB permission granted or denied
				splash.usbPermissionFinish = true ;
				splash.enterUsbPermissionState = false ;
				splash.jump2Main();
				break;
			}  // switch (msg.what) {		
		} //public void handleMessage(Message msg) {
	}// class UsbEventHandlers extends Handler {		

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        splash = this ;
        
        // Closes a MainMenu left from an earlier launch; one that is already finishing is left
        // alone.
        if (   MainMenu.mainMenu != null 
        		&&  MainMenu.mainMenu.isFinishing() == false  )
        	MainMenu.exit();
        	
        // Set when permissions are requested, so the animation waits for
        // onRequestPermissionsResult instead of starting now.
        boolean skip = false;
        
        //logo picture
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				  			 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView, which is why the title and
        // fullscreen settings come first.
        setContentView(R.layout.activity_splash);

		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if(Build.VERSION.SDK_INT >= 23){

			if(   !wakeLockPermissionIsOn() || !internetPermissionIsOn() || !writeExternalStoragePermissionIsOn()
				|| !accessWiFiStatePermissionIsOn() || !accessNetworkStatePermissionIsOn()
				|| !readPhoneStatePermissionIsOn()   || !readExternalStoragePermissionIsOn()
				|| !accessReadContactsPermissionIsOn() || !accessWriteContactsPermissionIsOn() ){
				requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
				skip = true;
			}
		} //if(Build.VERSION.SDK_INT >= 23){
        // Always show the overflow menu, even on devices with a hardware menu key
        setOverflowShowingAlways();
        if (skip==false)
        	setSplashAnimation();
    } //protected void onCreate(Bundle savedInstanceState) {
    
    
    private void setLog() {
    	
    	DXTdebug.fileLog("App start");
    }

    
    /**
     * The fade runs from fully transparent to opaque over 5000 ms. The USB handler is registered
     * and the card started in the same call, so card messages may arrive while the logo is still
     * fading.
     */
    private void setSplashAnimation() {
    	
    		/* image resource   */
		imagelogo = (ImageView) this.findViewById(R.id.imageView31);

		AlphaAnimation anim = new AlphaAnimation(0.00f,1.00f);
		anim.setDuration(5000);
		anim.setAnimationListener(  new Animation.AnimationListener() 
		{	        			
			@Override
			public void onAnimationStart(Animation animation) 		{}
			@Override
        	public void onAnimationRepeat(Animation animation) 		 {}
			@Override
			public void onAnimationEnd(Animation animation) 		{			
					
				if (enterUsbPermissionState == false) {
					// The handler is removed before leaving, so no USB message reaches this
					// finished screen.
					DXTWiFiSD.sdCard.removeUdiskEventHandlers(usbEventHandler) ;					
					usbEventHandler = null ; 
					
					Intent intent = new Intent(Splash.this, MainMenu.class);
					startActivity(intent);
					finish();                    
				}									
			} //public void onAnimationEnd(Animation animation) 
		});
			
		imagelogo.setAnimation(anim);
		setLog() ;
		usbEventHandler=new UsbEventHandlers() ;
        DXTWiFiSD.startSDCard(getApplicationContext(), usbEventHandler);

    } // private void setSplashAnimation() {
    

    
	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey field to false. Any
	 * exception, such as the field being absent, is swallowed and the menu behaviour stays
	 * unchanged.
	 */
	private void setOverflowShowingAlways() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) { }
    } //private void setOverflowShowingAlways() 

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash, menu);
        return true;
    } //public boolean onCreateOptionsMenu(Menu menu) 
    
    
	/**
	 * Sets or clears only the FLAG_FULLSCREEN bit and leaves the other window flags as they are.
	 */
	private void setFullscreen(boolean enable) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		if (enable) {
			winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		win.setAttributes(winParams);
	} // private void setFullscreen(boolean enable) {

	/**
	 * Runtime permissions exist only from API 23, so on older systems every permission is reported
	 * as held.
	 */
	private boolean hasPermission(String permission){
		if (Build.VERSION.SDK_INT >= 23)
			return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
		else //old version
			return true;
	} // private boolean hasPermission(String permission)

	private boolean internetPermissionIsOn() {
		return hasPermission(Manifest.permission.INTERNET);
	}
	private boolean wakeLockPermissionIsOn() {
		return hasPermission(Manifest.permission.WAKE_LOCK);
	}
	private boolean writeExternalStoragePermissionIsOn(){
		return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}
	private boolean readPhoneStatePermissionIsOn(){
		return hasPermission(Manifest.permission.READ_PHONE_STATE);
	}
	private boolean readExternalStoragePermissionIsOn(){
		return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
	}
	private boolean accessNetworkStatePermissionIsOn(){
		return hasPermission(Manifest.permission.ACCESS_NETWORK_STATE);
	}
	private boolean accessWiFiStatePermissionIsOn(){
		return hasPermission(android.Manifest.permission.ACCESS_WIFI_STATE);
	}
	private boolean accessReadContactsPermissionIsOn(){
		return hasPermission(android.Manifest.permission.READ_CONTACTS);
	}
	private boolean accessWriteContactsPermissionIsOn(){
		return hasPermission(android.Manifest.permission.WRITE_CONTACTS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
		switch( requestCode )
		{
		case INITIAL_REQUEST:
			DXTdebug.debug_brian("permissions.length:"+permissions.length+", grantResults.length:"+grantResults.length);
			for ( String permission : permissions ){
				DXTdebug.debug_brian("permission:"+permission);
			}
			// An empty result array is handled like a denial. Any single entry that is not granted
			// finishes the screen; only a fully granted set starts the animation.
			if ( grantResults.length > 0 )
			{
				boolean result=true ;				
				for ( int grants : grantResults ){					
					if ( grants != PackageManager.PERMISSION_GRANTED){
						result=false ;
					}
					DXTdebug.debug_brian("Result:"+grants);
				}
				if(result==false){
					finish();
				}else{
					if (enterUsbPermissionState == false)
			        	setSplashAnimation();
				}
			} else{
				finish();
			}

			break;
		} // switch( requestCode )
	}

    /**
     * Leaves for MainMenu after a USB permission prompt ends, unregistering the handler first as
     * the end of the animation does.
     */
    private void jump2Main()
    {
		DXTWiFiSD.sdCard.removeUdiskEventHandlers(usbEventHandler) ;					
		usbEventHandler = null ; 
		
		Intent intent = new Intent(Splash.this, MainMenu.class);
		startActivity(intent);
		finish();                    
    } //private void jump2Main()
    
} // public class Splash extends Activity {
