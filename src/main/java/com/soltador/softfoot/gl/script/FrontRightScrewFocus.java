/*
 * Builds a 3-second animation, with movement locked, that pans the scene node above the
 * front-right screw and turns its parent to SCREW_FR_ROT. Both transforms start from the current
 * local values. The turn uses interpolation factors of 1.0 and 0.5, as in the front-left state.
 */
package com.soltador.softfoot.gl.script;

import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.softfoot.gl.SceneUtil;

public class FrontRightScrewFocus extends ScriptState {

	public FrontRightScrewFocus(Node baseNode, float rotationZ) {
		super();

		ScriptedTransform panToScrew = new ScriptedTransform();
		panToScrew.setSpatial(baseNode);
		panToScrew.setStartTranslation(baseNode.getLocalTranslation());
		panToScrew.setStartRotation(baseNode.getLocalRotation());
		// Moves the scene node 0.2 above SCREW_FR_INITIAL and keeps its rotation.
		panToScrew.setEndTranslation(SceneUtil.SCREW_FR_INITIAL.clone().add(0,
				0f, 0.2f));
		// The end translation works out to (0.126, -0.074, 0.10304), and the end rotation equals
		// the start, so only position changes.
		panToScrew.setEndRotation(baseNode.getLocalRotation());
		addTransform(baseNode, panToScrew);

		// The parent of the scene node is rotated to face the front-right screw.
		Spatial userNode = baseNode.getParent();
		ScriptedTransform turnToScrew = new ScriptedTransform();
		turnToScrew.setSpatial(userNode);
		turnToScrew.setStartTranslation(userNode.getLocalTranslation().clone());
		turnToScrew.setStartRotation(userNode.getLocalRotation());
		Quaternion quaternion = new Quaternion();
		// The angles are copied into a new array, so the shared SCREW_FR_ROT is never passed on.
		// The third angle is about 2.6546, and the same array feeds both the quaternion and
		// setEndUserTransform.
		float[] floats = new float[] { SceneUtil.SCREW_FR_ROT[0],
				SceneUtil.SCREW_FR_ROT[1], SceneUtil.SCREW_FR_ROT[2] };
		quaternion.fromAngles(floats[0], floats[1], floats[2]);
		setEndUserTransform(floats);

		turnToScrew.setEndRotation(quaternion);
		turnToScrew.setVectorInterpolationFactor(1.00f);
		turnToScrew.setRotationInterpolationFactor(0.5f);
		addTransform(userNode, turnToScrew);

		setLockMovement(true);
		setDuration(3.0f);

	}

}
