/*
 * Hosts the game: a subclass calls the onCreate overload, which bootstraps the native side through
 * NativeLib's static fields, fixes the screen orientation, attaches the GL view from the given
 * layout and lays an empty full-screen RelativeLayout over it. Lifecycle calls, keys,
 * accelerometer readings, commands and notifications are then passed to NativeLib, most of them
 * wrapped in Runnables queued on the GL view so they run on its render thread in arrival order.
 * mGLView is set only in that onCreate, so it must run before any other method here is used.
 */
package es.no2.shinobit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Main activity class, handles some basic stuff such as orientation and adding the
 * MainGLSurfaceView (which forwards OpenGL and touch calls).
 * 
 * Also takes care of forwarding the key events to engine.
 * 
 * Also takes care of acelerometer events.
 */
public class MainActivity extends Activity implements SensorEventListener{
	private MainGLSurfaceView mGLView;
	
	final Handler mHandler = new Handler();
	
	/**
	 * Overload, not the framework callback: it takes the layout resource and the GL view id so a
	 * subclass can supply its own layout, and it sets NativeLib's app and asset manager before
	 * bootstrap is called.
	 */
	protected void onCreate(Bundle savedInstanceState, int layoutMain, int idGlView) {
        super.onCreate(savedInstanceState);
        
        NativeLib.app=this;
        NativeLib.assetManager = getAssets();
        NativeLib.bootstrap();
        
        // Set orientation
        if (NativeLib.landscape) {
            // The sensor variants, available from API 9, let the device turn between both
            // landscape (or both portrait) directions; older releases get the single fixed
            // direction.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        else {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
        
        // Get a reference to the OpenGL view and make sure we preserve context.
        setContentView(layoutMain); 
        // The layout must hold a MainGLSurfaceView under idGlView, otherwise the cast throws, and
        // a missing id leaves mGLView null for every later call.
        mGLView = (MainGLSurfaceView) findViewById(idGlView);
        // Keeps the EGL context, and the GL resources created in it, across onPause where the
        // device allows it. The call exists from API 11 on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mGLView.setPreserveEGLContextOnPause(true); 
        }
	    
	    // Add UI layout (Buttons)
	    RelativeLayout rl = new RelativeLayout(this);
	    // A full-size RelativeLayout added to the activity's content frame stacks above the GL
	    // view; it is published through NativeLib.absoluteLayout even when the frame is not found,
	    // in which case it stays detached.
	    ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    rl.setLayoutParams(rlp);
	    ViewGroup fl = (ViewGroup) findViewById(android.R.id.content);
	    if(fl!=null){
	    	fl.addView(rl);
	    }	    
	    NativeLib.absoluteLayout=rl;
    }
	
	/**
	 * The GL view's render thread is paused before NativeLib.onPause and, in onResume, restarted
	 * only after NativeLib.onResume, so no frame is drawn while the native side is paused.
	 */
	@Override
    protected void onPause() {
        Log.v("MainActivity", "onPause");
        mGLView.onPause();        
        NativeLib.onPause();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        Log.v("MainActivity", "onResume");
        super.onResume();
        NativeLib.onResume();
        mGLView.onResume();
    }
    
    @Override
    protected void onDestroy() {
        Log.v("MainActivity", "onDestroy");
        // Only a real finish reaches NativeLib.onDestroy; a destroy for recreation, such as a
        // configuration change, skips it.
        if (isFinishing())
        	NativeLib.onDestroy();
        super.onDestroy();
    }
    
    public void showBanner(){
    	
    }
    
    public void hideBanner(){
    	
    }
    
    public void preloadFullScreen(){
    
    }
    
    public void statsReportPageView(String pageName){
    	
    }
    
    public void statsReportLogEvent(String name){
    	
    }
    
    /**
     * Passes the command value on unchanged, the same as sendCommand(int).
     */
    public void showFullScreen(int command){
    	sendCommand(command);
    }
    
    /**
     * These overloads only delegate; MainGLSurfaceView queues them to the render thread and fills
     * a missing value and object with 0 and null.
     */
    public void sendCommand(int command){
    	mGLView.sendCommand(command);
    }
    public void sendCommand(int command, int value){
    	mGLView.sendCommand(command,value);
    }
    public void sendCommand(int command, int value, Object obj){
    	mGLView.sendCommand(command,value,obj);
    }
    
    public void notificationPost(String type, String jsonData){
    	mGLView.notificationPost(type, jsonData);
    }
    
