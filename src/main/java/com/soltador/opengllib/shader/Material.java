package com.soltador.opengllib.shader;

import java.io.Serializable;

/**
 * A shader program with its settings, as the renderer uses it to draw a geometry.
 */
public interface Material extends Serializable {

    /**
     * Compiles and links the shader program; needs the GL thread.
     */
    void initialize();

    /**
     * Deletes the shader program; needs the GL thread.
     */
    void destroy();

    /**
     * Binds the program and uploads this material's values before a mesh is drawn.
     *
     * @return the handle of the position attribute
     */
    int draw();

    /**
     * Undoes the state that {@link #draw()} enabled.
     */
    void afterDraw();

    void setName(String name);

    String getName();

    boolean isInitialized();

    /**
     * @return the linked program, or -1 if there is none yet
     */
    int getShaderProgram();

    /**
     * @return the name the shader program is shared under
     */
    String getMaterialName();

    Material clone();
}
