/*
 * Holds the shared scene poses that the script states animate toward, plus two helpers that turn a
 * node's opacity into a show or hide transition. Most fields are public, static and non-final. The
 * scripts pass them on through clone(), or copy the array entries, rather than handing out the
 * shared objects.
 */
package com.soltador.softfoot.gl;

import com.soltador.math.FloatMath;
import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;

public class SceneUtil {
	public static final float MAX_ALPHA = 0.99f;
	public static final float MIN_ALPHA = 0.01f;
	public static final float MINIMUM_OFFSET = 0.00005f;
	public static Vector3f ENGINE_POS_INITIAL = new Vector3f(0f, -0.05f, 0f);
	public static Quaternion ENGINE_ROT_INITIAL = new Quaternion().fromAngles(
			0, 0, 3.1415927f);
	public static Quaternion SCENE_DEFAULT_ROT = new Quaternion().fromAngles(
			0f, 0.47123894f, 0.47123894f);
	public static Quaternion SCENE_DEFAULT_ROT_REVERSE = new Quaternion()
			.fromAngles(0f, 0.47123894f, 2.6703537f);
	public static Quaternion SCENE_RESULT_ROT = new Quaternion().fromAngles(0,
			FloatMath.HALF_PI, 0);
	public static Quaternion SCENE_RESULT_ROT_REVERSE = new Quaternion()
			.fromAngles(0, FloatMath.HALF_PI, FloatMath.PI);
	public static Vector3f SCENE_RESULT_POS = new Vector3f(0f, 0f * -1f, 0.1f);
	public static Vector3f SCENE_DEFAULT_POS = new Vector3f(0f, 0f * -1f, 0f);
	public static Vector3f ENGINE_POS_SHIM = new Vector3f(0.15f, -0.15f, 0f);
	public static Quaternion RESULT_LEFT_ROT = new Quaternion().fromAngles(0f,
			0f, 0f);
	public static Quaternion RESULT_RIGHT_ROT = new Quaternion().fromAngles(0f,
			0, 3.1415927f);

	/**
	 * Shim and screw positions share x and y per corner and differ only in z: shims sit at -0.121
	 * and screws at -0.09696, 0.02404 higher. Left and right mirror in x (±0.126); front corners
	 * use y -0.074 and back corners -0.226.
	 */
	public static Vector3f SHIM_FL_INITIAL = new Vector3f(-0.126f, -0.074f,
			-0.121f);
	public static Vector3f SHIM_BL_INITIAL = new Vector3f(-0.126f, -0.226f,
			-0.121f);
	public static Vector3f SHIM_FR_INITIAL = new Vector3f(0.126f, -0.074f,
			-0.121f);
	public static Vector3f SHIM_BR_INITIAL = new Vector3f(0.126f, -0.226f,
			-0.121f);

	public static Vector3f SCREW_FL_INITIAL = new Vector3f(-0.126f, -0.074f,
			-0.09696f);
	public static Vector3f SCREW_BL_INITIAL = new Vector3f(-0.126f, -0.226f,
			-0.09696f);
	public static Vector3f SCREW_FR_INITIAL = new Vector3f(0.126f, -0.074f,
			-0.09696f);
	public static Vector3f SCREW_BR_INITIAL = new Vector3f(0.126f, -0.226f,
			-0.09696f);

	public static float[] SCREW_FL_ROT = new float[] { 0f,
			0.47123894f, 0.47123894f };
	/**
	 * The third back-right angle is PI*0.155 + PI, about 3.6285, and the third front-right angle
	 * is PI*-0.155 + PI, about 2.6546.
	 */
	public static float[] SCREW_BR_ROT = new float[] {
	0f, (FloatMath.PI * 0.15f), (FloatMath.PI * 0.155f) + FloatMath.PI };
	public static float[] SCREW_FR_ROT = new float[] {
	0f, (FloatMath.PI * 0.15f), (FloatMath.PI * -0.155f) + FloatMath.PI };
	public static float[] SCREW_BL_ROT = new float[] { 0f,
			(FloatMath.PI * 0.15f), (FloatMath.PI * -0.15f) };
	public static Quaternion SCREW_ROT_INITIAL = new Quaternion().fromAngles(0,
			0, 3.1415927f);

	/**
	 * Reads the alpha of the first grandchild's material and returns an invisible-to-visible
	 * transition when it is below MAX_ALPHA, else null; alpha 0.5 yields a transition, alpha 1.0
	 * yields null. Child 0 must be a Node whose child 0 is a Geometry with an AbstractMaterial, or
	 * the casts throw.
	 */
	public static ScriptedTransform checkShowDevice(Node node) {
		Geometry geometry = (Geometry) ((Node) node.getChild(0)).getChild(0);
		AbstractMaterial material = (AbstractMaterial) geometry.getMaterial();
		float alpha = material.getAlpha();
		if (alpha < MAX_ALPHA) {
			ScriptedTransform transform = new ScriptedTransform();
			transform.setSpatial(node);
			transform.setStartVisible(false);
			transform.setEndVisible(true);
			return transform;
		}
		return null;
	}

	/**
	 * Mirror of checkShowDevice: it returns a visible-to-invisible transition only when alpha
	 * exceeds MIN_ALPHA, so alpha 0 gives null. For any alpha between 0.01 and 0.99, both helpers
	 * return a transition.
	 */
	public static ScriptedTransform checkHideDevice(Node node) {
		Geometry geometry = (Geometry) ((Node) node.getChild(0)).getChild(0);
		AbstractMaterial material = (AbstractMaterial) geometry.getMaterial();
		float alpha = material.getAlpha();
		if (alpha > MIN_ALPHA) {
			ScriptedTransform transform = new ScriptedTransform();
			transform.setSpatial(node);
			transform.setStartVisible(true);
			transform.setEndVisible(false);
			return transform;
		}
		return null;
	}
}
