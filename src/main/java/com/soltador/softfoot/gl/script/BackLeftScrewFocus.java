package com.soltador.softfoot.gl.script;

import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.softfoot.gl.SceneUtil;

public class BackLeftScrewFocus extends ScriptState {

	public BackLeftScrewFocus(Node baseNode, float rotationZ) {
		super();

		// Moves the scene node to 0.2 above its initial position, so its Z becomes -0.09696 + 0.2
		// = 0.10304, while keeping its current rotation.
		ScriptedTransform panToScrew = new ScriptedTransform();
		panToScrew.setSpatial(baseNode);
		panToScrew.setStartTranslation(baseNode.getLocalTranslation());
		panToScrew.setStartRotation(baseNode.getLocalRotation());
		panToScrew.setEndTranslation(SceneUtil.SCREW_BL_INITIAL.clone().add(0,
				0f, 0.2f));
		panToScrew.setEndRotation(baseNode.getLocalRotation());
		addTransform(baseNode, panToScrew);

		// Assumes the scene node's parent is the node that turns the view; that parent is rotated
		// toward the screw.
		Spatial userNode = baseNode.getParent();
		ScriptedTransform turnToScrew = new ScriptedTransform();
		turnToScrew.setSpatial(userNode);
		turnToScrew.setStartTranslation(userNode.getLocalTranslation().clone());
		turnToScrew.setStartRotation(userNode.getLocalRotation());
		Quaternion quaternion = new Quaternion();
		// Copies the angles so that setEndUserTransform never receives the shared static array.
		float[] floats = new float[] { SceneUtil.SCREW_BL_ROT[0],
				SceneUtil.SCREW_BL_ROT[1], SceneUtil.SCREW_BL_ROT[2] };
		quaternion.fromAngles(floats[0], floats[1], floats[2]);

		setEndUserTransform(floats);

		turnToScrew.setEndRotation(quaternion);
		addTransform(userNode, turnToScrew);

		// These factors are set after addTransform and so depend on the transform being held by
		// reference rather than copied.
		turnToScrew.setVectorInterpolationFactor(0.7f);
		turnToScrew.setRotationInterpolationFactor(0.2f);

		setLockMovement(true);
		setDuration(4.5f);

	}

}
