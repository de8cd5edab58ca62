/*
 * Static helpers for OpenGL ES 2.0 rendering: compiling shaders, uploading bitmaps as textures,
 * reading framebuffer pixels back and walking a spatial tree. Each texture that loadTexture
 * uploads is recorded in the shared static textures map under an ever-growing textureIndex key,
 * which lets cleanupTextures delete them all at once. Screen capture is a two-step path:
 * readPixels or readFullPixels fills an IntBuffer with RGB 565 data, then
 * createBitmapFromIntBuffer, given the same width and height, turns it into a Bitmap the right way
 * up. Every GLES20 call here needs a current GL context on the calling thread.
 */
package com.soltador.opengllib;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;

import java.nio.IntBuffer;

public class OpenGLUtil {

// Class name for log tag
 	private static final String TAG =
 	    OpenGLUtil.class.getSimpleName();
 	
  /**
   * Maps a sequential load index to a GL texture name; textureIndex is not reset by
   * cleanupTextures, so keys keep rising after a clear.
   */
  public static SparseIntArray textures = new SparseIntArray();
  private static int textureIndex = 0; 

  public OpenGLUtil() {
  }
  
  /**
   * Resets the alpha values of a node to 1.0
   * 
   * @param spatial
   * @param alpha
   */
  public static void setAlpha(Spatial spatial, float alpha) {
  	// The argument must be a Node, or this cast throws; Nodes are recursed into, and the material
  	// of every Geometry found is set to 1.0f.
  	for (Spatial child : ((Node)spatial).getChildren()) {
  		if (child instanceof Node) {
  			setAlpha(child, alpha);
  		}
  		else if (child instanceof Geometry) {
  			Geometry geometry = (Geometry) child;
  			AbstractMaterial material = (AbstractMaterial) geometry.getMaterial();
  			material.setAlpha(1.0f);
  		}
  	}
  }

  public static int loadShader(int type, String shaderCode) {
    // Create a vertex shader type (GL_VERTEX_SHADER) or a
    // fragment shader type (GL_FRAGMENT_SHADER)
    int shader = GLES20.glCreateShader(type);
    
    // Checking after each step makes an exception name the step where a GL error first appeared.
    checkGlError("create shader "+ shader);
    GLES20.glShaderSource(shader, shaderCode);
    checkGlError("shader source " + shader);
    GLES20.glCompileShader(shader);
    checkGlError("compile shader "+ shader);

    // Return the shader
    return shader;
  }
  
