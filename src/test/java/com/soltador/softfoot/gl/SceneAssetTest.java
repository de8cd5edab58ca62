/*
 * Loads the shipped scene through the application and checks that it has the names, shapes and
 * textures the 3D view looks up, then runs the view's scripts on it. Each test starts from
 * loadScene, which waits for the application's background loading to finish. The geometry helper
 * is the common check that a named part can be drawn. The script test runs its scripts one after
 * another on a single scene under a user node, so each script starts from the poses the previous
 * one left behind.
 */
package com.soltador.softfoot.gl;

import com.soltador.common.application.TksaApplication;
import com.soltador.common.helper.CommonGLHelper;
import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.shader.AdvancedMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.softfoot.gl.script.DefaultView;
import com.soltador.softfoot.gl.script.DisplayResultPanels;
import com.soltador.softfoot.gl.script.InitialSceneState;
import com.soltador.softfoot.gl.script.ResultView;
import com.soltador.softfoot.gl.script.ScrewDownScrew;
import com.soltador.softfoot.gl.script.ScrewUpScrew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The shipped scene asset, loaded by the application, and the scripts run on it.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneAssetTest {

	/**
	 * Tolerance for comparing the float angles and positions that the scripts produce.
	 */
	private static final float EPS = 1e-4f;

	/** The scene as the application loads it from the asset, off the main thread. */
	static Node loadScene() throws Exception {
		TksaApplication application = (TksaApplication) RuntimeEnvironment.getApplication();
		// Polls at most 1000 times at 10 ms, about 10 s, and stops early once every scene reports
		// loaded; on a timeout the assertion below fails instead of returning null.
		for (int i = 0; i < 1000 && !application.hasLoadedAllScenes(); i++) {
			Thread.sleep(10);
		}
		assertNotNull("scene.ser did not load", application.getScene());
		return application.getScene();
	}

	private static Geometry geometry(Node scene, String name) {
		Spatial spatial = scene.getChildNamed(name, true);
		assertTrue(name + " is no geometry", spatial instanceof Geometry);
		Geometry geometry = (Geometry) spatial;
		// A drawable part needs at least one index and a normal buffer with the same capacity as
		// its vertex buffer.
		assertTrue(name + " has no mesh", geometry.getMesh().getNumIndices() > 0
				&& geometry.getMesh().getNormalBuffer().capacity() == geometry.getMesh().getVertexBuffer().capacity());
		assertTrue(name + " has no material", geometry.getMaterial() instanceof AbstractMaterial);
		return geometry;
	}

	@Test
	public void sceneHoldsEveryNameTheViewLooksUp() throws Exception {
		Node scene = loadScene();
		for (String name : new String[] { "RotationGreenLeft", "RotationGreenRight", "ISO_4017_M20_x_40_5",
				"ISO_4017_M20_x_40_6", "ISO_4017_M20_x_40_7", "ISO_4017_M20_x_40_8", "_0-0034_25Axel_1",
				"_0-0034_25Axel_1_Left", "ResultVertical", "ResultHorizontal", "Horizontal_Arrows", "Vertical_Arrows",
				"_0-0034_shims2_1", "_0-0034_shims2_4", "_0-0034_shims2_5", "_0-0034_shims2_6" }) {
			geometry(scene, name);
		}
		for (String name : new String[] { "FrontLeft", "FrontRight", "BackLeft", "BackRight", "Distances_Left",
				"Distances_Right" }) {
			// These parts carry textures, such as the distance labels drawn at runtime, so their
			// meshes must have texture coordinates.
			assertTrue(name + " has no texture coordinates", geometry(scene, name).getMesh().isHasTextureCoords());
		}
		for (String name : new String[] { "ResultNode", "All_Rot", "TKSA51_S", "TKSA61_S", "TKSA51_M", "TKSA61_M" }) {
			assertTrue(name, scene.getChildNamed(name, true) instanceof Node);
		}
		// The result panels share their names with the scene's top-level panels, so they are
		// looked up inside this node.
		Node results = (Node) scene.getChildNamed("SoftFoot_Results", true);
		for (String name : new String[] { "FrontLeft", "FrontRight", "BackLeft", "BackRight" }) {
			geometry(results, name);
		}
		// brackets and coupling: a node whose first child is a node (or geometry) holding a geometry first
		for (String name : new String[] { "LDS_Bracket", "LDM_Bracket" }) {
			Node bracket = (Node) scene.getChildNamed(name, true);
			// The check goes two levels down: the first child of the first child must already be a
			// geometry.
			assertTrue(name, ((Node) bracket.getChild(0)).getChild(0) instanceof Geometry);
			// shown from the start: no fade-in needed
			assertNull(SceneUtil.checkShowDevice(bracket));
		}
		assertTrue(((Node) scene.getChildNamed("Coupling", true)).getChild(0) instanceof Geometry);
	}

	@Test
	public void unitTexturesGoOnTheUnitParts() throws Exception {
		Node scene = loadScene();
		// Each key gets a distinct id from 1 to 9, so an asserted texture shows which key a part
		// received; for example, LABEL_S_51 is at index 4 and gets 5.
		Map<String, Integer> textures = new HashMap<>();
		String[] keys = { "PANEL_S_51", "PANEL_M_51", "PANEL_S_71", "PANEL_M_71", "LABEL_S_51", "LABEL_M_51",
				"LABEL_S_71", "LABEL_M_71", "APERTURE_51" };
		for (int i = 0; i < keys.length; i++) {
			textures.put(keys[i], i + 1);
		}
		Node s51 = (Node) scene.getChildNamed("TKSA51_S", true), m51 = (Node) scene.getChildNamed("TKSA51_M", true);
		Node s61 = (Node) scene.getChildNamed("TKSA61_S", true), m61 = (Node) scene.getChildNamed("TKSA61_M", true);
		CommonGLHelper helper = new CommonGLHelper();
		helper.setupPanelTexturesFor51(textures, s51, m51);
		// The 71 setups are given the TKSA61 nodes, so PANEL_S_71 (3) should end up on TKSA61_S.
		helper.setupPanelTexturesFor71(textures, s61, m61);
		helper.setupLabelTexturesFor51(textures, s51, m51);
		helper.setupLabelTexturesFor71(textures, s61, m61);
		helper.setupApertureTextureFor51(textures, s51, m51);
		// a missing unit is skipped
		helper.setupPanelTexturesFor51(textures, null, null);

		// Both TKSA51 units expect the same aperture texture, 9, because one APERTURE_51 key
		// serves them both.
		Object[][] expected = { { s51, "Panel", 1 }, { m51, "Panel", 2 }, { s61, "Panel", 3 }, { m61, "Panel", 4 },
				{ s51, "Label", 5 }, { m51, "Label", 6 }, { s61, "Label", 7 }, { m61, "Label", 8 },
				{ s51, "Aperture", 9 }, { m51, "Aperture", 9 } };
		for (Object[] e : expected) {
			Geometry part = (Geometry) ((Node) e[0]).getChildNamed((String) e[1], true);
			assertEquals(((Node) e[0]).getName() + " " + e[1], e[2], ((AdvancedMaterial) part.getMaterial()).getTexture());
		}
	}

	private static void runToEnd(ScriptState script) {
		script.start();
		// A single update of 60 must carry each script to its end, and isEnded asserts that it
		// did.
		script.update(60f);
		assertTrue(script.isEnded());
	}

	private static void assertAngles(Quaternion expected, Quaternion actual) {
		// Compares rotations through their Euler angles, the same form in which the scripts' end
		// transforms are given.
		assertArrayEquals(expected.toAngles(null), actual.toAngles(null), EPS);
	}

	@Test
	public void scriptsRunToTheirEndLeaveCameraAndNodesWhereTheyAim() throws Exception {
		Node scene = loadScene();
		Node user = new Node("UserMovementNode");
		// Attaching the scene under a user node, as the view does, lets the camera scripts move
		// the user node while the scene keeps its own pose.
		user.attachChild(scene);

		runToEnd(new InitialSceneState(scene));
		assertAngles(SceneUtil.ENGINE_ROT_INITIAL, scene.getLocalRotation());
		assertEquals(SceneUtil.ENGINE_POS_INITIAL, scene.getLocalTranslation());
		assertEquals(0f, ((AbstractMaterial) geometry(scene, "RotationGreenLeft").getMaterial()).getAlpha(), 0f);
		assertEquals(0f, ((AbstractMaterial) geometry(scene, "FrontLeft").getMaterial()).getAlpha(), 0f);

		DefaultView view = new DefaultView(user, false);
		runToEnd(view);
		assertAngles(SceneUtil.SCENE_DEFAULT_ROT, user.getLocalRotation());
		// The end transform that the script reports must match the rotation it actually reached.
		assertAngles(new Quaternion().fromAngles(view.getEndUserTransform()[0], view.getEndUserTransform()[1],
				view.getEndUserTransform()[2]), user.getLocalRotation());

		Geometry screw = geometry(scene, "ISO_4017_M20_x_40_5");
		runToEnd(new ScrewUpScrew(screw));
		// Screwing up leaves the screw 0.005 above SCREW_FL_INITIAL in z, the same rise the view
		// test checks, and screwing down brings it back.
		assertArrayEquals(new float[] { -0.126f, -0.074f, -0.09196f }, xyz(screw), EPS);
		runToEnd(new ScrewDownScrew(screw));
		assertEquals(SceneUtil.SCREW_FL_INITIAL.getZ(), screw.getLocalTranslation().getZ(), EPS);

		Node results = (Node) scene.getChildNamed("SoftFoot_Results", true);
		ScriptState result = new ResultView(user, false);
		runToEnd(result);
		runToEnd(new DisplayResultPanels(results));
		assertEquals(1f, ((AbstractMaterial) geometry(results, "BackRight").getMaterial()).getAlpha(), 0f);
		// The result view shifts only the user node, to z 0.1, while the scene keeps the initial
		// engine rotation checked below.
		assertArrayEquals(new float[] { 0f, 0f, 0.1f }, xyz(user), EPS);
		assertAngles(SceneUtil.ENGINE_ROT_INITIAL, scene.getLocalRotation());
	}

	private static float[] xyz(Spatial spatial) {
		return new float[] { spatial.getLocalTranslation().getX(), spatial.getLocalTranslation().getY(),
				spatial.getLocalTranslation().getZ() };
	}
}
