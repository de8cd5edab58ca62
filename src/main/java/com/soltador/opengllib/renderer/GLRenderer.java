package com.soltador.opengllib.renderer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.soltador.opengllib.OpenGLUtil;
import com.soltador.opengllib.shader.Material;
import com.soltador.opengllib.shader.SimpleTexturedMaterial;
import com.soltador.opengllib.spatial.Mesh;
import com.soltador.opengllib.spatial.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer class. This class is used to initiate the OpenGL environment and
 * called the needed functionality to make the engine work.
 * 
 */
public class GLRenderer implements GLSurfaceView.Renderer {

    private static final float FPS = 50.0f;
    /**
     * At 50 FPS the budget is 1000 / 50 = 20 ms per frame.
     */
    private static final long FRAME_TIME = (long) (1000 / FPS);

    private static final int FRAME_COUNTER = 100;

    private static final int NOT_INIT = -1;

    /*
     * Default values.
     */
    private static final int COORDS_PER_VERTEX = 3;
    private static final int VERTEX_STRIDE = COORDS_PER_VERTEX * 4;
    private static final int TEX_COORD_STRIDE = 2 * 4;
    /**
     * The stride is 12 + 12 + 8 = 32 bytes for position, normal and texcoord floats.
     */
    private static final int INTERLEAVED_STRIDE = VERTEX_STRIDE * 2
            + TEX_COORD_STRIDE;

    private static final String U_MV_MATRIX = "uMVMatrix";
    private static final String U_MVP_MATRIX = "uMVPMatrix";
    private static final String U_VIEW_MATRIX = "uViewMatrix";
    private static final String U_LIGHTPOS = "u_LightPos";
    private static final String A_POSITION = "aPosition";
    private static final String A_NORMAL = "aNormal";
    private static final String A_TEXCOORD = "aTexCoord";

    private static final String TAG = GLRenderer.class.getSimpleName();

    private static final String SIMPLE_TEXTURED_MATERIAL = SimpleTexturedMaterial.class
            .getSimpleName();

    private static int width = 0, height = 0;

    private static boolean sSupportNewAnimations = false;

    private float mViewFrustum = 30;

    private static final float[] mBackgroundColor = { 1, 1, 1, 1 };

    private IRendererListener mRendererListener;
    private Node mRootNode;

    /*
     * Materials
     */
    private Material mActiveMaterial;

    /*
     * Matrices
     */
    private float[] mMVPMatrix = new float[16];
    private float[] mProjectionMatrix = new float[16];
    private float[] mViewMatrix = new float[16];
    private float[] mTempMatrix = new float[16];

    private int mCounter;
    private float mTotalTime = 0;

    private final List<Callable<?>> mCallables = Collections
            .synchronizedList(new ArrayList<Callable<?>>());

    private float mTPF;

    /*
     * Handles
     */
    private int mTexCoordHandle;
    private int mPositionHandle;
    private int mMVPMatrixHandle;
    private int mMVMatrixHandle;
    private int mViewMatrixHandle;
    private int mLightPosHandle;
    private int mNormalHandle;

    private boolean mUseVBOs = true;

