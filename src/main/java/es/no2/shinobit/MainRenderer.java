/*
 * Render-thread callbacks that hand surface setup, resizing and each frame to NativeLib, keeping
 * the surface size in static fields that onTouch uses to normalize touch coordinates.
 */
package es.no2.shinobit;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Forwards OpenGL calls to JNI
 * 
 */
class MainRenderer implements GLSurfaceView.Renderer {
      
    public static float w;
    public static float h;
    
    public MainRenderer() {
    }
    
    /**
     * Runs again whenever the EGL context is recreated, so NativeLib.init can be called more than
     * once.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.v("MainRenderer", "onSurfaceCreated *****************");
        NativeLib.glContext = gl;
        NativeLib.init();
    }
    
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        Log.v("MainRenderer", "onSurfaceChanged ***************** w:"+w+" h:"+h);
        NativeLib.glContext = gl;
        MainRenderer.w = w;
        MainRenderer.h = h;
        NativeLib.resize(w, h);
    }
    
    public void onDrawFrame(GL10 gl) {
    	NativeLib.frame();
     }
      
    /**
     * Coordinates are divided by the surface size, so x 540 on a 1080-wide surface gives 0.5;
     * before onSurfaceChanged sets w and h they are 0 and the float divisions give infinity or
     * NaN. Other actions are ignored.
     */
    public static void onTouch(int cmd, int id, float x, float y, double timeStamp) {
        if (cmd == MotionEvent.ACTION_DOWN) {
        	NativeLib.touchBegan(id, x / w, y / h, timeStamp);
        }
        else if (cmd == MotionEvent.ACTION_MOVE) {
        	NativeLib.touchMoved(id, x / w, y / h, timeStamp);
        }
        else if (cmd == MotionEvent.ACTION_UP) {
        	NativeLib.touchEnded(id, x / w, y / h, timeStamp);
        }
        else if (cmd == MotionEvent.ACTION_CANCEL) {
        	NativeLib.touchCancelled(id, x / w, y / h, timeStamp);
        }
    }
}
