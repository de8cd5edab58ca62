package com.soltador.opengllib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2.0 config with RGB565 colour and a 16 bit depth buffer. It asks for
 * multisampling first, then for NVIDIA's coverage antialiasing, then for a plain config.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
	private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[][] specs = {
				spec(EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 2),
				spec(EGL_COVERAGE_BUFFERS_NV, 1, EGL_COVERAGE_SAMPLES_NV, 2),
				spec(EGL10.EGL_NONE, EGL10.EGL_NONE, EGL10.EGL_NONE, EGL10.EGL_NONE) };
		for (int[] spec : specs) {
			EGLConfig config = choose(egl, display, spec);
			if (config != null) {
				return config;
			}
		}
		throw new IllegalArgumentException("No OpenGL ES 2.0 config found");
	}

	private static int[] spec(int key1, int value1, int key2, int value2) {
		return new int[] {
				EGL10.EGL_RED_SIZE, 5,
				EGL10.EGL_GREEN_SIZE, 6,
				EGL10.EGL_BLUE_SIZE, 5,
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				key1, value1,
				key2, value2,
				EGL10.EGL_NONE };
	}

	/**
	 * @return the first config matching the spec with exactly 5/6/5 colour bits, else the first
	 *         one matching, else null
	 */
	private static EGLConfig choose(EGL10 egl, EGLDisplay display, int[] spec) {
		int[] count = new int[1];
		if (!egl.eglChooseConfig(display, spec, null, 0, count) || count[0] <= 0) {
			return null;
		}
		EGLConfig[] configs = new EGLConfig[count[0]];
		if (!egl.eglChooseConfig(display, spec, configs, configs.length, count)) {
			return null;
		}
		int[] value = new int[1];
		for (EGLConfig config : configs) {
			if (attribute(egl, display, config, EGL10.EGL_RED_SIZE, value) == 5
					&& attribute(egl, display, config, EGL10.EGL_GREEN_SIZE, value) == 6
					&& attribute(egl, display, config, EGL10.EGL_BLUE_SIZE, value) == 5) {
				return config;
			}
		}
		return count[0] > 0 ? configs[0] : null;
	}

	private static int attribute(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
	}
}