    public GLRenderer() {
        mRootNode = new Node();
        mTotalTime = 0;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.v(TAG, "onSurfaceCreated()");

        // Set the background color ( red, green, blue, alpha )
        GLES20.glClearColor(mBackgroundColor[0], mBackgroundColor[1],
                mBackgroundColor[2], mBackgroundColor[3]);
        OpenGLUtil.checkGlError("glSurfaceCreated ");

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        OpenGLUtil.checkGlError("glSurfaceCreated ");

        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        OpenGLUtil.checkGlError("glSurfaceCreated ");

        GLES20.glFrontFace(GLES20.GL_CCW);
        OpenGLUtil.checkGlError("glSurfaceCreated ");

        GLES20.glEnable(GLES20.GL_CULL_FACE);
        OpenGLUtil.checkGlError("glSurfaceCreated ");

        GLES20.glCullFace(GLES20.GL_BACK);
        OpenGLUtil.checkGlError("glSurfaceCreated ");

        mActiveMaterial = null;

        // clear all matrices
        mMVPMatrix = new float[16];
        mProjectionMatrix = new float[16];
        mViewMatrix = new float[16];

        /*
         * Handles
         */
        mTexCoordHandle = NOT_INIT;
        mPositionHandle = NOT_INIT;
        mNormalHandle = NOT_INIT;
        mMVPMatrixHandle = NOT_INIT;
        mMVMatrixHandle = NOT_INIT;
        mViewMatrixHandle = NOT_INIT;
        mLightPosHandle = NOT_INIT;

        // mRendererListener must be set before the surface is created. Unlike onDrawFrame, there
        // is no null check here.
        mRendererListener.notifyRendererInitialized();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.v(TAG, "onSurfaceChanged() width: " + width + " height: " + height);
        try {
            /*
             * Set the OpenGL viewport to fill the entire surface
             */
            GLES20.glViewport(0, 0, width, height);
            OpenGLUtil.checkGlError("glSurfaceChanged ");

            GLRenderer.width = width;
            GLRenderer.height = height;

            /*
             * Create a new perspective projection matrix. The height will stay
             * the same while the width will vary as per aspect ratio
             */
            Matrix.perspectiveM(mProjectionMatrix, 0, mViewFrustum, getRatio(), 0.1f,
                    100f);

            OpenGLUtil.checkGlError("glSurfaceChanged ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long time = System.currentTimeMillis(), endTime;
        /*
         * Clear color and depth buffers using clear-value set earlier
         */
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                | GLES20.GL_DEPTH_BUFFER_BIT);

        // Set the view matrix. This matrix can be said to represent the camera
        // position.
        // NOTE: initially the camera is facing in negative z direction. Hence
        // in view matrix, we set the center vector as (0,0,0)
        // i.e camera is looking at origin
        Matrix.setLookAtM(mViewMatrix, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1);

        // Calculate the projection and view transformation
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);

        if (mRendererListener != null) {
            // now update other objects (physics, animations etc)
            mRendererListener.update(mTPF);
        }

        // make sure not to draw at higher fps than 50
        // try to emulate as close to 50 fps as possible
        long sleepTime = FRAME_TIME - (System.currentTimeMillis() - time);
        if (sleepTime > 0)
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }

        mRootNode.draw(this);
        executeCallables();

