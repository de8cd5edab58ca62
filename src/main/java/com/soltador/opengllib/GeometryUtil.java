package com.soltador.opengllib;

import android.opengl.GLES20;
import android.util.Log;

import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Mesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Geometry utilities
 *
 * <ul>
 * <li>Process geometries to avoid duplicate meshes</li>
 * <li>Generate buffer objects for a mesh for performance gains</li>
 * </ul>
 *
 *
 */
public class GeometryUtil {

    // Class name for log tag
  	private static final String TAG = GeometryUtil.class.getSimpleName();
  	
    /**
     * Generate buffer objects for a mesh
     * 
     * @param geometry
     * @param m
     */
    public static void generateVBO(Geometry geometry, Mesh m) {
        // Four buffer ids with texture coordinates, otherwise three: vertices, indices, normals
        // and optionally texture coordinates, in that order.
        int[] vboBufferIds = m.isHasTextureCoords() ? new int[4] : new int[3];
        try {
            GLES20.glGenBuffers(vboBufferIds.length, vboBufferIds, 0);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboBufferIds[0]);
            // VERTICES
            if (m.getVertexBuffer().capacity() == 0) {
                Log.w(TAG, "Warning: Vertex buffer is empty " + m);
            }
            FloatBuffer fb = m.getVertexBuffer();
            // The buffer is rewound because glBufferData reads from the current position.
            fb.position(0);
            // glBufferData creates and initializes a buffer object's data
            // store.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, fb.capacity() * 4, fb,
                    GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            // INDICES
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vboBufferIds[1]);
            // Indices are sized at 2 bytes each, so the index buffer is taken to hold shorts; 90
            // indices upload 180 bytes.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, m.getIndexBuffer().capacity() * 2,
                    m.getIndexBuffer(), GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            if (m.getIndexBuffer().capacity() == 0) {
                Log.w(TAG, "Warning: Index buffer is empty " + m);
            }

