/*
 * Lit material for GLES 2.0 that combines diffuse, ambient and specular lighting with an optional
 * 2D texture on unit 1 and an optional sphere-mapped environment texture on unit 0. Attribute and
 * uniform locations are static, fetched once by initialize and shared by every instance, as is the
 * environment texture reference set through setEnvMap. A render pass calls draw, which activates
 * the shared program through the base class, enables attribute arrays, uploads color, specular and
 * texture state, and returns the position attribute location for the caller's vertex data.
 * afterDraw then disables what draw enabled.
 */
package com.soltador.opengllib.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.soltador.opengllib.OpenGLUtil;

public class AdvancedMaterial extends AbstractMaterial {
    private static final String V_COLOR = "vColor";
    private static final String U_LIGHTPOS = "u_LightPos";
    private static final String S_ENVMAP = "sEnvMap";
    private static final String S_TEXTURE = "sTexture";
    private static final String A_NORMAL = "aNormal";
    private static final String A_POSITION = "aPosition";
    private static final String A_TEXCOORD = "aTexCoord";
    private static final String U_USEENV = "uUseEnvMap";
    private static final String U_USETEX = "uUseTexturing";
    private static final String U_SPECULAR = "uSpecularFactor";
    //Handlers
    private static int sSpecularHandle;
    private static int sUseEnvMapHandle;
    private static int sUseTexturingHandle;
    private static int sTextureHandle;
    private static int sTexCoordHandle;
    private static int sNormalHandle;
    private static int sPositionHandle;
    private static int sColorHandle;
    private static int sEnvMapHandle;
	private static final long serialVersionUID = -3511009217530626527L;
	private static final String TAG = AdvancedMaterial.class.getSimpleName();
    private boolean mUseTexture;
    private float mSpecularFactor = 1;
    //Refs
    private static int mEnvMapRef = -1;
    private boolean mUseEnvMap = true;
    /**
     * -1 until setTexture; bound on texture unit 1 only while mUseTexture is set.
     */
    private int mTextureRef = -1;

