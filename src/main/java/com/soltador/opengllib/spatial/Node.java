package com.soltador.opengllib.spatial;

import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.shader.Material;

import java.util.ArrayList;
import java.util.List;

/**
 * A node holds zero or more spatial objects, either {@link Node}s or
 * {@link Geometry}s. The Node class is a generic holder of hierarchical
 * relationships and can be used to lump logical groups together.
 */
public class Node
        extends Spatial {

    private static final long serialVersionUID = 631666328487668184L;

    private final List<Spatial> children = new ArrayList<Spatial>();

    /**
     * Constructor creates a node without a name.
     */
    public Node() {
        super();
    }

    /**
     * Constructor takes a node name as a parameter.
     * 
     * @param name the name of the node
     */
    public Node(String name) {
        this.name = name;
    }

    @Override
    public void draw(GLRenderer renderer) {

        // Locks this node while iterating children for drawing.
        synchronized (this) {
            if (visible) {
                for (Spatial spatial : children) {
                    // Null and invisible children are skipped; an invisible child node hides its
                    // whole subtree.
                    if (spatial == null || !spatial.visible) {
                        continue;
                    }
                    spatial.draw(renderer);
                }
            }
        }
    }

    @Override
    public void updateTransforms() {
        super.updateTransforms();
        // The parent updates first so children read its fresh world rotation and translation.
        synchronized (this) {
            for (Spatial spatial : children) {
                spatial.updateTransforms();
            }
        }
    }

    @Override
    public Node clone() {
        return clone(this.name);
    }

    /**
     * Clones all geometry in scene graph, using new node name
     * 
     * @param newNodeName The name to set on the invoking Node.
     * @return a clone of the caller Object.
     */
    public Node clone(final String newNodeName) {
        // The clone gets the same parent reference but is not added to that parent's child list.
        Node clone = new Node();
        clone.setParent(this.getParent());
        clone.name = newNodeName;
        // Local transform, rotation and translation are copied so the clone does not share them
        // with this node.
        clone.setLocalTransform(this.getLocalTransform().clone());
        clone.setLocalRotation(this.getLocalRotation().clone());
        clone.setLocalTranslation(this.getLocalTranslation().clone());

        // Only Geometry and Node children are copied; any other Spatial subclass is left out of
        // the clone.
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof Geometry) {
                Geometry geo = ((Geometry) children.get(i)).clone();
                geo.setLocalTransform(children.get(i).getLocalTransform().clone());
                geo.setLocalRotation(children.get(i).getLocalRotation().clone());
                geo.setLocalTranslation(children.get(i).getLocalTranslation().clone());
                clone.attachChild(geo);
            } else if (children.get(i) instanceof Node) {
                // Nested nodes keep their own names; only the top clone is renamed.
                Node node = ((Node) children.get(i)).clone(children.get(i).getName());
                clone.attachChild(node);
            }
        }
        return clone;
    }

    /**
     * <code>attachChild</code> attaches a child to this node. This node becomes
     * the child's parent. If the child already had a parent, it is detached
     * from that former parent.
     *
     * @param child the child to attach to this node.
     */
    public void attachChild(Spatial child) {
        attachChild(child, -1);
    }

    /**
     * <code>attachChildAfter</code> attaches a child to this node directly
     * after another child. This node becomes the children's parent. If the
     * child already had a parent, it is detached from that former parent.
     *
     * @param child the child to attach to this node.
     * @param afterChild the child to attach after
     */
    public void attachChildAfter(Spatial child, Spatial afterChild) {
        if (child != null && child.getParent() != null) {
            ((Node) child.getParent()).detachChild(child);
        }
        // If afterChild is not a child, indexOf returns -1, so the new child is inserted at index
        // 0.
        synchronized (this) {
            attachChild(child, children.indexOf(afterChild) + 1);
        }
    }

    /**
     * <code>attachChild</code> attaches a child to this node at a particular
     * index. This node becomes the children's parent. If the child already had
     * a parent, it is detached from that former parent.
     *
     * @param child the child to attach to this node.
     * @param index the index to add the child at, or -1 to append it
     */
    public void attachChild(Spatial child, int index) {
        if (child == null) {
            return;
        }
        // The former parent is cast to Node; a non-Node parent throws ClassCastException.
        if (child.getParent() != null) {
            ((Node) child.getParent()).detachChild(child);
        }

        // An index beyond the child count makes List.add throw IndexOutOfBoundsException.
        synchronized (this) {
            if (index > -1) {
                children.add(index, child);
            } else {
                children.add(child);
            }

            child.setParent(this);
        }
    }

    /**
     * <code>detachChild</code> removes a given child from the node and sets
     * the child's parent to null.
     *
     * @param child the child to remove.
     */
    public synchronized void detachChild(Spatial child) {
        // The parent is cleared even when the child was not in this node's list.
        children.remove(child);
        child.setParent(null);
    }

    /**
     * <code>detachAll</code> removes all children attached to this
     * node.
     */
    public synchronized void detachAll() {
        // Parents are cleared before the list is emptied so no child still points here.
        for (Spatial child : children) {
            child.setParent(null);
        }
        children.clear();
    }

    /**
     * <code>getChild</code> returns a child at a given index.
     *
     * @param i The index to retrieve the child from.
     * @return the child at the supplied index.
     */
    public Spatial getChild(int i) {
        return children.get(i);
    }

    /**
     * <code>getChildNamed</code> returns a child defined by a given name. The
     * first child with a matching name is returned. If no child with the given
     * name is found, null is returned.
     *
     * @param name The name of the child to retrieve.
     * @param recursive true to also search the children of child nodes.
     * @return The child with the given name, or null if not found.
     */
    public Spatial getChildNamed(String name, boolean recursive) {
        Spatial found = null;
        for (Spatial child : children) {
            // A nameless child aborts the search with an exception instead of being skipped.
            if (child.getName() == null) {
                throw new NullPointerException("The child is missing a name");
            }
            if (child.getName().equals(name)) {
                found = child;
            } else if (recursive && child instanceof Node) {
                // Depth first: a match in an earlier subtree wins over a later direct child.
                found = ((Node) child).getChildNamed(name, recursive);
            }
            if (found != null) {
                break;
            }
        }
        return found;
    }

    /**
     * @return the children of this node.
     */
    public List<Spatial> getChildren() {
        // Returns the live list; changing it bypasses the parent bookkeeping in attachChild and
        // detachChild.
        return children;
    }

    /**
     * @return the number of children this node maintains.
     */
    public int getChildCount() {
        return children != null ? children.size() : 0;
    }

    @Override
    public Spatial setMaterial(Material material) {
        // The material is passed down to every child; the node itself keeps none.
        for (Spatial child : children) {
            child.setMaterial(material);
        }
        return this;
    }
}
