/*
 * Fades the given node from fully transparent to fully opaque over half a second with movement
 * locked.
 */
package com.soltador.softfoot.gl.script;

import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.spatial.Node;

public class DisplayResultPanels extends ScriptState {

	public DisplayResultPanels(Node baseNode) {
		super();

		ScriptedTransform transform = new ScriptedTransform();
		transform.setSpatial(baseNode);

		ScriptedTransform transform2 = new ScriptedTransform();
		transform2.setSpatial(baseNode);
		// Starting at 0 means the fade begins from transparent even when the node is already
		// visible.
		transform2.setStartAlpha(0f);
		transform2.setEndAlpha(1f);
		addTransform(baseNode, transform2);

		setLockMovement(true);
		setDuration(0.5f);

	}

}
