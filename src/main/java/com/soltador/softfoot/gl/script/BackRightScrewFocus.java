/*
 * Builds a 4-second animation, with movement locked, that brings the back-right screw into view.
 * The scene node pans toward a point above the screw while its parent turns to the SCREW_BR_ROT
 * angles. Both transforms start from the current local values, so the state picks up wherever the
 * view was.
 */
package com.soltador.softfoot.gl.script;

import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.softfoot.gl.SceneUtil;

public class BackRightScrewFocus extends ScriptState {

	public BackRightScrewFocus(Node baseNode, float rotationZ) {
		super();

		// Moves the scene node 0.2 above SCREW_BR_INITIAL and leaves its rotation unchanged.
		ScriptedTransform panToScrew = new ScriptedTransform();
		panToScrew.setSpatial(baseNode);
		panToScrew.setStartTranslation(baseNode.getLocalTranslation());
		panToScrew.setStartRotation(baseNode.getLocalRotation());
		// End point: (0.126, -0.226, -0.09696) plus (0, 0, 0.2) gives (0.126, -0.226, 0.10304).
		panToScrew.setEndTranslation(SceneUtil.SCREW_BR_INITIAL.clone().add(0,
				0f, 0.2f));
		panToScrew.setEndRotation(baseNode.getLocalRotation());
		addTransform(baseNode, panToScrew);

		// The parent of the scene node is rotated to face the back-right screw.
		Spatial userNode = baseNode.getParent();
		ScriptedTransform turnToScrew = new ScriptedTransform();
		turnToScrew.setSpatial(userNode);
		turnToScrew.setStartTranslation(userNode.getLocalTranslation().clone());
		turnToScrew.setStartRotation(userNode.getLocalRotation());
		Quaternion quaternion = new Quaternion();
		float[] floats = new float[] { SceneUtil.SCREW_BR_ROT[0],
				SceneUtil.SCREW_BR_ROT[1], SceneUtil.SCREW_BR_ROT[2] };

		// setEndUserTransform and the end quaternion get the same three angles, so changing one
		// without the other would leave them out of step.
		setEndUserTransform(floats);
		quaternion.fromAngles(floats[0], floats[1], floats[2]);
		turnToScrew.setEndRotation(quaternion);
		turnToScrew.setVectorInterpolationFactor(0.7f);
		turnToScrew.setRotationInterpolationFactor(0.2f);

		addTransform(userNode, turnToScrew);

		setLockMovement(true);
		setDuration(4.0f);

	}

}
