package com.soltador.opengllib.spatial;

import com.soltador.opengllib.shader.SimpleTexturedMaterial;

/**
 * A large plain square, seen from both sides, that hides the scene while it loads. It lies in its
 * local X-Z plane, so a quarter turn about Z puts it across the camera's view. Creating it issues
 * no GL calls.
 */
public class ScreenCover
        extends Geometry {

    private static final long serialVersionUID = 4180276349150876552L;

    /**
     * Each side runs from -2 to 2, so the square is 4 units across in local units.
     */
    private static final float HALF_SIZE = 2f;

    public ScreenCover() {
        super();
        Mesh mesh = new Mesh();
        mesh.setVertices(new float[] {
                -HALF_SIZE, 0, -HALF_SIZE,
                HALF_SIZE, 0, -HALF_SIZE,
                HALF_SIZE, 0, HALF_SIZE,
                -HALF_SIZE, 0, HALF_SIZE });
        // Every normal is +Y, the normal of the X-Z plane the square lies in.
        mesh.setNormals(new float[] { 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0 });
        mesh.setTextureCoords(new float[] { 0, 1, 1, 1, 1, 0, 0, 0 });
        // Both windings, so back-face culling keeps one of them whichever way it faces
        mesh.setIndices(new short[] { 0, 1, 2, 0, 2, 3, 0, 2, 1, 0, 3, 2 });
        setMesh(mesh);
        // Every cover gets its own new material.
        setMaterial(new SimpleTexturedMaterial());
    }
}
