package com.soltador.opengllib.spatial;

import com.soltador.opengllib.GeometryUtil;
import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.shader.Material;

/**
 * A leaf of the scene graph: a {@link Mesh} drawn with a {@link Material}.
 */
public class Geometry
        extends Spatial {

    private static final long serialVersionUID = -2795330416384925067L;

    private Mesh mesh;

    private Material material;

    public Geometry() {
        super();
    }

    /**
     * Draws the mesh with the material. On the first draw the mesh gets its buffer objects, if
     * the renderer uses them.
     */
    @Override
    public void draw(GLRenderer renderer) {
        // A geometry missing either its mesh or its material is skipped without drawing anything.
        if (mesh == null || material == null) {
            return;
        }
        // The flag lives on the mesh, and clones share the mesh, so its buffers are set up once
        // for all of them. The flag is set even without buffer objects, so this branch runs once.
        if (!mesh.isInitiated()) {
            if (renderer.isUseVBOs()) {
                GeometryUtil.generateVBO(this, mesh);
            }
            mesh.setInitiated();
        }
        // The material must be active and drawn before the mesh, and afterDraw comes only after
        // drawMesh.
        renderer.setActiveMaterial(material);
        material.draw();
        renderer.drawMesh(mesh, worldTransform);
        material.afterDraw();
    }

    public Mesh getMesh() {
        return mesh;
    }

    public void setMesh(Mesh mesh) {
        this.mesh = mesh;
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public Spatial setMaterial(Material material) {
        this.material = material;
        return this;
    }

    /**
     * The clone shares the mesh and gets a copy of the material, so it can fade on its own. The
     * caller copies the transforms (see {@link Node#clone(String)}).
     */
    @Override
    public Geometry clone() {
        Geometry clone = new Geometry();
        clone.name = name;
        clone.visible = visible;
        clone.mesh = mesh;
        // If the material's clone gives null, the clone falls back to sharing the original
        // material.
        Material copy = material != null ? material.clone() : null;
        clone.material = copy != null ? copy : material;
        return clone;
    }

    /**
     * Resets the Java-side state of every mesh under the given node, so that a new GL context
     * builds its buffers again. Issues no GL calls.
     *
     * @param node the root of the subtree
     * @param clearMeshCache true to also empty the shared mesh cache
     */
    public static void cleanup(Node node, boolean clearMeshCache) {
        // The cache is emptied even when node is null.
        if (clearMeshCache) {
            Mesh.clearMeshCache();
        }
        if (node == null) {
            return;
        }
        // Nested nodes are walked with false, so the shared cache is emptied at most once per
        // call.
        for (Spatial child : node.getChildren()) {
            if (child instanceof Geometry) {
                Mesh mesh = ((Geometry) child).mesh;
                if (mesh != null) {
                    mesh.resetVBOs();
                }
            } else if (child instanceof Node) {
                cleanup((Node) child, false);
            }
        }
    }
}
