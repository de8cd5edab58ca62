/*
 * Builds a 0.1-second state that puts the scene into its starting layout, mostly by giving
 * transforms equal start and end values so a target is held rather than animated. The base node is
 * fixed at the engine's initial rotation and position, and the four screws at their SceneUtil
 * start positions. Seven result and arrow parts are kept hidden. The two brackets are shown, and
 * the axles and coupling faded in, only when their current alpha says they are not already
 * visible.
 */
package com.soltador.softfoot.gl.script;

import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.softfoot.gl.SceneUtil;

public class InitialSceneState extends ScriptState {

	public InitialSceneState(Node baseNode) {
		super();

		// Start and end are both ENGINE_ROT_INITIAL and ENGINE_POS_INITIAL, so this transform
		// holds that pose instead of starting from the node's current one, as the other states do.
		ScriptedTransform transform = new ScriptedTransform();
		transform.setSpatial(baseNode);
		transform.setStartRotation(SceneUtil.ENGINE_ROT_INITIAL.clone());
		transform.setEndRotation(SceneUtil.ENGINE_ROT_INITIAL.clone());

		transform.setStartTranslation(SceneUtil.ENGINE_POS_INITIAL.clone());
		transform.setEndTranslation(SceneUtil.ENGINE_POS_INITIAL.clone());
		addTransform(baseNode, transform);

		// Each name must match a node in the loaded model. Several results are cast to Node or
		// Geometry further down, so a part of another type throws ClassCastException.
		Spatial resultVertical = baseNode.getChildNamed("ResultVertical", true);
		Spatial resultHorizontal = baseNode.getChildNamed("ResultHorizontal", true);
		Spatial rotationGreenLeft = baseNode.getChildNamed("RotationGreenLeft", true);
		Spatial rotationGreenRight = baseNode.getChildNamed("RotationGreenRight", true);
		Spatial horizontalArrows = baseNode.getChildNamed("Horizontal_Arrows", true);
		Spatial verticalArrows = baseNode.getChildNamed("Vertical_Arrows", true);

		baseNode.getChildNamed("All_Rot", true);
		Spatial coupling = baseNode.getChildNamed("Coupling", true);
		baseNode.getChildNamed("_0-0034_shims2_4", true);
		baseNode.getChildNamed("_0-0034_shims2_1", true);

		baseNode.getChildNamed("_0-0034_shims2_6", true);
		baseNode.getChildNamed("_0-0034_shims2_5", true);
		Spatial screwFrontLeft = baseNode.getChildNamed("ISO_4017_M20_x_40_5", true);
		Spatial screwFrontRight = baseNode.getChildNamed("ISO_4017_M20_x_40_7", true);
		Spatial screwBackLeft = baseNode.getChildNamed("ISO_4017_M20_x_40_6", true);
		Spatial screwBackRight = baseNode.getChildNamed("ISO_4017_M20_x_40_8", true);
		Spatial softFootResults = baseNode.getChildNamed("SoftFoot_Results", true);

		// Visibility is false at both ends, which keeps the part hidden for the whole state. These
		// hide transforms are only registered at the end of the constructor, after the screw
		// resets.
		ScriptedTransform hideResultVertical = new ScriptedTransform();
		hideResultVertical.setSpatial(resultVertical);
		hideResultVertical.setStartVisible(false);
		hideResultVertical.setEndVisible(false);

		ScriptedTransform hideResultHorizontal = new ScriptedTransform();
		hideResultHorizontal.setSpatial(resultHorizontal);
		hideResultHorizontal.setStartVisible(false);
		hideResultHorizontal.setEndVisible(false);

		ScriptedTransform hideRotationGreenLeft = new ScriptedTransform();
		hideRotationGreenLeft.setSpatial(rotationGreenLeft);
		hideRotationGreenLeft.setStartVisible(false);
		hideRotationGreenLeft.setEndVisible(false);

		ScriptedTransform hideRotationGreenRight = new ScriptedTransform();
		hideRotationGreenRight.setSpatial(rotationGreenRight);
		hideRotationGreenRight.setStartVisible(false);
		hideRotationGreenRight.setEndVisible(false);

		ScriptedTransform hideHorizontalArrows = new ScriptedTransform();
		hideHorizontalArrows.setSpatial(horizontalArrows);
		hideHorizontalArrows.setStartVisible(false);
		hideHorizontalArrows.setEndVisible(false);

		ScriptedTransform hideVerticalArrows = new ScriptedTransform();
		hideVerticalArrows.setSpatial(verticalArrows);
		hideVerticalArrows.setStartVisible(false);
		hideVerticalArrows.setEndVisible(false);

		// Brackets use checkShowDevice, which returns a transition when alpha is under 0.99. A
		// bracket at alpha 0.5 is therefore shown, while one at 1.0 gets no transform.
		Node ldmBracket = (Node) baseNode.getChildNamed("LDM_Bracket", true);
		ScriptedTransform showLdmBracket = null;
		if ((showLdmBracket = SceneUtil.checkShowDevice(ldmBracket)) != null) {
			addTransform(ldmBracket, showLdmBracket);
		}

		Node ldsBracket = (Node) baseNode.getChildNamed("LDS_Bracket", true);
		ScriptedTransform showLdsBracket = null;
		if ((showLdsBracket = SceneUtil.checkShowDevice(ldsBracket)) != null) {
			addTransform(ldsBracket, showLdsBracket);
		}

		// The axle is used as a Geometry itself, unlike the brackets and coupling, whose material
		// sits on a child. It fades in only when alpha is below MIN_ALPHA, so an axle at alpha 0.5
		// is left as it is, whereas a bracket at that value would be shown.
		Spatial axle = baseNode.getChildNamed("_0-0034_25Axel_1", true);
		Geometry geometry = (Geometry) axle;
		AbstractMaterial abstractMaterial = (AbstractMaterial) geometry.getMaterial();
		float alpha = abstractMaterial.getAlpha();
		if (alpha < SceneUtil.MIN_ALPHA) {
			ScriptedTransform fadeInAxle = new ScriptedTransform();
			fadeInAxle.setSpatial(axle);
			fadeInAxle.setStartAlpha(0f);
			fadeInAxle.setEndAlpha(1f);
			addTransform(axle, fadeInAxle);
		}

		// The same fade-in rule applies to the left axle: alpha 0.005 triggers a 0-to-1 fade,
		// while alpha 0.01 or higher does not.
		Spatial axleLeft = baseNode
				.getChildNamed("_0-0034_25Axel_1_Left", true);
		Geometry axleLeftGeometry = (Geometry) axleLeft;
		AbstractMaterial axleLeftMaterial = (AbstractMaterial) axleLeftGeometry.getMaterial();
		float axleLeftAlpha = axleLeftMaterial.getAlpha();
		if (axleLeftAlpha < SceneUtil.MIN_ALPHA) {
			ScriptedTransform fadeInAxleLeft = new ScriptedTransform();
			fadeInAxleLeft.setSpatial(axleLeft);
			fadeInAxleLeft.setStartAlpha(0f);
			fadeInAxleLeft.setEndAlpha(1f);
			addTransform(axleLeft, fadeInAxleLeft);
		}

		// The coupling's alpha is read from its first child, so the coupling must be a Node whose
		// child 0 is a Geometry. The fade itself is applied to the coupling node.
		Geometry couplingGeometry = (Geometry) ((Node) coupling).getChild(0);
		AbstractMaterial couplingMaterial = (AbstractMaterial) couplingGeometry.getMaterial();
		float couplingAlpha = couplingMaterial.getAlpha();
		if (couplingAlpha < SceneUtil.MIN_ALPHA) {
			ScriptedTransform fadeInCoupling = new ScriptedTransform();
			fadeInCoupling.setSpatial(coupling);
			fadeInCoupling.setStartAlpha(0f);
			fadeInCoupling.setEndAlpha(1f);
			addTransform(coupling, fadeInCoupling);
		}

		// Each screw is pinned to its SceneUtil start position with equal start and end
		// translation, and no rotation is set on these transforms. The front-left screw sits at
		// (-0.126, -0.074, -0.09696).
		ScriptedTransform resetScrewFrontLeft = new ScriptedTransform();
		resetScrewFrontLeft.setSpatial(screwFrontLeft);
		resetScrewFrontLeft.setStartTranslation(SceneUtil.SCREW_FL_INITIAL.clone());
		resetScrewFrontLeft.setEndTranslation(SceneUtil.SCREW_FL_INITIAL.clone());
		addTransform(screwFrontLeft, resetScrewFrontLeft);

		ScriptedTransform resetScrewFrontRight = new ScriptedTransform();
		resetScrewFrontRight.setSpatial(screwFrontRight);
		resetScrewFrontRight.setStartTranslation(SceneUtil.SCREW_FR_INITIAL.clone());
		resetScrewFrontRight.setEndTranslation(SceneUtil.SCREW_FR_INITIAL.clone());
		addTransform(screwFrontRight, resetScrewFrontRight);

		ScriptedTransform resetScrewBackLeft = new ScriptedTransform();
		resetScrewBackLeft.setSpatial(screwBackLeft);
		resetScrewBackLeft.setStartTranslation(SceneUtil.SCREW_BL_INITIAL.clone());
		resetScrewBackLeft.setEndTranslation(SceneUtil.SCREW_BL_INITIAL.clone());
		addTransform(screwBackLeft, resetScrewBackLeft);

		ScriptedTransform resetScrewBackRight = new ScriptedTransform();
		resetScrewBackRight.setSpatial(screwBackRight);
		resetScrewBackRight.setStartTranslation(SceneUtil.SCREW_BR_INITIAL.clone());
		resetScrewBackRight.setEndTranslation(SceneUtil.SCREW_BR_INITIAL.clone());
		addTransform(screwBackRight, resetScrewBackRight);

		ScriptedTransform hideSoftFootResults = new ScriptedTransform();
		hideSoftFootResults.setSpatial(softFootResults);
		hideSoftFootResults.setStartVisible(false);
		hideSoftFootResults.setEndVisible(false);

		// The seven hide transforms are registered here, after the reset transforms, each keyed by
		// the spatial it hides.
		addTransform(resultVertical, hideResultVertical);
		addTransform(resultHorizontal, hideResultHorizontal);
		addTransform(rotationGreenLeft, hideRotationGreenLeft);
		addTransform(rotationGreenRight, hideRotationGreenRight);
		addTransform(horizontalArrows, hideHorizontalArrows);
		addTransform(verticalArrows, hideVerticalArrows);
		addTransform(softFootResults, hideSoftFootResults);
		setDuration(0.1f);

	}

}