    public AdvancedMaterial() {
        super(AdvancedMaterial.class.getSimpleName());

        // Besides transforming the vertex, computes a sphere-map coordinate from the eye-space
        // reflection vector r: for r = (0, 0, 1), m = 2 * sqrt(0 + 0 + 4) = 4, giving vEnvCoord =
        // (0.5, 0.5), the map's center. The light position is moved with w = 0, so only the view
        // matrix's rotation applies to it.
        vertexShaderCode =   "precision highp float;"
                           + "precision highp int;"
		                   + "uniform mat4 uMVPMatrix;"
		                   + "uniform mat4 uMVMatrix;"
		                   + "uniform mat4 uViewMatrix;"
		                   + "uniform vec3 u_LightPos;"
		                   + "uniform int uUseEnvMap;"
		                   + "attribute vec4 aPosition;"
		                   + "attribute vec3 aNormal;"
		                   + "attribute vec2 aTexCoord;"
		                   + "varying vec3 vPosition;"
		                   + "varying vec3 vLightPos;"
		                   + "varying vec3 vNormal;"
		                   + "varying vec3 vCameraVector;"
		                   + "varying vec2 vTexCoord;"
		                   + "varying vec2 vEnvCoord;"
		                    	   
		                    + "void main() {"
		                    + "vPosition = vec3(uMVMatrix * aPosition);"
		                    + "vNormal = normalize(vec3(uMVMatrix * vec4(aNormal, 0.0)));"
		                    + "vCameraVector = normalize(vec3(1.0, 0.0, 1.0) - vPosition.xyz);"
		                    + "vLightPos = vec3(uViewMatrix * vec4(u_LightPos, 0.0));"
		                    + "vTexCoord = aTexCoord;"

		                    + "vec3 r = reflect(vPosition, vNormal);"
		                    + "float m = 2.0 * sqrt( r.x*r.x + r.y*r.y + (r.z+1.0)*(r.z+1.0) );"
		                    + "vEnvCoord = vec2(r.x/m, r.y/m) + 0.5;"
		                    + "gl_Position = uMVPMatrix * aPosition;"
		                    + "}";
        // Discards fragments whose uAlpha is exactly 0; otherwise adds a tenth of the environment
        // color to 90 percent of the lit color, with specular taken from the half-angle between
        // camera and light vectors raised to the 8th power. Output alpha is uAlpha times texture
        // alpha, so uAlpha 0.5 over an opaque texel gives 0.5.
        fragmentShaderCode =  "precision highp float;"
        		+ "precision highp int;"
                + "uniform sampler2D sEnvMap;"
                + "uniform sampler2D sTexture;"
                + "uniform vec4 vColor;"
                + "uniform float uAlpha;"
                + "uniform int uUseTexturing;"
                + "uniform int uUseEnvMap;"
                + "uniform float uSpecularFactor;"
                + "varying vec3 vPosition;"
                + "varying vec3 vLightPos;"
                + "varying vec3 vNormal;"
                + "varying vec3 vCameraVector;"
                + "varying vec2 vTexCoord;"
                + "varying vec2 vEnvCoord;"
                + "void main() {"
                + "if(uAlpha == 0.00){"
                + "discard;"
                + "} else {"
                        // Light to vertex distance
                + "float distance = length(vLightPos - vPosition);"
                        // Light direction normalized vector
                + "vec3 lightVector = normalize(vLightPos - vPosition);"

                        // Diffuse factor
                + "float vDiffuseFactor =  max(dot(vNormal, lightVector), 0.0);"
                        // Ambient factor
                + "float ambientFactor = 0.1;"
                        // Specular factor from the half-angle vector between the
                        // camera vector and the light vector
                + "vec3 halfAngle = normalize(vCameraVector + lightVector);"
                + "float specularFactor = pow(clamp(dot(vNormal, halfAngle), 0.0, 1.0), 8.0) * uSpecularFactor;"
                        //Specular color
                + "vec4 specularColor = min(vColor + 0.5, 1.0);"
                        // Environment color
                + "vec4 envColor = vec4(0.0, 0.0, 0.0, 1.0);"
                + "if(uUseEnvMap == 1){"
                + "   envColor = texture2D(sEnvMap, vEnvCoord) * 0.1;"
                + "}"
                        //Texture color
                + "vec4 texColor = vec4(1.0, 1.0, 1.0, 1.0);"
                + "if (uUseTexturing == 1){"
                + "  texColor = texture2D(sTexture, vec2(vTexCoord.x, vTexCoord.y));"
                + "}"
                        // Final fragment color calculation
                + "gl_FragColor.rgb = envColor.rgb + ((texColor.rgb * vColor.rgb * vDiffuseFactor "
                + " + vColor.rgb * ambientFactor + specularColor.rgb * specularFactor) * 0.9) ;"
                + "gl_FragColor.a = uAlpha * texColor.a;"
                + "}"
                + "}";
    }

    @Override
    public void initialize() {
        // The base call must come first: it compiles and links the program while no initialized
        // flag exists, and the lookups below read that program. For later instances the flag is
        // already set, so both steps are skipped and the static locations are reused.
        super.initialize();
        if (!isInitialized()) {
            Log.v(TAG, "The material is not initialized. Initializing. " + this.getMaterialName());
            int shaderProgram = this.getShaderProgram();

            Log.v(AbstractMaterial.class.getSimpleName(), "Shader program: " + shaderProgram);
            sPositionHandle = GLES20.glGetAttribLocation( this.getShaderProgram(), "aPosition");
            OpenGLUtil.checkGlError( "sPositionHandle");
            sNormalHandle = GLES20.glGetAttribLocation( this.getShaderProgram(), "aNormal");
            OpenGLUtil.checkGlError( "sNormalHandle");
            sTexCoordHandle = GLES20.glGetAttribLocation( this.getShaderProgram(), "aTexCoord");
            OpenGLUtil.checkGlError( "sTexCoordHandle");
            sColorHandle = GLES20.glGetUniformLocation( this.getShaderProgram(), "vColor");
            OpenGLUtil.checkGlError( "sColorHandle");
            sEnvMapHandle = GLES20.glGetUniformLocation( this.getShaderProgram(), "sEnvMap");
            sTextureHandle = GLES20.glGetUniformLocation( this.getShaderProgram(), "sTexture");
            sUseTexturingHandle = GLES20.glGetUniformLocation( this.getShaderProgram(), "uUseTexturing");
            sUseEnvMapHandle = GLES20.glGetUniformLocation( this.getShaderProgram(), "uUseEnvMap");
            sSpecularHandle = GLES20.glGetUniformLocation(this.getShaderProgram(), "uSpecularFactor");
            OpenGLUtil.checkGlError( "sEnvMapHandle");
            // Sets the flag the base class checks, so neither the program nor the locations are
            // built again until destroy or cleanup.
            setInitialized();
        }
    }

