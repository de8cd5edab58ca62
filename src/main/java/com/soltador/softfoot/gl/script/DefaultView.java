/*
 * Animates the scene back to the default viewing angle over 3.5 seconds with movement locked. It
 * uses the mirrored orientation when isReversed is set and, if the scene has any child, moves the
 * first child back to ENGINE_POS_INITIAL.
 */
package com.soltador.softfoot.gl.script;

import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.spatial.Node;
import com.soltador.softfoot.gl.SceneUtil;

public class DefaultView extends ScriptState {

	public DefaultView(Node baseNode, boolean isReversed) {
		super();

		if (!baseNode.getChildren().isEmpty()) {
			Node engineBaseNode = (Node) baseNode.getChild(0);
			ScriptedTransform transform2 = new ScriptedTransform();
			transform2.setSpatial(engineBaseNode);
			transform2.setStartTranslation(engineBaseNode.getLocalTranslation());
			transform2.setEndTranslation(SceneUtil.ENGINE_POS_INITIAL.clone());
			addTransform(baseNode, transform2);
		}

		ScriptedTransform transform = new ScriptedTransform();
		transform.setSpatial(baseNode);
		transform.setStartRotation(baseNode.getLocalRotation());
		if (isReversed) {
			transform.setEndRotation(SceneUtil.SCENE_DEFAULT_ROT_REVERSE
					.clone());
			// These literal angles repeat those of SCENE_DEFAULT_ROT_REVERSE, and the else branch
			// repeats SCENE_DEFAULT_ROT; editing a constant needs the matching literal edited too.
			setEndUserTransform(new float[] {
					0f,
					0.47123894f, 2.6703537f });
		} else {
			transform.setEndRotation(SceneUtil.SCENE_DEFAULT_ROT.clone());
			setEndUserTransform(new float[] { 0f, 0.47123894f,
					0.47123894f });
		}

		addTransform(baseNode, transform);

		setLockMovement(true);
		setDuration(3.5f);

	}

}