            // NORMALS
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboBufferIds[2]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, m.getNormalBuffer().capacity() * 4,
                    m.getNormalBuffer(), GLES20.GL_STATIC_DRAW);
            if (m.getNormalBuffer().capacity() == 0) {
                Log.w(TAG, "Warning: Normal buffer is empty " + m);
            }

            // TEXTURES
            if (vboBufferIds.length == 4) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboBufferIds[3]);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, m.getTexCoordBuffer().capacity() * 4,
                        m.getTexCoordBuffer(), GLES20.GL_STATIC_DRAW);
                if (m.getTexCoordBuffer().capacity() == 0) {
                    Log.w(TAG, "Warning: Texture coord buffer is empty " + m);
                }
            }

            // Unbinds the normal or texture buffer left bound above, so later draws do not pick it
            // up.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        } catch (Exception e) {
            // On an Exception the mesh is marked as having no VBO and the method returns quietly;
            // the ids already generated are not assigned to the mesh.
            Log.w(TAG, "generateVBO() Generation of VBO for: " + geometry.getName() + " was" +
                    " unsuccessful with message: " + e.getMessage());

            // generation of VBO's failed
            m.setHasVBO(false);
            return;
        } catch (Throwable t) {
            // Any other Throwable marks the mesh the same way but is rethrown to the caller.
            Log.w(TAG, "generateVBO() Generation of VBO for: " + geometry.getName() + " was" +
                    " unsuccessful with message: ");

            // generation of VBO's failed
            m.setHasVBO(false);
            throw t;
        }

        Log.v(TAG, "generateVBO() Successfully generated VBO for: " + geometry.getName());
        // assign to actual mesh
        m.setVertexBufferVBO(vboBufferIds[0]);
        m.setIndexBufferVBO(vboBufferIds[1]);
        m.setNormalBufferVBO(vboBufferIds[2]);
        if (vboBufferIds.length == 4)
            m.setTexCoordBufferVBO(vboBufferIds[3]);

        // generation has succeeded
        m.setHasVBO(true);
    }

    /**
     * Processes the mesh of the provided geometry to avoid duplicate meshes in memory.
     * 
     * @param geometry
     */
    public static void processMeshDuplicates(Geometry geometry) {
        Mesh m = geometry.getMesh();
        //  Do nothing if geometry has no mesh
        if (m == null)
            return;

        // A cached equal mesh replaces this geometry's own mesh, so geometries with the same data
        // share one instance.
        Mesh cached = Mesh.getCachedMesh(m);
        if (cached != null) {
            geometry.setMesh(cached);
        } else {
            if (!Mesh.cacheMeshConditionally(m)) {
                Log.w(TAG, "Could not cache mesh.");
            }
        }
    }

    /**
     * Generate a Vertex Buffer Object (VBO) for the provided mesh object.
     *
     * @param mesh
     */
    public static void generateVBOInterleaved(Mesh mesh) {

        int[] vboBufferIds = new int[2];

        GLES20.glGenBuffers(vboBufferIds.length, vboBufferIds, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboBufferIds[0]);

        int numVertices = mesh.getNumVertices();
        boolean hasTextureCoords = mesh.isHasTextureCoords();

        float[] interleavedArray;

        // Interleave the vertex buffer, normal buffer and texture coordinate
        // buffer for better performance
        if (hasTextureCoords) {
            // Each vertex takes 8 floats (position 3, normal 3, texture 2), or 6 without texture
            // coordinates; 100 vertices give 800 or 600 floats.
            interleavedArray = new float[numVertices * 8];
        } else {
            interleavedArray = new float[numVertices * 6];
        }
        int count = 0;

        // Interleave the buffers
        for (int i = 0; i < numVertices; i++) {
            // Absolute get(i) reads ignore the buffer positions, so the source buffers need no
            // rewind.
            interleavedArray[count++] = mesh.getVertexBuffer().get(i * 3 + 0);
            interleavedArray[count++] = mesh.getVertexBuffer().get(i * 3 + 1);
            interleavedArray[count++] = mesh.getVertexBuffer().get(i * 3 + 2);

            // Add normal vector coordinates
            interleavedArray[count++] = mesh.getNormalBuffer().get(i * 3 + 0);
            interleavedArray[count++] = mesh.getNormalBuffer().get(i * 3 + 1);
            interleavedArray[count++] = mesh.getNormalBuffer().get(i * 3 + 2);

            // Add texture coordinates
            if (hasTextureCoords) {
                interleavedArray[count++] = mesh.getTexCoordBuffer().get(i * 2 + 0);
                interleavedArray[count++] = mesh.getTexCoordBuffer().get(i * 2 + 1);
            }
        }

        // The direct buffer uses native byte order; GL reads this memory as is, so 4 bytes per
        // float.
        ByteBuffer bb = ByteBuffer.allocateDirect(interleavedArray.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer interleavedBuffer = bb.asFloatBuffer();
        interleavedBuffer.put(interleavedArray);
        interleavedBuffer.position(0);

        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, interleavedArray.length*4, interleavedBuffer,
                GLES20.GL_STATIC_DRAW);

        // Use same VBO id for making the interleaved array vbo;
        mesh.setVertexBufferVBO(vboBufferIds[0]);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vboBufferIds[1]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.getIndexBuffer().capacity()*2,
                mesh.getIndexBuffer(), GLES20.GL_STATIC_DRAW);
        mesh.setIndexBufferVBO(vboBufferIds[1]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        if (mesh.getIndexBuffer().capacity() == 0) {
            Log.w(TAG, "Warning: Index buffer is empty " + mesh);
        }

        // Finally the mesh's buffers are very much unnecessary from now on
        if (mesh.isHasTextureCoords()) {
            mesh.getTexCoordBuffer().limit(0);
            mesh.setTexCoordBuffer(null);
        }
        mesh.getNormalBuffer().limit(0);
        mesh.setNormalBuffer(null);
        mesh.getIndexBuffer().limit(0);
        mesh.setIndexBuffer(null);
        mesh.getVertexBuffer().limit(0);
        mesh.setVertexBuffer(null);
        mesh.setHasVBO(true);

    }
}
