/*
 * Draws through MainRenderer and turns touch input, commands and notifications into Runnables
 * queued with queueEvent, so the renderer's onTouch and each NativeLib call here happen on the
 * render thread in arrival order. Touch values are copied into final locals before queuing because
 * the framework may recycle the MotionEvent once dispatch returns.
 */
package es.no2.shinobit;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * GLSurfaceView is used to draw the screen, it forwards OpenGL and touch events.
 */
class MainGLSurfaceView extends GLSurfaceView {
    
    private Object[] mGetPointerIdArgs = new Object[1];

    private boolean methodCache = false;

    private Method mGetPointerCount;
    private Method mGetPointerId;
    private Method mGetX;
    private Method mGetY;
    
    public MainRenderer mRenderer = new MainRenderer();
    
    public MainGLSurfaceView(Context context, AttributeSet as) {
        super(context,as);
        setRenderer(mRenderer);
    }
    
    /**
     * The multi-touch path needs API 5; any exception inside it drops to the single-pointer
     * handling below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
    		try {
    			// Event time in milliseconds becomes seconds: 12345 ms gives 12.345.
    			final double timeStamp=event.getEventTime()/1000.0;
    			final int action=event.getAction();
    			final int cmd = action & MotionEvent.ACTION_MASK;
    			final int total=event.getPointerCount();
    			// Index of the pointer whose down or up changed: action 0x0105 gives cmd
    			// ACTION_POINTER_DOWN and pos 1.
    			final int pos = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    			final int pid = event.getPointerId(pos);
    			if(cmd==MotionEvent.ACTION_MOVE){
    				// Multi-touch moves are dispatched one pointer at a time, each with its pointer id
    				if(total > 1) {
	        			for(int i=0; i<total; i++) {
	        				final int id = event.getPointerId(i);
	    	    			final float x = event.getX(i);
	    	    			final float y = event.getY(i);
	        		    	queueEvent(new Runnable() { public void run() { mRenderer.onTouch(cmd, id, x, y, timeStamp); } });
	        			}
	        			return true;
    				}
    			}
    			// Single-pointer moves, downs, ups and cancels reach here; pointer down and up are
    			// mapped to plain down and up, so the renderer sees only four actions, each tagged
    			// with the pointer id.
    			final float x = event.getX(pos);
    			final float y = event.getY(pos);
		    	queueEvent(new Runnable() { public void run() { 
		    		if(cmd == MotionEvent.ACTION_POINTER_DOWN) {
		    			mRenderer.onTouch(MotionEvent.ACTION_DOWN, pid, x, y, timeStamp);
		    		}
		    		else if(cmd == MotionEvent.ACTION_POINTER_UP) {
		    			mRenderer.onTouch(MotionEvent.ACTION_UP, pid, x, y, timeStamp);    		    			
		    		} else {
		    			mRenderer.onTouch(cmd, pid, x, y, timeStamp);
		    		}
		    	} });
	        	return true;
			} catch (Exception e) {
				// Fall through to standard handling.
			}
    	}

    		// Standard handling w/o multi-touch 
        int count = event.getHistorySize();
    	// Without multi-touch, buffered historical samples are replayed as moves with pointer id 0
    	// before the current event.
    	for (int i=0; i<count; i++) {
    		final float x = event.getHistoricalX(i);
    		final float y = event.getHistoricalY(i);
    		final double timeStamp=event.getHistoricalEventTime(i)/1000.0;
        	queueEvent(new Runnable() { public void run() { mRenderer.onTouch(MotionEvent.ACTION_MOVE, 0, x, y, timeStamp); } });
    	}
		final float x = event.getX();
		final float y = event.getY();
		final int action=event.getAction();
		final double timeStamp=event.getEventTime()/1000.0;
    	queueEvent(new Runnable() { public void run() { mRenderer.onTouch(action, 0, x, y, timeStamp); } });
        return true;
    }
    
    public void sendCommand(int command){
    	sendCommand(command,0,null);
    }
    
    public void sendCommand(int command, int value){
    	sendCommand(command,value,null);
    }
    
    /**
     * Only a String object is passed on; any other type is logged and the command still goes out
     * with null.
     */
    public void sendCommand(final int command, final int value, final Object obj){
    	queueEvent(new Runnable() { public void run() {
			if(obj==null)
				NativeLib.sendCommand(command, value, null);
			else if(obj instanceof String){
				NativeLib.sendCommand(command, value, (String) obj);
			}else{
				Log.v("MainActivity","Cannot send object type "+obj.getClass().getCanonicalName()+" in command "+command);
				NativeLib.sendCommand(command, value, null);
			}
		} });
    }
    
    public void notificationPost(final String type, final String jsonData){
    	queueEvent(new Runnable() { public void run() { NativeLib.notificationPost(type, jsonData); } });
    }
}
