package com.soltador.softfoot.gl.script;

import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.softfoot.gl.SceneUtil;

/**
 * Snaps the scene to its starting state over 0.1 s. Start and end values are equal, so nothing
 * visibly animates.
 */
public class InitialSceneState extends ScriptState {

	public InitialSceneState(Node baseNode) {
		super();

		// Pins the base node at the initial engine pose.
		ScriptedTransform transform = new ScriptedTransform();
		transform.setSpatial(baseNode);
		transform.setStartRotation(SceneUtil.ENGINE_ROT_INITIAL.clone());
		transform.setEndRotation(SceneUtil.ENGINE_ROT_INITIAL.clone());

		transform.setStartTranslation(SceneUtil.ENGINE_POS_INITIAL.clone());
		transform.setEndTranslation(SceneUtil.ENGINE_POS_INITIAL.clone());
		addTransform(baseNode, transform);

		// Every lookup assumes the named child exists. A missing name gives a null spatial, and a
		// null before a cast or a getMaterial call throws.
		Spatial node1_ = baseNode.getChildNamed("ResultVertical", true);
		Spatial node2_ = baseNode.getChildNamed("ResultHorizontal", true);
		Spatial node3_ = baseNode.getChildNamed("RotationGreenLeft", true);
		Spatial node4_ = baseNode.getChildNamed("RotationGreenRight", true);
		Spatial node5_ = baseNode.getChildNamed("Horizontal_Arrows", true);
		Spatial node6_ = baseNode.getChildNamed("Vertical_Arrows", true);

		// The results of these lookups are discarded.
		baseNode.getChildNamed("All_Rot", true);
		Spatial node8_ = baseNode.getChildNamed("Coupling", true);
		baseNode.getChildNamed("_0-0034_shims2_4", true);
		baseNode.getChildNamed("_0-0034_shims2_1", true);

		baseNode.getChildNamed("_0-0034_shims2_6", true);
		baseNode.getChildNamed("_0-0034_shims2_5", true);
		Spatial noded_ = baseNode.getChildNamed("ISO_4017_M20_x_40_5", true);
		Spatial nodee_ = baseNode.getChildNamed("ISO_4017_M20_x_40_7", true);
		Spatial nodef_ = baseNode.getChildNamed("ISO_4017_M20_x_40_6", true);
		Spatial nodeg_ = baseNode.getChildNamed("ISO_4017_M20_x_40_8", true);
		Spatial nodeh_ = baseNode.getChildNamed("SoftFoot_Results", true);

		// Result overlays and arrows stay hidden for the whole state.
		ScriptedTransform t1 = new ScriptedTransform();
		t1.setSpatial(node1_);
		t1.setStartVisible(false);
		t1.setEndVisible(false);

		ScriptedTransform t2 = new ScriptedTransform();
		t2.setSpatial(node2_);
		t2.setStartVisible(false);
		t2.setEndVisible(false);

		ScriptedTransform t3 = new ScriptedTransform();
		t3.setSpatial(node3_);
		t3.setStartVisible(false);
		t3.setEndVisible(false);

		ScriptedTransform t4 = new ScriptedTransform();
		t4.setSpatial(node4_);
		t4.setStartVisible(false);
		t4.setEndVisible(false);

		ScriptedTransform t5 = new ScriptedTransform();
		t5.setSpatial(node5_);
		t5.setStartVisible(false);
		t5.setEndVisible(false);

		ScriptedTransform t6 = new ScriptedTransform();
		t6.setSpatial(node6_);
		t6.setStartVisible(false);
		t6.setEndVisible(false);

		// The brackets are only faded in when they are not already nearly opaque.
		Node node10_ = (Node) baseNode.getChildNamed("LDM_Bracket", true);
		ScriptedTransform t10 = null;
		if ((t10 = SceneUtil.checkShowDevice(node10_)) != null) {
			addTransform(node10_, t10);
		}

		Node node11_ = (Node) baseNode.getChildNamed("LDS_Bracket", true);
		ScriptedTransform t11 = null;
		if ((t11 = SceneUtil.checkShowDevice(node11_)) != null) {
			addTransform(node11_, t11);
		}

		Spatial node12_ = baseNode.getChildNamed("_0-0034_25Axel_1", true);
		Geometry geometry = (Geometry) node12_;
		AbstractMaterial abstractMaterial = (AbstractMaterial) geometry.getMaterial();
		float alpha = abstractMaterial.getAlpha();
		// The axle only fades in when it is effectively invisible, meaning alpha is below
		// MIN_ALPHA. An axle that is partly visible is left as it is.
		if (alpha < SceneUtil.MIN_ALPHA) {
			ScriptedTransform transform12_ = new ScriptedTransform();
			transform12_.setSpatial(node12_);
			transform12_.setStartAlpha(0f);
			transform12_.setEndAlpha(1f);
			addTransform(node12_, transform12_);
		}

		Spatial node12aa_ = baseNode
				.getChildNamed("_0-0034_25Axel_1_Left", true);
		Geometry geometry12aa_ = (Geometry) node12aa_;
		AbstractMaterial abstractMaterial12aa_ = (AbstractMaterial) geometry12aa_.getMaterial();
		float alpha12aa_ = abstractMaterial12aa_.getAlpha();
		if (alpha12aa_ < SceneUtil.MIN_ALPHA) {
			ScriptedTransform transform12_ = new ScriptedTransform();
			transform12_.setSpatial(node12aa_);
			transform12_.setStartAlpha(0f);
			transform12_.setEndAlpha(1f);
			addTransform(node12aa_, transform12_);
		}

		// Coupling must be a Node whose first child is a Geometry.
		Geometry geometry13_ = (Geometry) ((Node) node8_).getChild(0);
		AbstractMaterial abstractMaterial13_ = (AbstractMaterial) geometry13_.getMaterial();
		float alpha13_ = abstractMaterial13_.getAlpha();
		if (alpha13_ < SceneUtil.MIN_ALPHA) {
			ScriptedTransform transform13_ = new ScriptedTransform();
			transform13_.setSpatial(node8_);
			transform13_.setStartAlpha(0f);
			transform13_.setEndAlpha(1f);
			addTransform(node8_, transform13_);
		}

		// The screw nodes map to corners as follows: _5 is front-left, _7 is front-right, _6 is
		// back-left and _8 is back-right. This reverses any lift applied by the focus scripts.
		ScriptedTransform transform14e_ = new ScriptedTransform();
		transform14e_.setSpatial(noded_);
		transform14e_.setStartTranslation(SceneUtil.SCREW_FL_INITIAL.clone());
		transform14e_.setEndTranslation(SceneUtil.SCREW_FL_INITIAL.clone());
		addTransform(noded_, transform14e_);

		ScriptedTransform transform14f_ = new ScriptedTransform();
		transform14f_.setSpatial(nodee_);
		transform14f_.setStartTranslation(SceneUtil.SCREW_FR_INITIAL.clone());
		transform14f_.setEndTranslation(SceneUtil.SCREW_FR_INITIAL.clone());
		addTransform(nodee_, transform14f_);

		ScriptedTransform transform14g_ = new ScriptedTransform();
		transform14g_.setSpatial(nodef_);
		transform14g_.setStartTranslation(SceneUtil.SCREW_BL_INITIAL.clone());
		transform14g_.setEndTranslation(SceneUtil.SCREW_BL_INITIAL.clone());
		addTransform(nodef_, transform14g_);

		ScriptedTransform transform14h_ = new ScriptedTransform();
		transform14h_.setSpatial(nodeg_);
		transform14h_.setStartTranslation(SceneUtil.SCREW_BR_INITIAL.clone());
		transform14h_.setEndTranslation(SceneUtil.SCREW_BR_INITIAL.clone());
		addTransform(nodeg_, transform14h_);

		ScriptedTransform t20 = new ScriptedTransform();
		t20.setSpatial(nodeh_);
		t20.setStartVisible(false);
		t20.setEndVisible(false);

		// The hide transforms are registered last, after the other transforms.
		addTransform(node1_, t1);
		addTransform(node2_, t2);
		addTransform(node3_, t3);
		addTransform(node4_, t4);
		addTransform(node5_, t5);
		addTransform(node6_, t6);
		addTransform(nodeh_, t20);
		setDuration(0.1f);

	}

}