    @Override
    public int draw() {
    	// Activates the shared program and uploads uAlpha; the uniform calls below apply to
    	// whichever program is current, so this must run first.
    	super.draw();

        synchronized (this) {

            // Enable a handle to the main vertex array
            GLES20.glEnableVertexAttribArray(sPositionHandle);
            // Enable a handle to the normal information array
            GLES20.glEnableVertexAttribArray(sNormalHandle);

            // Set color for drawing the triangle
            GLES20.glUniform4fv(sColorHandle, 1, color, 0);
            //Set Specular factor
            GLES20.glUniform1f(sSpecularHandle, mSpecularFactor);

            // Needs both this instance's flag and a positive shared reference; otherwise the
            // shader is told to skip sampling and its environment term stays black.
            if (mUseEnvMap && (mEnvMapRef > 0)) {
                GLES20.glUniform1i(sEnvMapHandle, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mEnvMapRef);
                GLES20.glUniform1i(sUseEnvMapHandle, 1);
            } else {
                GLES20.glUniform1i(sUseEnvMapHandle, 0);
            }

            // The sampler points at unit 1 so it stays apart from the environment map on unit 0.
            if (mUseTexture) {
                GLES20.glEnableVertexAttribArray(sTexCoordHandle);
                GLES20.glUniform1i(sTextureHandle, 1);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureRef);
                GLES20.glUniform1i(sUseTexturingHandle, 1);
            } else {
                GLES20.glUniform1i(sUseTexturingHandle, 0);
            }

            // Blending is enabled only for translucent materials, and afterDraw applies the same
            // test to disable it, so alpha should not change between draw and afterDraw.
            if (getAlpha() < 1.0f) {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
            }

            // The caller uses this location to feed vertex positions into the enabled attribute
            // array.
            return sPositionHandle;
        }
    }

    @Override
    public void afterDraw() {
        GLES20.glDisableVertexAttribArray(sPositionHandle);
        GLES20.glDisableVertexAttribArray(sNormalHandle);
        // Mirrors draw's condition, so mUseTexture must also keep its value between the two calls.
        if (mUseTexture) {
            GLES20.glDisableVertexAttribArray(sTexCoordHandle);
        }
        if (getAlpha() < 1.0f) {
        	GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    @Override
    public Material clone() {
    	// Copies alpha, a separate color array and texture state; the specular factor and
    	// environment flag start from their defaults in the copy, and the program is shared
    	// because it is keyed by material name.
    	AdvancedMaterial am = new AdvancedMaterial();

    	am.setAlpha(this.getAlpha());
    	am.color = this.color.clone();
    	am.mTextureRef = this.mTextureRef;
    	am.mUseTexture = this.mUseTexture;

    	return am;
    }

    @Override
    public void destroy() {
    	super.destroy();
    	// Resetting the static reference turns environment mapping off for every instance until
    	// setEnvMap is called again.
    	mEnvMapRef = -1;
    }

    public void setColor(float[] color) {
        // Stored as given, not copied, so later changes to the caller's array show on the next
        // draw, which uploads four components.
        this.color = color;
    }

    public void setTexture(int texture) {
        mTextureRef = texture;
        // Texturing turns on only for a positive texture name while the texcoord location is not
        // -1; a later call with 0 changes the reference but leaves mUseTexture as it was.
        if (sTexCoordHandle > -1) {
            if (texture > 0) {
                mUseTexture = true;
            }
        }
    }

    /**
     * Applies to every AdvancedMaterial instance, not only the one it is called on.
     */
    public static void setEnvMap(int envMap) {
        mEnvMapRef = envMap;
    }

    public void setUseEnvMap(final boolean useEnvMap) {
    	mUseEnvMap = useEnvMap;
    }

    public int getTexture() {
        return mTextureRef;
    }

    public void setSpecularFactor(final float specularFactor) {
        mSpecularFactor = specularFactor;
    }

}
