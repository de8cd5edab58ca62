package com.soltador.softfoot.gl.script;

import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.softfoot.gl.SceneUtil;

public class FrontLeftScrewFocus extends ScriptState {

	public FrontLeftScrewFocus(Node baseNode, float framesPerSecond) {
		super();

		ScriptedTransform transform2 = new ScriptedTransform();
		transform2.setSpatial(baseNode);
		transform2.setStartTranslation(baseNode.getLocalTranslation());
		transform2.setStartRotation(baseNode.getLocalRotation());
		// Raises the screw 0.2 above SCREW_FL_INITIAL and keeps its rotation.
		transform2.setEndTranslation(SceneUtil.SCREW_FL_INITIAL.clone().add(0,
				0f, 0.2f));
		transform2.setEndRotation(baseNode.getLocalRotation());
		addTransform(baseNode, transform2);

		// The parent of the screw node is rotated to face the front-left screw.
		Spatial leftShim = baseNode.getParent();
		ScriptedTransform transform2a = new ScriptedTransform();
		transform2a.setSpatial(leftShim);
		transform2a.setStartTranslation(leftShim.getLocalTranslation().clone());
		transform2a.setStartRotation(leftShim.getLocalRotation());
		// Copies the angles so that setEndUserTransform never receives the shared static array.
		float[] floats = new float[] { SceneUtil.SCREW_FL_ROT[0],
				SceneUtil.SCREW_FL_ROT[1], SceneUtil.SCREW_FL_ROT[2] };
		setEndUserTransform(floats);
		Quaternion quaternion = new Quaternion();
		quaternion.fromAngles(floats[0], floats[1], floats[2]);
		transform2a.setEndRotation(quaternion);
		// The front scripts use faster interpolation factors (1.0 and 0.5) than the back scripts
		// (0.7 and 0.2).
		transform2a.setVectorInterpolationFactor(1.00f);
		transform2a.setRotationInterpolationFactor(0.5f);

		addTransform(leftShim, transform2a);

		setLockMovement(true);
		setDuration(2.0f);

	}

}
