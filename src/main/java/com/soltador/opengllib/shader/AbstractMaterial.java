/*
 * Compiles and links one GLES 2.0 shader program per material name and shares it across all
 * instances through static maps keyed by getMaterialName. Each program is stored with its uAlpha
 * uniform location and an initialized flag. initialize builds the program from the subclass's
 * shader source strings only while no initialized flag is stored, and nothing here sets that flag,
 * so a subclass calls setInitialized after its own setup. draw activates the shared program and
 * uploads this instance's alpha, which is kept per object. destroy and cleanup remove the shared
 * entries so the next initialize builds them again.
 */
package com.soltador.opengllib.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.soltador.opengllib.OpenGLUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Abstract Material implementation This class takes care of the initialization/destruction of Shader programs. When
 * subclass is instantiated - first time initialization() is called, they are compiled and linked into the rendering
 * pipeline
 *
 */
public abstract class AbstractMaterial implements Material {
    public static final String U_ALPHA = "uAlpha";
    /**
     * uAlpha uniform locations keyed by material name, filled in initialize right after the
     * program is stored, because the lookup reads the program back through getShaderProgram.
     */
    private static final HashMap<String, Integer> sAlphaHandleHash = new HashMap<String, Integer>();
    /** Shader program references, keyed by material name */
    private static final HashMap<String, Integer> sProgramHash = new HashMap<String, Integer>();
    /** Flag for each material name as to whether it has been initialized */
    private static final HashMap<String, Boolean> sInitializedHash = new HashMap<String, Boolean>();
    /**
     * Value draw returns here; getShaderProgram also returns -1 when no program is stored for this
     * name.
     */
    protected static final int NOT_INIT = -1;
	private static final long serialVersionUID = -5586281938968742549L;
	private static final String TAG = AbstractMaterial.class.getSimpleName();
    /**
     * Transient so default serialization skips it; writeObject and readObject carry its four RGBA
     * components by hand.
     */
    protected transient float[] color = new float[] {1f, 1f, 1f, 1f};
    protected String vertexShaderCode;
    protected String fragmentShaderCode;
    private float alpha = 1.0f;
    private String name;
    private String mMaterialName = this.getClass().getSimpleName();


    public AbstractMaterial(String materialName) {
    }

    /**
     * Empties all three shared maps for every material name at once, so the next initialize on any
     * material compiles and links again.
     */
    public static void cleanup() {
        Log.v(TAG, "clearPrograms()");
        sProgramHash.clear();
        sAlphaHandleHash.clear();
        sInitializedHash.clear();
    }

    @Override
    public void destroy() {
        // Deletes the program shared by every instance with this material name, then drops its
        // entries so isInitialized turns false and a later initialize rebuilds it.
        GLES20.glDeleteProgram(getShaderProgram());
        sProgramHash.remove(getMaterialName());
        sAlphaHandleHash.remove(getMaterialName());
        sInitializedHash.remove(getMaterialName());
    }

    @Override
    public void initialize() {
        Log.v(TAG, "initialize() " + getMaterialName());
        if (!isInitialized()) {
            int vs = OpenGLUtil.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
            OpenGLUtil.checkGlError("load vertex shader" + vs);
            int fs = OpenGLUtil.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
            OpenGLUtil.checkGlError("load frag shader" + fs);
            int program = GLES20.glCreateProgram();
            OpenGLUtil.checkGlError("create program " + program);
            Log.v(TAG, "Initializing material with program: " + program);
            GLES20.glAttachShader(program, vs);
            OpenGLUtil.checkGlError("attach vert shader");
            GLES20.glAttachShader(program, fs);
            OpenGLUtil.checkGlError("attach frag shader");
            GLES20.glLinkProgram(program);
            OpenGLUtil.checkGlError("glLinkProgram");
            // Delete the shader as it has been put in the program already - no need to keep the reference
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            // The program must be stored before the uniform lookup on the next line, since
            // getShaderProgram reads it back from this map.
            sProgramHash.put(this.getMaterialName(), program);
            sAlphaHandleHash.put(this.getMaterialName(), GLES20.glGetUniformLocation(getShaderProgram(), U_ALPHA));
        }
    }

    @Override
    public int draw() {
        synchronized (this) {
            // Tell OpenGL to use this program when rendering.
            GLES20.glUseProgram(getShaderProgram());
            // Alpha is per instance while the program is shared, so it is uploaded on every draw;
            // ScriptedTransform's fades change it through setAlpha.
            GLES20.glUniform1f(getAlphaHandle(), alpha);
            return NOT_INIT;
        }
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isInitialized() {
        // A missing entry counts as not initialized.
        return sInitializedHash.get(getMaterialName()) == null ? false : sInitializedHash.get(getMaterialName());
    }

    private int getAlphaHandle() {
        return sAlphaHandleHash.get(getMaterialName());
    }


    /**
     * Order must match readObject: default fields first, then R, G, B and A.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeFloat(color[0]);
        out.writeFloat(color[1]);
        out.writeFloat(color[2]);
        out.writeFloat(color[3]);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        color = new float[4];
        color[0] = in.readFloat();
        color[1] = in.readFloat();
        color[2] = in.readFloat();
        color[3] = in.readFloat();
    }

    public void setInitialized() {
        // Writes only when no flag exists yet, so a stored value is never overwritten.
        if (sInitializedHash.get(getMaterialName()) == null) {
            sInitializedHash.put(getMaterialName(), true);
        }
    }

    @Override
    public int getShaderProgram() {
        if (sProgramHash != null && sProgramHash.get(getMaterialName()) != null) {
            return sProgramHash.get(getMaterialName());
        } else {
            // error
            return -1;
        }
    }

    public float getAlpha() {
        return alpha;
    }

    /** Between 0 (transparent) and 1 (visible). A material with alpha != 1 will cause alpha to be enabled during rendering. */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public Material clone() {
    	return null;
    }

    @Override
    public String getMaterialName() {
        if (mMaterialName == null) {
            mMaterialName = this.getClass().getSimpleName();
        }

        return mMaterialName;
    }

}
