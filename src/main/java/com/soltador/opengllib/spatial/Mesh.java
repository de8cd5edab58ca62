package com.soltador.opengllib.spatial;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

/**
 * Mesh holds the geometric data (vertices, normals, indices and texture
 * coordinates) of a renderable object.
 */
public class Mesh
        implements Serializable {

    private static final long serialVersionUID = 4949960005078787920L;

    /**
     * Empty identifier given to meshes that never get one; such meshes are never cached.
     */
    private static final String MESH_DEFAULT_MODIFIER = "";
    /**
     * Marks a VBO handle as not yet assigned; set by the constructor and by resetVBOs.
     */
    private static final int NOT_INIT = -1;

    // Buffers are written and read manually in writeObject/readObject
    private transient FloatBuffer     mVertexBuffer;
    private transient FloatBuffer     mTexCoordBuffer;
    private transient ShortBuffer     mIndexBuffer;
    private transient FloatBuffer     mNormalBuffer;

    /**
     * Derived in setVertices and setIndices; the raw buffer setters below leave these counts
     * unchanged.
     */
    private int             mNumVertices;
    private int             mNumIndices;

    private boolean         mHasTextureCoords;

    /** Cached mesh objects, keyed by mesh identifier */
    private static final HashMap<String, Mesh> sMeshCache = new HashMap<String, Mesh>();

    private static final String TAG = Mesh.class.getSimpleName();

    private String          mMeshIdentifier = MESH_DEFAULT_MODIFIER;
    private boolean         mInitiated;

    // If mesh has vertex buffer object
    private boolean         mHasVBO;
    private int             mVertexBufferVBO;
    private int             mIndexBufferVBO;
    private int             mNormalBufferVBO;
    private int             mTexCoordBufferVBO;

    /**
     * A new mesh has no buffers; equals, hashCode, writeObject and clone all dereference them, so
     * set vertices, normals and indices first.
     */
    public Mesh() {
        mInitiated = false;
        mHasVBO = false;
        mVertexBufferVBO =
                mIndexBufferVBO =
                        mNormalBufferVBO =
                                mTexCoordBufferVBO = NOT_INIT;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        // Counts are compared first as a cheap filter. Texture coordinates, identifier and VBO
        // handles take no part in equality.
        if ((this.mNumVertices == ((Mesh) other).mNumVertices) &&
                (this.mNumIndices == ((Mesh) other).mNumIndices)) {
            if (!this.mVertexBuffer.equals(((Mesh) other).mVertexBuffer))
                return false;
            if (!this.mNormalBuffer.equals(((Mesh) other).mNormalBuffer))
                return false;
            if (!this.mIndexBuffer.equals(((Mesh) other).mIndexBuffer))
                return false;
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Buffer.hashCode covers only the elements between position and limit, so the hash depends
        // on each buffer's current position.
        hash = 31 * hash + mVertexBuffer.hashCode();
        hash = 31 * hash + mIndexBuffer.hashCode();
        hash = 31 * hash + mNormalBuffer.hashCode();
        return hash;
    }

    /**
     * Define and custom implementation of mesh serialization
     * 
     * @param out The Output object to write to.
     * @throws IOException Any of the usual Input/Output related exceptions.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // Write order is vertices, normals, texture coords, indices, identifier. readObject reads
        // in exactly this order, so both must change together.
        out.defaultWriteObject();
        // limit is the element count, not the byte count. Position is reset so every element is
        // written; the loop reads by index and leaves the position at 0.
        int size = mVertexBuffer.limit();
        ((Buffer) mVertexBuffer).position(0);
        out.writeInt(size);
        for (int i = 0; i < size; ++i) {
            out.writeFloat(mVertexBuffer.get(i));
        }
        size = mNormalBuffer.limit();
        ((Buffer) mNormalBuffer).position(0);
        out.writeInt(size);
        for (int i = 0; i < size; ++i) {
            out.writeFloat(mNormalBuffer.get(i));
        }
        if (mTexCoordBuffer != null) {
            size = mTexCoordBuffer.limit();
            ((Buffer) mTexCoordBuffer).position(0);
            out.writeInt(size);
            for (int i = 0; i < size; ++i) {
                out.writeFloat(mTexCoordBuffer.get(i));
            }
        } else {
            // A count of 0 stands for absent texture coordinates; readObject then skips
            // setTextureCoords, so mHasTextureCoords stays as restored by defaultReadObject.
            out.writeInt(0);
        }
        size = mIndexBuffer.limit();
        ((Buffer) mIndexBuffer).position(0);
        out.writeInt(size);
        for (int i = 0; i < size; ++i) {
            out.writeShort(mIndexBuffer.get(i));
        }
        if (mMeshIdentifier != null) {
            // Written as a char count followed by two-byte chars, matching the readChar loop in
            // readObject.
            out.writeInt(mMeshIdentifier.length());
            out.writeChars(mMeshIdentifier);
        } else {
            out.writeInt(0);
        }
    }

    /**
     * Define and custom implementation of mesh serialization
     * 
     * @param in The InputStream object to read from.
     * @throws IOException Any of the usual Input/Output related exceptions.
     * @throws ClassNotFoundException Class of a serialized object cannot be
     *             found.
     */
    @SuppressWarnings("resource")
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Restores the non-transient fields first, including counts, flags and identifier; the
        // setters below then overwrite the counts from the arrays.
        in.defaultReadObject();

        int size = in.readInt();
        float[] fb = new float[size];
        for (int i = 0; i < size; ++i) {
            fb[i] = in.readFloat();
        }
        // Rebuilds a direct native-order buffer and recomputes mNumVertices from the array length.
        setVertices(fb);

        size = in.readInt();
        fb = new float[size];
        for (int i = 0; i < size; ++i) {
            fb[i] = in.readFloat();
        }
        setNormals(fb);

        size = in.readInt();
        fb = new float[size];
        for (int i = 0; i < size; ++i) {
            fb[i] = in.readFloat();
        }
        // Only a non-empty array is applied, mirroring the 0 written for a null texture buffer.
        if (fb.length > 0) {
            setTextureCoords(fb);
        }

        size = in.readInt();
        short[] ib = new short[size];
        for (int i = 0; i < size; ++i) {
            ib[i] = in.readShort();
        }
        setIndices(ib);

        // Any failure while reading the trailing identifier is logged, not thrown, so the mesh
        // still loads. mMeshIdentifier then keeps the value from defaultReadObject.
        try {
            size = in.readInt();
            if (size > 0) {
                char[] cb = new char[size];
                for (int i = 0; i < size; ++i) {
                    cb[i] = in.readChar();
                }
                mMeshIdentifier = String.valueOf(cb);
            } else {
                Log.v(TAG, "No mesh identifier found.");
                mMeshIdentifier = MESH_DEFAULT_MODIFIER;
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                Log.e(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Set the given meshIdentifier on this Mesh object.
     * @param meshIdentifier The string value to be set as the meshIdentifier.
     */
    public void setIdentifier(String meshIdentifier) {
        Log.v(TAG, "setIdentifier() " + meshIdentifier);
        if (meshIdentifier == null) {
            Log.w(TAG, "Cannot set null identifier");
            return;
        }
        this.mMeshIdentifier = meshIdentifier;
    }

    public String getMeshIdentifier() {
        return mMeshIdentifier;
    }

    public boolean isHasVBO() {
        return mHasVBO;
    }

    public boolean isInitiated() {
        return mInitiated;
    }

    public void setInitiated() {
        this.mInitiated = true;
    }

    /**
     * Method sets the vertices for this mesh
     * 
     * @param vertices new float array of vertices
     */
    public void setVertices(float vertices[]) {
        // Four bytes per float. The buffer is direct and in native byte order so it can be handed
        // to OpenGL as is.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asFloatBuffer();
        mVertexBuffer.put(vertices);
        ((Buffer) mVertexBuffer).position(0);
        // Three floats per vertex: 9 floats give 3 vertices, and 10 floats still give 3.
        mNumVertices = (vertices.length / 3);
    }

    /**
     * Method sets the normals for this mesh
     * 
     * @param normals float array of normals
     */
    public void setNormals(float normals[]) {
        ByteBuffer nbb = ByteBuffer.allocateDirect(normals.length * 4);
        nbb.order(ByteOrder.nativeOrder());
        mNormalBuffer = nbb.asFloatBuffer();
        mNormalBuffer.put(normals);
        ((Buffer) mNormalBuffer).position(0);
    }

    /**
     * Method sets the indices for this mesh
     * 
     * @param indices short array of indices used to describe the mesh while
     *            drawing
     */
    public void setIndices(short indices[]) {
        // Two bytes per short index.
        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        mIndexBuffer = ibb.asShortBuffer();
        mIndexBuffer.put(indices);
        ((Buffer) mIndexBuffer).position(0);
        // Every index counts, whatever the primitive type used to draw.
        mNumIndices = indices.length;
    }

    /**
     * Method sets the texture coordinates for this mesh
     * 
     * @param texCoords float array of texture coordinates
     */
    public void setTextureCoords(float texCoords[]) {
        ByteBuffer buf = ByteBuffer.allocateDirect(texCoords.length * 4);
        buf.order(ByteOrder.nativeOrder());
        mTexCoordBuffer = buf.asFloatBuffer();
        mTexCoordBuffer.put(texCoords);
        ((Buffer) mTexCoordBuffer).position(0);
        // Only this setter sets the flag; setTexCoordBuffer and readObject with no data leave it
        // untouched.
        mHasTextureCoords = true;
    }

    /**
     * @return the vertexBuffer
     */
    public FloatBuffer getVertexBuffer() {
        return mVertexBuffer;
    }

    /**
     * @return the indexBuffer
     */
    public ShortBuffer getIndexBuffer() {
        return mIndexBuffer;
    }

    /**
     * @return the normalBuffer
     */
    public FloatBuffer getNormalBuffer() {
        return mNormalBuffer;
    }

    /**
     * @return number of vertices in the mesh
     */
    public int getNumVertices() {
        return mNumVertices;
    }

    /**
     * @return number of indices in the mesh
     */
    public int getNumIndices() {
        return mNumIndices;
    }

    /**
     * @param vertexBuffer the vertexBuffer to set
     */
    public void setVertexBuffer(FloatBuffer vertexBuffer) {
        // Replaces the buffer only; mNumVertices is not recomputed.
        mVertexBuffer = vertexBuffer;
    }

    /**
     * @param indexBuffer the indexBuffer to set
     */
    public void setIndexBuffer(ShortBuffer indexBuffer) {
        mIndexBuffer = indexBuffer;
    }

    /**
     * @param normalBuffer the normalBuffer to set
     */
    public void setNormalBuffer(FloatBuffer normalBuffer) {
        mNormalBuffer = normalBuffer;
    }

    /**
     * @return the texCoordBuffer
     */
    public FloatBuffer getTexCoordBuffer() {
        return mTexCoordBuffer;
    }

    /**
     * @param textureBuffer the texCoordBuffer to set
     */
    public void setTexCoordBuffer(FloatBuffer textureBuffer) {
        mTexCoordBuffer = textureBuffer;
    }

    @Override
    public Mesh clone() {
        // duplicate() shares the element data but gives independent position and limit. Writes
        // through one mesh's buffers are seen by the clone.
        Mesh mesh = new Mesh();
        mesh.mInitiated = mInitiated;
        mesh.mMeshIdentifier = mMeshIdentifier;
        mesh.mVertexBuffer = mVertexBuffer.duplicate();
        mesh.mIndexBuffer = mIndexBuffer.duplicate();
        mesh.mNormalBuffer = mNormalBuffer.duplicate();
        mesh.mTexCoordBuffer = mTexCoordBuffer != null ? mTexCoordBuffer.duplicate() : null;
        mesh.mNumVertices = mNumVertices;
        mesh.mNumIndices = mNumIndices;
        mesh.mHasTextureCoords = mHasTextureCoords;
        mesh.mHasVBO = mHasVBO;
        // The handles are copied, so both meshes refer to the same GL buffer objects.
        mesh.mVertexBufferVBO = mVertexBufferVBO;
        mesh.mIndexBufferVBO = mIndexBufferVBO;
        mesh.mNormalBufferVBO = mNormalBufferVBO;
        mesh.mTexCoordBufferVBO = mTexCoordBufferVBO;
        return mesh;
    }

    /**
     * @return the vertexBufferVBO
     */
    public int getVertexBufferVBO() {
        return mVertexBufferVBO;
    }

    /**
     * @param vertexBufferVBO the vertexBufferVBO to set
     */
    public void setVertexBufferVBO(int vertexBufferVBO) {
        this.mVertexBufferVBO = vertexBufferVBO;
    }

    /**
     * @return the indexBufferVBO
     */
    public int getIndexBufferVBO() {
        return mIndexBufferVBO;
    }

    /**
     * @param indexBufferVBO the indexBufferVBO to set
     */
    public void setIndexBufferVBO(int indexBufferVBO) {
        this.mIndexBufferVBO = indexBufferVBO;
    }

    /**
     * @return the normalBufferVBO
     */
    public int getNormalBufferVBO() {
        return mNormalBufferVBO;
    }

    /**
     * @param normalBufferVBO the normalBufferVBO to set
     */
    public void setNormalBufferVBO(int normalBufferVBO) {
        this.mNormalBufferVBO = normalBufferVBO;
    }

    /**
     * @return the texCoordBufferVBO
     */
    public int getTexCoordBufferVBO() {
        return mTexCoordBufferVBO;
    }

    /**
     * @param textureBufferVBO the texCoordBufferVBO to set
     */
    public void setTexCoordBufferVBO(int textureBufferVBO) {
        this.mTexCoordBufferVBO = textureBufferVBO;
    }

    /**
     * @param hasVBO the hasVBO to set
     */
    public void setHasVBO(boolean hasVBO) {
        this.mHasVBO = hasVBO;
    }

    /**
     * @return the hasTextureCoords
     */
    public boolean isHasTextureCoords() {
        return mHasTextureCoords;
    }

    /** Reset all VBO flags and VBO values to default */
    public void resetVBOs() {
        // Also clears mInitiated, so the mesh is treated as not yet set up.
        mHasVBO = false;
        mInitiated = false;
        mVertexBufferVBO =
                mIndexBufferVBO =
                        mNormalBufferVBO =
                                mTexCoordBufferVBO = NOT_INIT;
    }

    /** Clear cached mesh objects */
    public static void clearMeshCache() {
        sMeshCache.clear();
    }

    /** Return a cached mesh with the given identifier, if it exists.
     * @param mesh A mesh, whose cached equivalent is required.
     * @return A mesh object, from the cached HashMap, with the given identifier, if it exists.
     *         null, in all other cases.
     */
    public static Mesh getCachedMesh(Mesh mesh) {
        if (mesh == null) {
            return null;
        }
        // Lookup is by identifier only. Any mesh with the same identifier maps to the same cached
        // instance.
        return sMeshCache.get(mesh.getMeshIdentifier());
    }

    /** Check if the mesh, with the given identifier has been cached or not.
     * @param mesh A mesh, whose cached equivalent is required.
     * @return true, if the mesh, with the given identifier has been cached.
     *         false, in all other cases.
     */
    public static boolean isMeshCached(Mesh mesh) {
        if (mesh == null) {
            return false;
        }
        return (getCachedMesh(mesh) != null);
    }

    /** Cache a mesh, into the static mesh hashmap, if the given
     * mesh is not null and its identifier is neither null nor empty. An already cached mesh
     * with the same identifier is replaced.
     * @param mesh The mesh object that needs to be cached.
     * @return true, if the mesh was cached.
     *         false, in all other cases.
     */
    public static boolean cacheMeshConditionally(Mesh mesh) {
        // Put overwrites an earlier entry with the same identifier. The map is static and
        // unsynchronized.
        if ((mesh != null) && (mesh.getMeshIdentifier() != null)
                && !MESH_DEFAULT_MODIFIER.equals(mesh.getMeshIdentifier())) {
            sMeshCache.put(mesh.getMeshIdentifier(), mesh);
            return true;
        }
        return false;
    }
}
