package com.soltador.opengllib;

/**
 * Listener of an {@link AbstractGLSurfaceView}.
 */
public interface IGLViewListener {

	/**
	 * Called on the GL thread when the renderer has created its surface.
	 */
	void onRendererInitialized();

	/**
	 * Called at the end of {@link AbstractGLSurfaceView#setScene}.
	 */
	void onSceneLoaded();
}
