package es.no2.shinobit;

import android.os.Bundle;

/**
 * The launcher activity: hands MainActivity its layout and the id of the MainGLSurfaceView in it.
 */
public class GameActivity extends MainActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.main, R.id.gl_view);
	}
}
