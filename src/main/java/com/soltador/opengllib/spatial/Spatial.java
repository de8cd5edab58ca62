package com.soltador.opengllib.spatial;

import android.opengl.Matrix;

import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.shader.Material;

import java.io.Serializable;
import java.util.Arrays;

/**
 * <code>Spatial</code> defines the base class for scene graph nodes. It
 * maintains a link to a parent, it's local transforms and the world's
 * transforms.
 */
public abstract class Spatial
        implements Serializable {

    private static final long serialVersionUID = 8487638723817506751L;

    protected String name;

    protected Spatial parent;

    protected boolean visible = true;

    /**
     * All matrices are 16 floats.
     */
    protected float[] worldTransform;
    private float[] localTransform;
    private final float[] inverseTransform;
    private final Vector3f localTranslation;
    private final Vector3f worldTranslation;
    private Quaternion localRotation;
    private final Quaternion worldRotation;

    /**
     * Contructor initializes matrices and vectors.
     */
    public Spatial() {
        localTranslation = new Vector3f();
        localRotation = new Quaternion();
        inverseTransform = new float[16];

        localTransform = new float[16];
        worldTransform = new float[16];
        worldTranslation = new Vector3f();
        worldRotation = new Quaternion();

        Matrix.setIdentityM(localTransform, 0);
        Matrix.setIdentityM(worldTransform, 0);
        // The inverse of the identity is the identity, so the inverse starts as identity.
        Matrix.invertM(inverseTransform, 0, worldTransform, 0);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Spatial)) {
            return false;
        }
        Spatial that = (Spatial) other;
        // Parent equality is compared too, so equals and hashCode walk the whole ancestor chain.
        if (!(this.visible == that.visible))
            return false;
        if (!Arrays.equals(this.localTransform, that.localTransform))
            return false;
        if (!Arrays.equals(this.worldTransform, that.worldTransform))
            return false;
        if (!Arrays.equals(this.inverseTransform, that.inverseTransform))
            return false;
        if (this.localTranslation != null ? !this.localTranslation.equals(that.localTranslation)
                : that.localTranslation != null)
            return false;
        if (this.worldTranslation != null ? !this.worldTranslation.equals(that.worldTranslation)
                : that.worldTranslation != null)
            return false;
        if (this.localRotation != null ? !this.localRotation.equals(that.localRotation)
                : that.localRotation != null)
            return false;
        if (this.worldRotation != null ? !this.worldRotation.equals(that.worldRotation)
                : that.worldRotation != null)
            return false;
        if (this.name != null ? !this.name.equals(that.name) : that.name != null)
            return false;
        return parent != null ? parent.equals(that.parent) : that.parent == null;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash = 31 * hash + Arrays.hashCode(localTransform);
        hash = 31 * hash + Arrays.hashCode(worldTransform);
        hash = 31 * hash + Arrays.hashCode(inverseTransform);
        hash = 31 * hash + (localTranslation != null ? localTranslation.hashCode() : 0);
        hash = 31 * hash + (worldTranslation != null ? worldTranslation.hashCode() : 0);
        hash = 31 * hash + (localRotation != null ? localRotation.hashCode() : 0);
        hash = 31 * hash + (worldRotation != null ? worldRotation.hashCode() : 0);
        hash = 31 * hash + (name != null ? name.hashCode() : 0);
        hash = 31 * hash + (visible ? 1 : 0);
        hash = 31 * hash + (parent != null ? parent.hashCode() : 0);
        return hash;
    }

    /**
     * @return the name of this spatial.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of this spatial
     * 
     * @param name The name of this spatial
     * @return This spatial
     */
    public Spatial setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * <code>getLocalTransform</code> retrieves the local matrix transform of
     * this spatial.
     *
     * @return the local matrix transform of this spatial.
     */
    public float[] getLocalTransform() {
        // Rebuilt from rotation and translation on each call, with translation written to indices
        // 3, 7 and 11.
        localRotation.toRotationMatrix(localTransform);
        localTransform[3] = localTranslation.getX();
        localTransform[7] = localTranslation.getY();
        localTransform[11] = localTranslation.getZ();
        return localTransform;
    }

    /**
     * <code>setLocalTransform</code> is used to set the local matrix transform
     * of this spatial. This is the matrix that contains rotation/translation
     * information relative to the parent.
     *
     * @param localMatrix the matrix to set as the local transform.
     * @return This spatial
     */
    public Spatial setLocalTransform(float[] localMatrix) {
        // Stores the caller's array itself; later calls to getLocalTransform overwrite its
        // contents.
        localTransform = localMatrix;
        localTranslation.set(localMatrix[3], localMatrix[7], localMatrix[11]);
        float w, x, y, z;
        // Trace of the rotation part. For the identity it is 3, so w4 = sqrt(4) * 2 = 4, w = 1 and
        // x, y, z = 0.
        float diagonal = localMatrix[0] + localMatrix[5] + localMatrix[10];
        // Rotation matrix to quaternion, branching on the largest diagonal term
        if (diagonal > 0) {
            double w4 = Math.sqrt(diagonal + 1.0) * 2.0;
            w = (float) (0.25 * w4);
            x = (float) ((localMatrix[9] - localMatrix[6]) / w4);
            y = (float) ((localMatrix[2] - localMatrix[8]) / w4);
            z = (float) ((localMatrix[4] - localMatrix[1]) / w4);
        } else if ((localMatrix[0] > localMatrix[5]) & (localMatrix[0] > localMatrix[10])) {
            double x4 = Math.sqrt(localMatrix[0] + 1.0 - localMatrix[5]
                    - localMatrix[10]) * 2.0;
            w = (float) ((localMatrix[9] - localMatrix[6]) / x4);
            x = (float) (0.25 * x4);
            y = (float) ((localMatrix[1] + localMatrix[4]) / x4);
            z = (float) ((localMatrix[2] + localMatrix[8]) / x4);
        } else if (localMatrix[5] > localMatrix[10]) {
            double y4 = Math.sqrt(localMatrix[5] + 1.0 - localMatrix[0]
                    - localMatrix[10]) * 2.0;
            w = (float) ((localMatrix[2] - localMatrix[8]) / y4);
            x = (float) ((localMatrix[1] + localMatrix[4]) / y4);
            y = (float) (0.25 * y4);
            z = (float) ((localMatrix[6] + localMatrix[9]) / y4);
        } else {
            double z4 = Math.sqrt(localMatrix[10] + 1.0 - localMatrix[0]
                    - localMatrix[5]) * 2.0;
            w = (float) ((localMatrix[4] - localMatrix[1]) / z4);
            x = (float) ((localMatrix[2] + localMatrix[8]) / z4);
            y = (float) ((localMatrix[6] + localMatrix[9]) / z4);
            z = (float) (z4 * 0.25);
        }
        // A new quaternion replaces the old one, so references from earlier getLocalRotation calls
        // no longer track this spatial.
        localRotation = new Quaternion(x, y, z, w);

        return this;
    }

    /**
     * <code>updateTransforms</code> recomputes the world translation, world
     * rotation and world transform of this spatial from its local values and
     * the world state of its parent.
     */
    public void updateTransforms() {
        // Without a parent, world translation equals local translation and worldRotation equals
        // localRotation.
        worldTranslation.set(localTranslation);
        if (parent != null) {
            parent.worldRotation.mult(localRotation, worldRotation);
            // Rotates the local offset into the parent's frame before adding the parent's world
            // position.
            parent.worldRotation.multLocal(worldTranslation);
            worldTranslation.addLocal(parent.worldTranslation);
        } else {
            worldRotation.set(localRotation);
        }

        Matrix.setIdentityM(worldTransform, 0);
        Matrix.translateM(worldTransform, 0,
                worldTranslation.getX(),
                worldTranslation.getY(),
                worldTranslation.getZ());
        // Write the inverted rotation into the matrix, then restore the rotation
        worldRotation.inverseLocal()
                .toRotationMatrix(worldTransform);
        // Inverting again restores worldRotation, which children read in their own
        // updateTransforms.
        worldRotation.inverseLocal();
    }

    /**
     * <code>getLocalRotation</code> retrieves the local rotation of this
     * spatial.
     *
     * @return the local rotation of this spatial.
     */
    public Quaternion getLocalRotation() {
        return localRotation;
    }

    /**
     * <code>setLocalRotation</code> sets the local rotation of this spatial
     * based on a Quaternion that is passed in.
     *
     * @param quaternion the new rotation of this spatial.
     * @return This spatial
     */
    public Spatial setLocalRotation(Quaternion quaternion) {
        // Copies into the existing quaternion rather than keeping the caller's instance.
        localRotation.set(quaternion);
        return this;
    }

    /**
     * <code>getLocalTranslation</code> retrieves the local translation of this
     * spatial.
     *
     * @return the local translation of this spatial.
     */
    public Vector3f getLocalTranslation() {
        return localTranslation;
    }

    /**
     * <code>setLocalTranslation</code> sets the local translation of this
     * spatial.
     * 
     * @param localTranslation the local translation of this spatial.
     * @return This spatial
     */
    public Spatial setLocalTranslation(Vector3f localTranslation) {
        // Copies the values; the caller's vector is not kept.
        this.localTranslation.set(localTranslation);
        return this;
    }

    /**
     * <code>rotate</code> rotates a spatial by the given angles.
     * 
     * @param yAngle The first rotation angle passed to Quaternion#fromAngles.
     * @param xAngle The second rotation angle passed to Quaternion#fromAngles.
     * @param zAngle The third rotation angle passed to Quaternion#fromAngles.
     * @return This spatial
     */
    public Spatial rotate(float yAngle, float xAngle, float zAngle) {
        Quaternion temp = new Quaternion();
        temp.fromAngles(yAngle, xAngle, zAngle);
        rotate(temp);
        return this;
    }

    /**
     * <code>rotate</code> modifies this spatial's orientation by rotating it by
     * the given quaternion amount.
     * 
     * @param quat The quaternion rotation to apply to the spatial.
     * @return This spatial
     */
    public Spatial rotate(Quaternion quat) {
        // Composes the new rotation onto the current one, then refreshes world transforms; on a
        // Node this refreshes the subtree.
        localRotation.multLocal(quat);
        updateTransforms();
        return this;
    }

    /**
     * Return true if this spatial is flagged as visible.
     * 
     * @return true if this spatial is flagged as visible.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Set if this spatial should be visible in the scene.
     * If set to false the spatial should be skipped during rendering,
     * if set to true the spatial should be rendered.
     * 
     * @param visible if this spatial is visible
     * @return This spatial
     */
    public Spatial setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * @return the parent node of this spatial.
     */
    public Spatial getParent() {
        return parent;
    }

    /**
     * <code>setParent</code> sets the parent of this spatial.
     *
     * @param parent the parent of this spatial.
     * @return This spatial
     */
    public Spatial setParent(Spatial parent) {
        // Only the reference is set; no child list is updated. Use Node.attachChild to keep both
        // sides consistent.
        this.parent = parent;
        return this;
    }

    /**
     * Renders this spatial.
     * 
     * @param renderer The renderer that renders this spatial
     */
    public abstract void draw(GLRenderer renderer);

    /** Apply a material to be used when drawing this spatial
     * 
     * @param material material handler
     * @return This spatial
     */
    public abstract Spatial setMaterial(Material material);
}