  public static void checkGlError(String op) {
    int error;
    // Throws on the first pending error, so this loop never runs a second time and any further
    // queued errors stay in place.
    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
      throw new RuntimeException(op + ": glError " + error);
    }
  }
  
  public static int loadTexture(Bitmap bitmap, boolean clampToEdge) {
  	return loadTexture(bitmap, clampToEdge, -1);
  }
  
  public static int loadTexture(Bitmap bitmap, boolean clampToEdge, int textureID)
  {
  	int[] textureHandle = new int[1];
  	
  	// An ID below 1, such as the -1 from the two-argument overload, asks for a new texture name;
  	// otherwise the given texture is bound and overwritten.
  	if (textureID < 1) {
  		if (bitmap.isRecycled()) {
  			Log.d(TAG, " Texture is recycled. Returning " + textures.get(textureIndex));
  			return textures.get(textureIndex);
  		}
  		
  		GLES20.glGenTextures(1, textureHandle, 0);
  		checkGlError("glGenTextures " + textureHandle[0]);
  	}
  	else {
  		textureHandle[0] = textureID;
  	}

    // glGenTextures never hands out zero as a texture name, so zero here means allocation failed.
    if (textureHandle[0] == 0)
    {
        throw new RuntimeException("Error loading texture. loadtexture");
    }

    // Bind to the texture in OpenGL
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

    // Set filtering
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
    // The mipmap min filter needs mipmap levels, which are only produced below when a bitmap is
    // supplied.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    if (clampToEdge) {
    	GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
    			GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    	GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
    			GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
    else {
    	GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
    			GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
    	GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
    			GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
    }

    // Load the bitmap into the bound texture.
    if (bitmap != null) {
    	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    	GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    	// The caller's bitmap is recycled after upload, so passing the same bitmap again takes the
    	// recycled branch above.
    	bitmap.recycle();
    }
    checkGlError("loading textures " + textureHandle);
    
    // Reused IDs are appended too, so one texture name can sit under several keys.
    textures.append(textureIndex++, textureHandle[0]);
    return textureHandle[0];
  }

  public static void deleteTexture(int textureId) {
  	int[] ids = new int[1];
  	ids[0] = textureId;
  	GLES20.glDeleteTextures(1,ids, 0);
  }

  public static void cleanupTextures() {
  	Log.v(TAG, "cleanupTextures()");
  	// Deletes by valueAt because the keys are load indices, not texture names.
  	for (int i=0;i<textures.size(); i++) {
  		deleteTexture(textures.valueAt(i));
  	}
  	textures.clear();
  }
  
  public static IntBuffer readPixels(int requestedWidth, int requestedHeight) {
  	// measure the read time
  	long t1 = System.currentTimeMillis();

  	// Calculate width/height
  	int width = 0;
  	int height = 0;
  	
  	// Zero means the full surface size. On a 1080x1920 surface a 720x720 request gives startWidth
  	// (1080-720)/2 = 180 and startHeight (1920-720)/2 = 600, a centred square; a request larger
  	// than the surface keeps the start at 0.
  	if (requestedWidth != 0 )
  		width = requestedWidth;
  	else 
  		width = GLRenderer.getWidth();
  	
  	if (requestedHeight != 0 )
  		height = requestedHeight;
  	else 
  		height = GLRenderer.getHeight();
        
    // Calculate starting height/width
    int startWidth = 0;
    int startHeight = 0;
  	
    if (width < GLRenderer.getWidth()) {
      startWidth = (GLRenderer.getWidth() - width) / 2;
    }
    
    if (height < GLRenderer.getHeight()) {
      startHeight = (GLRenderer.getHeight() - height) / 2;
    }
    
  	// allocate your buffer
  	IntBuffer rasterBuffer = IntBuffer.allocate( width * height);

  	rasterBuffer.position(0);

  	// Alignment 1 keeps rows free of padding, which 2-byte pixels at an odd width would otherwise
  	// get.
  	GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
  	checkGlError("before readPixels");

  	try {
  		// Make sure that the backbuffer is completely drawn before reading the
  		// pixel values
  		GLES20.glFinish();
  		// read the pixels
  		GLES20.glReadPixels(startWidth, startHeight, width, height,
  				GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, rasterBuffer);
  	} catch (GLException e) {
  		// Only GLException is caught here; checkGlError below still throws if a GL error is
  		// pending.
  		e.printStackTrace();
  	}

  	checkGlError("after readPixels");
  	Log.d(TAG, "readPixels " + (System.currentTimeMillis() - t1) + "ms" + " " +width + " " +  height);

  	// Return capture buffer
  	return rasterBuffer;
  }
  
  /**
   * Behaves like readPixels(0, 0): the whole surface, starting at the origin.
   */
  public static IntBuffer readFullPixels() {
    	// measure the read time
    	long t1 = System.currentTimeMillis();

    	// Calculate width/height
    	int width = GLRenderer.getWidth();
    	int height = GLRenderer.getHeight();
          
      // Calculate starting height/width
      int startWidth = 0;
      int startHeight = 0;
    	
    	// allocate your buffer
    	IntBuffer rasterBuffer = IntBuffer.allocate( width * height);

    	rasterBuffer.position(0);

    	GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
    	checkGlError("before readPixels");

    	try {
    		// Make sure that the backbuffer is completely drawn before reading the
    		// pixel values
    		GLES20.glFinish();
    		// read the pixels
    		GLES20.glReadPixels(startWidth, startHeight, width, height,
    				GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, rasterBuffer);
    	} catch (GLException e) {
    		e.printStackTrace();
    	}

    	checkGlError("after readPixels");
    	Log.d(TAG, "readPixels " + (System.currentTimeMillis() - t1) + "ms" + " " +width + " " +  height);

    	// Return capture buffer
    	return rasterBuffer;
  }
  
  /**
   * Width and height must match the values given to readPixels, or the pixel copy will not line up
   * with the buffer.
   */
  public static Bitmap createBitmapFromIntBuffer(IntBuffer intBuffer, int requestedWidth, int requestedHeight) throws OutOfMemoryError {
      /*
       * gl* functions operate on a bottom-left origin
       */
      Matrix matrix = new Matrix();
      
      // Calculate width/height
    	int width = 0;
    	int height = 0;
    	
    	if (requestedWidth != 0 )
    		width = requestedWidth;
    	else 
    		width = GLRenderer.getWidth();
    	
    	if (requestedHeight != 0 )
    		height = requestedHeight;
    	else 
    		height = GLRenderer.getHeight();
      
      // glReadPixels returns the bottom row first, so a vertical flip puts the image upright.
      matrix.preScale(1.0f, -1.0f);// y-flip
      
      intBuffer.rewind();
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
      bitmap.copyPixelsFromBuffer(intBuffer);
      intBuffer.clear();
      
      bitmap = Bitmap.createBitmap(bitmap,0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
      return bitmap;
  }
  
	/**
	 * Prints a tree structure of a given Spatial.
	 * 
	 * The maxDepth parameter limits the depth of the search.
	 * 
	 * @param spatial
	 */
	public static void printSpatialTree(Spatial spatial, int depth, int maxDepth) {
		// Each level is indented by two spaces; with maxDepth 2 the root and its direct children
		// are logged and nothing deeper.
		if (depth < maxDepth) {
			String tabs = "";
			
			for (int i=0; i<depth; i++) {
				tabs = tabs + "  ";
			}
			
			try {
				// A null spatial makes getName throw and is logged as "n/a".
				Log.d(TAG, tabs + spatial.getName());
			} 
			catch(NullPointerException npe) {
				Log.d(TAG, tabs + "n/a");
			}
			if (spatial instanceof Node) {
				Node n = (Node) spatial;
				for (int i=0; i<n.getChildCount(); i++) {
					printSpatialTree(n.getChild(i), depth+1, maxDepth);
				}
			}
		}
	}
}
