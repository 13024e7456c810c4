package es.no2.shinobit;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's GL driver: a GL10 that hands out new texture names from
 * glGenTextures and answers glGetIntegerv(GL_MAX_TEXTURE_SIZE) with a device's value. Every other
 * call does nothing. Android hands the renderer its GL10; under Robolectric no surface is made, so
 * the start and the tests hand this one in on the GL thread.
 */
public final class StubGL10 {
	public static final int MAX_TEXTURE_SIZE = 4096;

	private StubGL10() {
	}

	public static GL10 create() {
		final AtomicInteger lastName = new AtomicInteger();
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures")) {
						int[] names = (int[]) args[1];
						for (int i = 0; i < (int) args[0]; i++) {
							names[(int) args[2] + i] = lastName.incrementAndGet();
						}
					} else if (method.getName().equals("glGetIntegerv") && (int) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
						((int[]) args[1])[(int) args[2]] = MAX_TEXTURE_SIZE;
					}
					return null;
				});
	}
}
