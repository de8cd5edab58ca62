package com.soltador.opengllib.renderer;

/**
 * Receives the calls of the {@link GLRenderer} on the GL thread.
 */
public interface IRendererListener {

    /**
     * Called once per frame before the scene is drawn.
     *
     * @param deltaTime seconds since the previous frame
     */
    void update(float deltaTime);

    /**
     * Called when the renderer has created its surface.
     */
    void notifyRendererInitialized();
}