        // compute TPF including the time spent in Thread.sleep
        endTime = System.currentTimeMillis();
        // mTPF covers the whole frame including the sleep. For example, a 5 ms update followed by
        // a 15 ms sleep and 8 ms draw gives 0.028 s. The listener receives this value one frame
        // later.
        mTPF = (endTime - time) / 1000f;
        mTotalTime += mTPF;
        // Every 100 frames the summed time is turned into an average FPS (100 frames in 2.5 s
        // gives 40). The result is then discarded by the reset to 0 that follows.
        if (++mCounter == FRAME_COUNTER) {
            mTotalTime /= FRAME_COUNTER;
            mTotalTime = 1.0f / mTotalTime;
            mCounter = 0;
            mTotalTime = 0;
        }
    }

    private void executeCallables() {
        // Holding the list's own lock while iterating keeps enqueue callers blocked until the
        // batch has run and been cleared. Otherwise their callables could be lost or trigger a
        // concurrent-modification failure.
        synchronized (mCallables) {
            if (!mCallables.isEmpty()) {
                // execute callables if any
                for (Callable<?> callable : mCallables) {
                    try {
                        // Each callable runs on the GL thread, so it may issue GL calls. Any
                        // exception it throws is dropped, and the rest of the batch still runs.
                        callable.call();
                    } catch (Exception e) {
                        // silent exception
                    }
                }
                mCallables.clear();
            }
        }
    }

    private float getRatio() {
        // The ratio comes from the static size last reported to onSurfaceChanged, which is 0/0
        // before the first call.
        return (float) width / (float) height;
    }

    /**
     * Draw the given mesh using interleaved vertex buffer objects
     * 
     * @param mesh
     */
    private void drawWithVBOInterleaved(Mesh mesh) {
        /*
         * Prepare the triangle data
         */
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.getVertexBufferVBO());

        if (mesh.isHasTextureCoords()) {
            GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false, INTERLEAVED_STRIDE, 0);
            GLES20.glVertexAttribPointer(mNormalHandle, COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false, INTERLEAVED_STRIDE, VERTEX_STRIDE);
            GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT,
                    false, INTERLEAVED_STRIDE, VERTEX_STRIDE * 2);
        } else {
            GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false, VERTEX_STRIDE * 2, 0);
            GLES20.glVertexAttribPointer(mNormalHandle, COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false, VERTEX_STRIDE * 2, VERTEX_STRIDE);
        }

        // Unbinding GL_ARRAY_BUFFER is fine once the pointers are set, because
        // glVertexAttribPointer records the buffer bound at call time.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        /*
         * ------------------------------------------------------------------
         */

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                mesh.getIndexBufferVBO());
        // Indices are read as unsigned shorts, so a mesh can address at most 65536 vertices
        // through this path.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.getNumIndices(),
                GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Draw the given mesh using vertex buffer objects
     * 
     * @param mesh
     */
    private void drawWithVBO(Mesh mesh) {
        /*
         * -----------------VERTEX BUFFER OBJECTS-----------------
         */

        // Define vertex array
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.getVertexBufferVBO());
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false, 0, 0);

        // Define normal array
        if (!SIMPLE_TEXTURED_MATERIAL.equals(mActiveMaterial.getMaterialName())) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,
                    mesh.getNormalBufferVBO());
            GLES20.glVertexAttribPointer(mNormalHandle, COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false, 0, 0);
        }

        // Define texture coord array
        if (mTexCoordHandle >= 0 && mesh.getTexCoordBufferVBO() > -1) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,
                    mesh.getTexCoordBufferVBO());
            GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT,
                    false, 0, 0);
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        /*
         * ------------------------------------------------------------------
         */

        // draw the element array
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                mesh.getIndexBufferVBO());
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.getNumIndices(),
                GLES20.GL_UNSIGNED_SHORT, 0);

        // Disable buffers
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Draw the given mesh using vertex arrays
     * 
     * @param mesh
     */
    private void draw(Mesh mesh) {
        /*
         * Vertex buffer
         */
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false, VERTEX_STRIDE, mesh.getVertexBuffer());

        /*
         * Normal Array
         */
        if (!SIMPLE_TEXTURED_MATERIAL.equals(mActiveMaterial.getMaterialName())) {
            // Set the shape normals for each vertex
            GLES20.glVertexAttribPointer(mNormalHandle, COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false, VERTEX_STRIDE,
                    mesh.getNormalBuffer());
        }

        // Set the texture coordinates for each vertex
        if (mTexCoordHandle >= 0 && mesh.getTexCoordBuffer() != null) {
            GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT,
                    false, TEX_COORD_STRIDE, mesh.getTexCoordBuffer());
        }

        /*
         * Draw the triangles
         */
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.getNumIndices(),
                GLES20.GL_UNSIGNED_SHORT, mesh.getIndexBuffer());
    }

    /**
     * Sets the active material for the renderer. The active material will be
     * used in the subsequent draw calls.
     * <p>
     * If the given material is not initialized, it will be initialized.
     * </p>
     * 
     * @param material
     *            The material to be set
     */
    public void setActiveMaterial(Material material) {
        // Attribute and uniform locations are looked up only when the material object changes, so
        // setting the same material again costs nothing. An uninitialized program is built first,
        // because locations need a linked program.
        if (mActiveMaterial != material) {
            mActiveMaterial = material;

            if (mActiveMaterial.getShaderProgram() == NOT_INIT) {
                Log.v(TAG, "Initiating shader program for material "
                        + mActiveMaterial.getName());
                mActiveMaterial.initialize();
            }

            /*
             * Shared
             */
            mPositionHandle = GLES20.glGetAttribLocation(material.getShaderProgram(),
                    A_POSITION);
            mTexCoordHandle = GLES20.glGetAttribLocation(material.getShaderProgram(),
                    A_TEXCOORD);
            mMVPMatrixHandle = GLES20.glGetUniformLocation(material.getShaderProgram(),
                    U_MVP_MATRIX);

            // Materials other than the simple textured one must declare uMVMatrix, uViewMatrix,
            // u_LightPos and aNormal. For the simple textured material these handles keep their
            // previous values.
            if (!SIMPLE_TEXTURED_MATERIAL.equals(mActiveMaterial
                    .getMaterialName())) {
                mMVMatrixHandle = GLES20.glGetUniformLocation(
                        material.getShaderProgram(), U_MV_MATRIX);

                mViewMatrixHandle = GLES20.glGetUniformLocation(
                        material.getShaderProgram(), U_VIEW_MATRIX);

                mLightPosHandle = GLES20.glGetUniformLocation(
                        material.getShaderProgram(), U_LIGHTPOS);

                mNormalHandle = GLES20.glGetAttribLocation(material.getShaderProgram(),
                        A_NORMAL);
            }
        }
    }

    /**
     * Internal method to draw the mesh using the set up renderer
     * 
     * @param mesh
     *            The mesh to be drawn
     * @param worldTransform
     *            The world transformation of the mesh
     */
    public void drawMesh(final Mesh mesh, final float[] worldTransform) {
        /*
         * Apply world and view transformations
         */
        Matrix.multiplyMM(mTempMatrix, 0, mMVPMatrix, 0, worldTransform, 0);
        // Pass in the combined matrix.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTempMatrix, 0);

        if (!SIMPLE_TEXTURED_MATERIAL.equals(mActiveMaterial.getMaterialName())) {
            // Model-view is view times world, without projection, and shaders use it for lighting.
            // mTempMatrix is reused, so the MVP upload must happen before this overwrite.
            Matrix.multiplyMM(mTempMatrix, 0, mViewMatrix, 0, worldTransform, 0);
            // Pass in the combined matrix.
            GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mTempMatrix, 0);
            GLES20.glUniformMatrix4fv(mViewMatrixHandle, 1, false, mViewMatrix, 0);
        }

        if (mUseVBOs && mesh.isHasVBO()) {
            drawWithVBO(mesh);
        } else {
            draw(mesh);
        }
    }

    /**
     * Sets the root node
     * 
     * @param rootNode
     */
    public void setRootNode(Node rootNode) {
        Log.v(TAG, "setRootNode()");
        mRootNode = rootNode;
    }

    /**
     * Gets the root node
     * 
     * @return The root node of the scene
     */
    public Node getRootNode() {
        return mRootNode;
    }

    /**
     * This method synchronizes on the renderer, while add() itself synchronizes on the list. The
     * list lock is what orders enqueue against executeCallables.
     */
    public synchronized void enqueue(Callable<?> callable) {
        mCallables.add(callable);
    }

    public void setRendererListener(IRendererListener rendererListener) {
        this.mRendererListener = rendererListener;
    }

    /**
     * glClearColor needs a current GL context, so this must run on the GL thread, for example
     * through enqueue. The color array is static and shared by every renderer instance.
     */
    public void setBackgroundColor(float r, float g, float b, float a) {
        mBackgroundColor[0] = r;
        mBackgroundColor[1] = g;
        mBackgroundColor[2] = b;
        mBackgroundColor[3] = a;

        GLES20.glClearColor(mBackgroundColor[0], mBackgroundColor[1],
                mBackgroundColor[2], mBackgroundColor[3]);
    }

    public boolean isUseVBOs() {
        return mUseVBOs;
    }

    public void setUseVBOs(boolean useVBOs) {
        Log.v(TAG, "setUseVBOs() " + useVBOs);
        this.mUseVBOs = useVBOs;
    }

    /**
     * This rebuilds the projection immediately using the current static width and height.
     */
    public void setViewFrustum(float frustum) {
        mViewFrustum = frustum;
        Matrix.perspectiveM(mProjectionMatrix, 0, mViewFrustum, getRatio(), 0.1f,
                100f);
    }

    public static void setSupportNewAnimations(boolean sSupportNewAnimations) {
        Log.v(TAG, "setSupportNewAnimations() "
                + sSupportNewAnimations);
        GLRenderer.sSupportNewAnimations = sSupportNewAnimations;
    }

    public static boolean supportsNewAnimations() {
        return sSupportNewAnimations;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }
}
