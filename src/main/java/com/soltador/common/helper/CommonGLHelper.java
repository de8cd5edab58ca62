package com.soltador.common.helper;

import com.soltador.opengllib.shader.AdvancedMaterial;
import com.soltador.opengllib.shader.Material;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;

import java.util.Map;

/**
 * Puts the unit textures on the measuring units of the scene. Each unit node (TKSA51_S/_M,
 * TKSA61_S/_M) holds the geometries "Panel" and "Label", and a TKSA51 unit also "Aperture".
 * The textures are the ids that AbstractGLSurfaceView loaded into its texture map; the
 * "_71" keys hold the TKSA61 textures. Runs on the GL thread; a missing unit, part or texture is
 * skipped.
 */
public class CommonGLHelper {

    /**
     * These names must match the geometry names in the unit models.
     */
    static final String PANEL = "Panel";
    static final String LABEL = "Label";
    static final String APERTURE = "Aperture";

    public void setupPanelTexturesFor51(Map<String, Integer> textures, Node stationary, Node movable) {
        setTexture(stationary, PANEL, textures.get("PANEL_S_51"));
        setTexture(movable, PANEL, textures.get("PANEL_M_51"));
    }

    public void setupPanelTexturesFor71(Map<String, Integer> textures, Node stationary, Node movable) {
        setTexture(stationary, PANEL, textures.get("PANEL_S_71"));
        setTexture(movable, PANEL, textures.get("PANEL_M_71"));
    }

    public void setupLabelTexturesFor51(Map<String, Integer> textures, Node stationary, Node movable) {
        setTexture(stationary, LABEL, textures.get("LABEL_S_51"));
        setTexture(movable, LABEL, textures.get("LABEL_M_51"));
    }

    public void setupLabelTexturesFor71(Map<String, Integer> textures, Node stationary, Node movable) {
        setTexture(stationary, LABEL, textures.get("LABEL_S_71"));
        setTexture(movable, LABEL, textures.get("LABEL_M_71"));
    }

    public void setupApertureTextureFor51(Map<String, Integer> textures, Node stationary, Node movable) {
        setTexture(stationary, APERTURE, textures.get("APERTURE_51"));
        // Both units use the same aperture texture.
        setTexture(movable, APERTURE, textures.get("APERTURE_51"));
    }

    private static void setTexture(Node unit, String part, Integer texture) {
        // A key missing from the map gives null, so that unit is skipped.
        if (unit == null || texture == null) {
            return;
        }
        // The part is searched below the unit node by name.
        Spatial spatial = unit.getChildNamed(part, true);
        // A part that is not a Geometry, or whose material is not an AdvancedMaterial, keeps its
        // texture.
        if (spatial instanceof Geometry) {
            Material material = ((Geometry) spatial).getMaterial();
            if (material instanceof AdvancedMaterial) {
                ((AdvancedMaterial) material).setTexture(texture);
            }
        }
    }
}
