package com.soltador.opengllib.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.soltador.opengllib.OpenGLUtil;

/**
 * A coloured, optionally textured material without the environment map of
 * {@link AdvancedMaterial}. Lighting can be switched off, which draws the colour (times the
 * texture) as it is, for labels and value panels.
 */
public class NoEnvMaterial extends AbstractMaterial {
    private static final long serialVersionUID = 6093317208847262921L;
    private static final String TAG = NoEnvMaterial.class.getSimpleName();
    //Handlers, shared by all instances like the program itself
    private static int sSpecularHandle;
    private static int sUseLightingHandle;
    private static int sUseTexturingHandle;
    private static int sTextureHandle;
    private static int sTexCoordHandle;
    private static int sNormalHandle;
    private static int sPositionHandle;
    private static int sColorHandle;
    private boolean mUseTexture;
    private boolean mUseLighting = true;
    private float mSpecularFactor = 1;
    private int mTextureRef = -1;

    public NoEnvMaterial() {
        super(NoEnvMaterial.class.getSimpleName());

        vertexShaderCode = "precision highp float;"
                + "uniform mat4 uMVPMatrix;"
                + "uniform mat4 uMVMatrix;"
                + "uniform mat4 uViewMatrix;"
                + "uniform vec3 u_LightPos;"
                + "attribute vec4 aPosition;"
                + "attribute vec3 aNormal;"
                + "attribute vec2 aTexCoord;"
                + "varying vec3 vPosition;"
                + "varying vec3 vLightPos;"
                + "varying vec3 vNormal;"
                + "varying vec2 vTexCoord;"
                + "void main() {"
                + "vPosition = vec3(uMVMatrix * aPosition);"
                + "vNormal = normalize(vec3(uMVMatrix * vec4(aNormal, 0.0)));"
                + "vLightPos = vec3(uViewMatrix * vec4(u_LightPos, 0.0));"
                + "vTexCoord = aTexCoord;"
                + "gl_Position = uMVPMatrix * aPosition;"
                + "}";
        fragmentShaderCode = "precision highp float;"
                + "uniform sampler2D sTexture;"
                + "uniform vec4 vColor;"
                + "uniform float uAlpha;"
                + "uniform int uUseTexturing;"
                + "uniform int uUseLighting;"
                + "uniform float uSpecularFactor;"
                + "varying vec3 vPosition;"
                + "varying vec3 vLightPos;"
                + "varying vec3 vNormal;"
                + "varying vec2 vTexCoord;"
                + "void main() {"
                + "if (uAlpha == 0.0) {"
                + "  discard;"
                + "}"
                + "vec4 texColor = vec4(1.0, 1.0, 1.0, 1.0);"
                + "if (uUseTexturing == 1) {"
                + "  texColor = texture2D(sTexture, vTexCoord);"
                + "}"
                + "vec3 rgb = texColor.rgb * vColor.rgb;"
                + "if (uUseLighting == 1) {"
                + "  vec3 lightVector = normalize(vLightPos - vPosition);"
                + "  float diffuse = max(dot(vNormal, lightVector), 0.0);"
                + "  vec3 halfAngle = normalize(normalize(-vPosition) + lightVector);"
                + "  float specular = pow(clamp(dot(vNormal, halfAngle), 0.0, 1.0), 8.0) * uSpecularFactor;"
                + "  rgb = (rgb * diffuse + vColor.rgb * 0.1 + min(vColor.rgb + 0.5, 1.0) * specular) * 0.9;"
                + "}"
                + "gl_FragColor = vec4(rgb, uAlpha * texColor.a);"
                + "}";
    }

    @Override
    public void initialize() {
        super.initialize();
        // The base call links the program once per material name; the handles are read here and
        // the flag is set last, as in AdvancedMaterial.
        if (!isInitialized()) {
            Log.v(TAG, "The material is not initialized. Initializing. " + getMaterialName());
            int program = getShaderProgram();
            sPositionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            sNormalHandle = GLES20.glGetAttribLocation(program, "aNormal");
            sTexCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
            OpenGLUtil.checkGlError("NoEnvMaterial attributes");
            sColorHandle = GLES20.glGetUniformLocation(program, "vColor");
            sTextureHandle = GLES20.glGetUniformLocation(program, "sTexture");
            sUseTexturingHandle = GLES20.glGetUniformLocation(program, "uUseTexturing");
            sUseLightingHandle = GLES20.glGetUniformLocation(program, "uUseLighting");
            sSpecularHandle = GLES20.glGetUniformLocation(program, "uSpecularFactor");
            OpenGLUtil.checkGlError("NoEnvMaterial uniforms");
            setInitialized();
        }
    }

    @Override
    public int draw() {
        super.draw();

        synchronized (this) {
            GLES20.glEnableVertexAttribArray(sPositionHandle);
            GLES20.glEnableVertexAttribArray(sNormalHandle);

            GLES20.glUniform4fv(sColorHandle, 1, color, 0);
            GLES20.glUniform1f(sSpecularHandle, mSpecularFactor);
            GLES20.glUniform1i(sUseLightingHandle, mUseLighting ? 1 : 0);

            if (mUseTexture) {
                GLES20.glEnableVertexAttribArray(sTexCoordHandle);
                GLES20.glUniform1i(sTextureHandle, 1);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureRef);
                GLES20.glUniform1i(sUseTexturingHandle, 1);
            } else {
                GLES20.glUniform1i(sUseTexturingHandle, 0);
            }

            if (getAlpha() < 1.0f) {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
            return sPositionHandle;
        }
    }

    @Override
    public void afterDraw() {
        GLES20.glDisableVertexAttribArray(sPositionHandle);
        GLES20.glDisableVertexAttribArray(sNormalHandle);
        if (mUseTexture) {
            GLES20.glDisableVertexAttribArray(sTexCoordHandle);
        }
        if (getAlpha() < 1.0f) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /**
     * The copy keeps every setting, so copies of an unlit material stay unlit.
     */
    @Override
    public NoEnvMaterial clone() {
        NoEnvMaterial copy = new NoEnvMaterial();
        copy.setAlpha(getAlpha());
        copy.color = color.clone();
        copy.mTextureRef = mTextureRef;
        copy.mUseTexture = mUseTexture;
        copy.mUseLighting = mUseLighting;
        copy.mSpecularFactor = mSpecularFactor;
        return copy;
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    /**
     * Texturing is switched on for an id above 0 once the texture-coordinate handle is known (it
     * is 0 before the first draw), as in AdvancedMaterial.
     */
    public void setTexture(int texture) {
        mTextureRef = texture;
        if (sTexCoordHandle > -1 && texture > 0) {
            mUseTexture = true;
        }
    }

    public int getTexture() {
        return mTextureRef;
    }

    public void setSpecularFactor(float specularFactor) {
        mSpecularFactor = specularFactor;
    }

    public void setUseLighting(boolean useLighting) {
        mUseLighting = useLighting;
    }
}