    /**
     * Listed keys are queued to NativeLib on the render thread and consumed by returning true; any
     * other key goes to the default Activity handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {

        	// Forward useful keys as key down events
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_C:
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_E:
            case KeyEvent.KEYCODE_Q:
            case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_W:
            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_Z:
                mGLView.queueEvent(new Runnable() {
                    public void run() {
                    	// The event is read inside the Runnable, on the render thread; the unicode
                    	// value is cast to one char, and a nonzero repeat count marks an
                    	// auto-repeat.
                    	NativeLib.sendKeyDown(event.getKeyCode(),
                                Character.toString((char) event.getUnicodeChar()),
                                event.getFlags(), event.getEventTime(),
                                event.getRepeatCount() != 0);

                    }
                });
                return true;
                
            // Consuming back here keeps the default handling from finishing the activity; the
            // press goes only to NativeLib.sendBackKey.
            case KeyEvent.KEYCODE_BACK:
                mGLView.queueEvent(new Runnable() {
                    public void run() {
                    	NativeLib.sendBackKey();
                    }
                });
                return true;
                
            case KeyEvent.KEYCODE_MENU:
                mGLView.queueEvent(new Runnable() {
                    public void run() {
                    	NativeLib.sendMenuKey();
                    }
                });
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Back and menu are consumed on release too, so the framework's default handling sees
        // neither press nor release, and only the down event reaches NativeLib.
        switch (keyCode) {

        	// Back and menu are never forwarded in KeyUp
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                return true;

        	// Forward useful keys as key up events
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_C:
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_E:
            case KeyEvent.KEYCODE_Q:
            case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_W:
            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_Z:
                mGLView.queueEvent(new Runnable() {
                    public void run() {
                    	NativeLib.sendKeyUp(event.getKeyCode(),
                    			Character.toString((char) event.getUnicodeChar()),
                                event.getFlags(), event.getEventTime(),
                                event.getRepeatCount() != 0);
                    }
                });
                return true;
                
        }
        return super.onKeyUp(keyCode, event);
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only request code 0 is handled: it sends NativeLib.mVideoCommand with value 0 and no
    	// string; other results are ignored.
    	if(requestCode==0){
    		NativeLib.sendCommand(NativeLib.mVideoCommand, 0, null);
    	}
    }
	
	public MainGLSurfaceView getGLView(){
		return mGLView;
	}
	
	/**
	 * Returns the display rotation index, 0 to 3; getOrientation is the pre-API 8 call that
	 * getRotation replaced.
	 */
	public int getDeviceRotation() {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int rotation;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            rotation = display.getRotation();
        }
        else {
            rotation = display.getOrientation();
        }
        return rotation;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * Scratch buffer reused by every sensor callback; its values are copied into final locals
	 * before queuing, since the next callback overwrites it.
	 */
	private float [] screenVec = new float[3];
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Remaps the device-frame reading onto the axes of the screen as currently rotated, then
		// scales so that 9.80665 m/s² along one axis becomes 1.0.
		canonicalOrientationToScreenOrientation(getDeviceRotation(), event.values, screenVec);
		// Convert from m/s^2 to g-force
		final float x = screenVec[0] / SensorManager.GRAVITY_EARTH;
		final float y = screenVec[1] / SensorManager.GRAVITY_EARTH;
		final float z = screenVec[2] / SensorManager.GRAVITY_EARTH;
		mGLView.queueEvent(new Runnable() { public void run() { NativeLib.accelerometerEvent(x, y, z); } });		
	}
	
	/**
	 * The row of the table is picked by displayRotation, so it must be 0 to 3 or the lookup
	 * throws. Rotation 0 gives screen x = canVec[0] and y = -canVec[1]; rotation 1 gives x =
	 * -canVec[1] and y = -canVec[0]; z is copied unchanged in every case.
	 */
	static void canonicalOrientationToScreenOrientation(int displayRotation, float [] canVec, float [] screenVec)
    {
        // Per display rotation: sign of screen x, sign of screen y,
        // source index for screen x, source index for screen y
        int[][] axes = new int[][] {
                {  1, -1,  0,  1 },
                { -1, -1,  1,  0 },
                { -1,  1,  0,  1 },
                {  1,  1,  1,  0 }
            };

        // Get the swizzlin'
        final int[] swz = axes[displayRotation];
        screenVec[0] = swz[0] * canVec[swz[2]];
        screenVec[1] = swz[1] * canVec[swz[3]];
        screenVec[2] = canVec[2];
    }
}
