/*
 * Animates the scene over 3 seconds, with movement locked, to the result view. The base node moves
 * to SCENE_RESULT_POS and turns to the result orientation, mirrored when isReversed is set. At the
 * same time, its first child returns to the engine's initial position and rotation.
 */
package com.soltador.softfoot.gl.script;

import com.soltador.math.FloatMath;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.spatial.Node;
import com.soltador.softfoot.gl.SceneUtil;

public class ResultView extends ScriptState {

	public ResultView(Node baseNode, boolean isReversed) {
		super();

		ScriptedTransform transform = new ScriptedTransform();
		transform.setSpatial(baseNode);
		transform.setStartRotation(baseNode.getLocalRotation());
		// Both branches below set the end rotation again, so the value chosen there is the one
		// used.
		transform.setEndRotation(SceneUtil.SCENE_RESULT_ROT.clone());
		transform.setStartTranslation(baseNode.getLocalTranslation());
		transform.setEndTranslation(SceneUtil.SCENE_RESULT_POS.clone());

		if (isReversed) {
			transform
					.setEndRotation(SceneUtil.SCENE_RESULT_ROT_REVERSE.clone());
			// These angles repeat SCENE_RESULT_ROT_REVERSE, and the else branch repeats
			// SCENE_RESULT_ROT; a change to a constant needs the matching literals changed too.
			setEndUserTransform(new float[] { 0f,
					FloatMath.HALF_PI, FloatMath.PI });
		} else {
			transform.setEndRotation(SceneUtil.SCENE_RESULT_ROT.clone());
			setEndUserTransform(new float[] { 0f,
					FloatMath.HALF_PI, 0 });
		}
		transform.setRotationInterpolationFactor(0.35f);
		addTransform(baseNode, transform);

		// getChild(0) is called four times here, so the base node must have at least one child.
		ScriptedTransform t2 = new ScriptedTransform();
		t2.setSpatial(baseNode.getChild(0));
		t2.setStartTranslation(baseNode.getChild(0).getLocalTranslation());
		t2.setStartRotation(baseNode.getChild(0).getLocalRotation());
		t2.setEndTranslation(SceneUtil.ENGINE_POS_INITIAL.clone());
		t2.setEndRotation(SceneUtil.ENGINE_ROT_INITIAL.clone());
		addTransform(baseNode.getChild(0), t2);

		setLockMovement(true);
		setDuration(3.0f);

	}

}
