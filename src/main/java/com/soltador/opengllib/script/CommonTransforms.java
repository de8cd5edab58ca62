/*
 * Builds ScriptedTransform objects that fade a spatial's alpha in or out, for script states such
 * as HideSpatial to carry. showSpatial and hideSpatial read the starting alpha from the spatial's
 * material and, for a fixed set of names compared ignoring case, also set the spatial's visibility
 * flag at once. The forced variants take the starting alpha as an argument and set start and end
 * visibility on the transform instead. Several methods return null when there is nothing to fade,
 * and ScriptStateTransforms skips such null entries, so callers can pass the result straight in.
 */
package com.soltador.opengllib.script;

import android.util.Log;

import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Spatial;

/**
 * A utility class containing some authored commonly-used scripted transforms
 */
public class CommonTransforms {

    // NOTE: arrows and rotation indicators listed below also have their visibility flag
    // toggled directly by showSpatial() and hideSpatial()

    private static final String TAG = CommonTransforms.class.getSimpleName();

    /**
     * Returns a fade from the material's current alpha to the given target. The transform's own
     * visible flags are left unset, so only the name check below changes visibility.
     */
    public static ScriptedTransform showSpatial(final Spatial s, float to) {
        Log.d(TAG, "Show spatial " + s.getName());
        // Only the 33 listed names, compared ignoring case, get their visibility flag set to true
        // here, immediately rather than when the fade ends. Any other spatial keeps whatever flag
        // it already has.
        if (    s.getName().equalsIgnoreCase("Arrow_Back_Right")
                || s.getName().equalsIgnoreCase("Arrow_Back_Left")
                || s.getName().equalsIgnoreCase("Arrow_Front_Right")
                || s.getName().equalsIgnoreCase("Arrow_Front_Left")
                || s.getName().equalsIgnoreCase("Arrows_Back_Up")
                || s.getName().equalsIgnoreCase("Arrows_Front_Up")
                || s.getName().equalsIgnoreCase("Arrows_Back_Down")
                || s.getName().equalsIgnoreCase("Arrows_Front_Down")

                || s.getName().equalsIgnoreCase("RotationGreenRight")
                || s.getName().equalsIgnoreCase("RotationGreenLeft")
                || s.getName().equalsIgnoreCase("_0-0034_RotationRedLeft_1")
                || s.getName().equalsIgnoreCase("_0-0034_RotationRedRight_1")

                || s.getName().equalsIgnoreCase("_0-0064_PilHor_1")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_2")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_3")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_4")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_5")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_6")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_7")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_8")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_1")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_2")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_3")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_4")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_5")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_6")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_7")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_8")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_9")


                || s.getName().equalsIgnoreCase("Arrow_X_Left")
                || s.getName().equalsIgnoreCase("Arrow_X_Right")
                || s.getName().equalsIgnoreCase("Arrow_Y_Front")
                || s.getName().equalsIgnoreCase("Arrow_Y_Back")) {
            Log.d(TAG, "ShowSpatial inside if " + s.getName());
            s.setVisible(true);
        }

        ScriptedTransform transform = new ScriptedTransform("showSpatial");
        transform.setSpatial(s);
        // Starting from the material's present alpha makes the fade begin at what is currently
        // drawn. The casts require s to be a Geometry whose material is an AbstractMaterial,
        // otherwise a ClassCastException is thrown.
        transform.setStartAlpha(((AbstractMaterial) ((Geometry) s).getMaterial()).getAlpha());
        transform.setEndAlpha(to);
        return transform;
    }

    /**
     * A script transform that starts making a spatial invisible
     *
     * @param s the spatial to hide
     * @return the transform, or null if the spatial is already fully transparent
     */
    public static ScriptedTransform hideSpatial(final Spatial s) {

        // The transform is created before the checks and is simply dropped when null is returned.
        ScriptedTransform transform = new ScriptedTransform("hideSpatial");
        Log.d(TAG, "hideSpatial " + s.getName());

        // The same names as showSpatial, so each one hidden here is made visible there again.
        if (   s.getName().equalsIgnoreCase("Arrow_Back_Right")
                || s.getName().equalsIgnoreCase("Arrow_Back_Left")
                || s.getName().equalsIgnoreCase("Arrow_Front_Right")
                || s.getName().equalsIgnoreCase("Arrow_Front_Left")
                || s.getName().equalsIgnoreCase("Arrows_Back_Up")
                || s.getName().equalsIgnoreCase("Arrows_Front_Up")
                || s.getName().equalsIgnoreCase("Arrows_Back_Down")
                || s.getName().equalsIgnoreCase("Arrows_Front_Down")

                || s.getName().equalsIgnoreCase("RotationGreenRight")
                || s.getName().equalsIgnoreCase("RotationGreenLeft")
                || s.getName().equalsIgnoreCase("_0-0034_RotationRedLeft_1")
                || s.getName().equalsIgnoreCase("_0-0034_RotationRedRight_1")

                || s.getName().equalsIgnoreCase("_0-0064_PilHor_1")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_2")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_3")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_4")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_5")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_6")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_7")
                || s.getName().equalsIgnoreCase("_0-0064_PilHor_8")

                || s.getName().equalsIgnoreCase("_0-0064_PilVert_1")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_2")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_3")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_4")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_5")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_6")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_7")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_8")
                || s.getName().equalsIgnoreCase("_0-0064_PilVert_9")


                || s.getName().equalsIgnoreCase("Arrow_X_Left")
                || s.getName().equalsIgnoreCase("Arrow_X_Right")
                || s.getName().equalsIgnoreCase("Arrow_Y_Front")
                || s.getName().equalsIgnoreCase("Arrow_Y_Back")) {
            Log.d(TAG, "Inside if hidespatial" + s.getName());
            // The flag is cleared at once, before the alpha fade runs, and only for the listed
            // names.
            s.setVisible(false);
        }

        // Read after the name check, so a listed spatial is made invisible even when this method
        // goes on to return null.
        float alpha = ((AbstractMaterial) ((Geometry) s).getMaterial()).getAlpha();
        // Only an alpha exactly equal to 0f yields null. Any other value, say 0.4, yields a fade
        // from 0.4 to 0.
        if (Float.compare(alpha, 0f) != 0) {
            transform.setSpatial(s);
            transform.setStartAlpha(alpha);
            transform.setEndAlpha(0f);
            return transform;
        }
        return null;
    }

    /**
     * Fades between two alphas given by the caller instead of reading the material, and marks the
     * spatial visible at both ends of the transform.
     */
    public static ScriptedTransform showSpatialForced(final Spatial s, float from, float to) {

        Log.d(TAG, "showSpatialForced " + s.getName() + " " + from + " " + to);
        // Equal endpoints, for example from 0.5 and to 0.5, leave nothing to interpolate, so the
        // spatial is just made visible and null is returned.
        if (Float.compare(from, to) == 0) {
            Log.w(TAG, "Transform already visible. Aborting transform" + s.getName());
            s.setVisible(true);
            return null;
        }

        Log.d(TAG, "showSpatialForced() " + s.getName() + " " + from + " " + to);
        ScriptedTransform transform = new ScriptedTransform("showSpatialForced " + s.getName());
        transform.setSpatial(s);
        transform.setStartAlpha(from);
        transform.setEndAlpha(to);

        transform.setStartVisible(true);
        transform.setEndVisible(true);
        return transform;


    }

    /**
     * Fades from the given alpha down to 0, with the transform visible at its start and invisible
     * at its end.
     */
    public static ScriptedTransform hideSpatialForced(final Spatial s, float from) {

        Log.d(TAG, "hideSpatialForced() " + s.getName() + " " + from);
        // Stops early when the start is already almost transparent (below 0.1, such as 0.05) or
        // the spatial is already hidden. In that case the spatial is made invisible at once and no
        // transform is built.
        if (from < 0.1f||!s.isVisible()) {
            s.setVisible(false);
            return null;
        }
        ScriptedTransform transform = new ScriptedTransform("hideSpatialForced " + s.getName());
        transform.setSpatial(s);
        transform.setStartAlpha(from);
        transform.setEndAlpha(0f);

        transform.setStartVisible(true);
        transform.setEndVisible(false);
        return transform;
    }

    /**
     * Unlike hideSpatialForced, this has no early return, so it always builds a transform, and it
     * sets visibility to false at both the start and the end of the fade.
     */
    public static ScriptedTransform hideSpatialForcedForMachineTrain(final Spatial s, float from) {

        Log.d(TAG, "hideSpatialForcedForMachineTrain() " + s.getName() + " " + from);

        ScriptedTransform transform = new ScriptedTransform("hideSpatialForced " + s.getName());
        transform.setSpatial(s);
        transform.setStartAlpha(from);
        transform.setEndAlpha(0f);

        transform.setStartVisible(false);
        transform.setEndVisible(false);
        return transform;
    }


}
