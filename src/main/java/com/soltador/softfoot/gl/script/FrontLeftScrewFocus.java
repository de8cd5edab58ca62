/*
 * Builds a 2-second animation, with movement locked, that pans the scene node above the front-left
 * screw and turns its parent to SCREW_FL_ROT. Both transforms start from the current local values.
 * Unlike the back screw states, the turn uses interpolation factors of 1.0 and 0.5 rather than 0.7
 * and 0.2.
 */
package com.soltador.softfoot.gl.script;

import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.softfoot.gl.SceneUtil;

public class FrontLeftScrewFocus extends ScriptState {

	public FrontLeftScrewFocus(Node baseNode, float rotationZ) {
		super();

		ScriptedTransform panToScrew = new ScriptedTransform();
		panToScrew.setSpatial(baseNode);
		panToScrew.setStartTranslation(baseNode.getLocalTranslation());
		panToScrew.setStartRotation(baseNode.getLocalRotation());
		// Moves the scene node 0.2 above SCREW_FL_INITIAL and keeps its rotation.
		panToScrew.setEndTranslation(SceneUtil.SCREW_FL_INITIAL.clone().add(0,
				0f, 0.2f));
		// The end translation works out to (-0.126, -0.074, 0.10304), and the end rotation equals
		// the start, so only position changes.
		panToScrew.setEndRotation(baseNode.getLocalRotation());
		addTransform(baseNode, panToScrew);

		// The parent of the scene node is rotated to face the front-left screw.
		Spatial userNode = baseNode.getParent();
		ScriptedTransform turnToScrew = new ScriptedTransform();
		turnToScrew.setSpatial(userNode);
		turnToScrew.setStartTranslation(userNode.getLocalTranslation().clone());
		turnToScrew.setStartRotation(userNode.getLocalRotation());
		// The angles are copied into a new array, so the shared SCREW_FL_ROT is never passed on.
		// The same array feeds setEndUserTransform and the end quaternion, keeping them matched.
		float[] floats = new float[] { SceneUtil.SCREW_FL_ROT[0],
				SceneUtil.SCREW_FL_ROT[1], SceneUtil.SCREW_FL_ROT[2] };
		setEndUserTransform(floats);
		Quaternion quaternion = new Quaternion();
		quaternion.fromAngles(floats[0], floats[1], floats[2]);
		turnToScrew.setEndRotation(quaternion);
		turnToScrew.setVectorInterpolationFactor(1.00f);
		turnToScrew.setRotationInterpolationFactor(0.5f);

		addTransform(userNode, turnToScrew);

		setLockMovement(true);
		setDuration(2.0f);

	}

}
