/*
 * Stand-in for a device's GL10: there is no GPU here, so where a run (a test, a README start)
 * must hand a renderer callback a GL10, it gets this one. Every call does nothing; glGetError
 * answers 0 (no error) and glGetString null.
 */
package glstub;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class NoGpuGL10 {
	private NoGpuGL10() {
	}

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
	}
}
