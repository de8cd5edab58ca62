package com.soltador.opengllib.math;

import com.soltador.opengllib.spatial.Node;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The rules of the scene-graph math, against values worked out by hand (plain JUnit: the math and
 * android.opengl.Matrix are plain Java).
 */
public class QuaternionTest {

	private static final float HALF_PI = (float) (Math.PI / 2);
	/**
	 * Float tolerance for all comparisons in this class.
	 */
	private static final float EPS = 1e-5f;

	private static void assertVector(float x, float y, float z, Vector3f v) {
		assertArrayEquals(new float[] { x, y, z }, new float[] { v.getX(), v.getY(), v.getZ() }, EPS);
	}

	@Test
	public void anglesTurnAboutXThenZThenY() {
		// A quarter turn about Y takes x to -z
		assertVector(0, 0, -1, new Quaternion().fromAngles(0, HALF_PI, 0).multLocal(new Vector3f(1, 0, 0)));
		// X first: y -> z, and the turn about Z leaves z (Z first would give -x, then X leaves it)
		assertVector(0, 0, 1, new Quaternion().fromAngles(HALF_PI, 0, HALF_PI).multLocal(new Vector3f(0, 1, 0)));
		// Z first, then Y: x -> y, and the turn about Y leaves y
		assertVector(0, 1, 0, new Quaternion().fromAngles(0, HALF_PI, HALF_PI).multLocal(new Vector3f(1, 0, 0)));
	}

	@Test
	public void toAnglesGivesBackTheAnglesAndLeavesTheRotation() {
		Quaternion q = new Quaternion().fromAngles(0.3f, -0.5f, 0.7f);
		// Kept to show that toAngles leaves q unchanged.
		Quaternion before = q.clone();
		assertArrayEquals(new float[] { 0.3f, -0.5f, 0.7f }, q.toAngles(new float[3]), EPS);
		assertEquals(before, q);
		// getRoll gives the second angle, the turn about Y, here -0.5.
		assertEquals(-0.5f, q.getRoll(), EPS);
		// At a quarter turn about Z only the X and Y turns together are defined; all goes to Y
		assertArrayEquals(new float[] { 0, 0.4f, HALF_PI },
				new Quaternion().fromAngles(0, 0.4f, HALF_PI).toAngles(null), EPS);
	}

	@Test
	public void rotationMatrixIsRowMajorAndMatchesTheSpatialsConversion() {
		float[] m = new float[16];
		// Filled with 7 so that cells toRotationMatrix does not write stay visible: only the upper
		// 3x3 of the 16 values changes.
		java.util.Arrays.fill(m, 7f);
		new Quaternion().fromAngles(0, 0, HALF_PI).toRotationMatrix(m);
		// about Z by 90 degrees: rows (0,-1,0), (1,0,0), (0,0,1); the rest untouched
		assertArrayEquals(new float[] { 0, -1, 0, 7, 1, 0, 0, 7, 0, 0, 1, 7, 7, 7, 7, 7 }, m, EPS);

		Node source = new Node("source");
		source.setLocalRotation(new Quaternion().fromAngles(0.2f, 1.1f, -0.4f));
		source.setLocalTranslation(new Vector3f(1, 2, 3));
		Node copy = new Node("copy");
		// The cloned transform must carry both rotation and translation to the copy.
		copy.setLocalTransform(source.getLocalTransform().clone());
		assertArrayEquals(source.getLocalRotation().toAngles(null), copy.getLocalRotation().toAngles(null), EPS);
		assertVector(1, 2, 3, copy.getLocalTranslation());
	}

	@Test
	public void childWorldTransformFollowsTheParent() {
		Node root = new Node("root");
		Node parent = new Node("parent");
		Node child = new Node("child");
		root.attachChild(parent);
		parent.attachChild(child);
		parent.setLocalTranslation(new Vector3f(0, 0, 1));
		parent.setLocalRotation(new Quaternion().fromAngles(0, 0, HALF_PI));
		child.setLocalTranslation(new Vector3f(1, 0, 0));
		// Called on the root, this computes world transforms down the tree. Without it the child's
		// world array is not yet set.
		root.updateTransforms();

		// The child's offset x turns to y, then adds the parent's place: (0, 1, 1)
		float[] point = new float[4];
		// android.opengl.Matrix reads the 16 values column-major.
		android.opengl.Matrix.multiplyMV(point, 0, getWorld(child), 0, new float[] { 1, 0, 0, 1 }, 0);
		// its own x axis points along y too, so its point (1,0,0) lies at (0, 2, 1)
		assertArrayEquals(new float[] { 0, 2, 1, 1 }, point, EPS);
	}

	private static float[] getWorld(Node node) {
		try {
			// worldTransform is a private field of Spatial. If it is renamed, this throws an
			// AssertionError.
			java.lang.reflect.Field f = com.soltador.opengllib.spatial.Spatial.class.getDeclaredField("worldTransform");
			f.setAccessible(true);
			return (float[]) f.get(node);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void inverseUndoesTheRotation() {
		Quaternion q = new Quaternion().fromAngles(0.5f, -1.2f, 2f);
		// q times its inverse is no turn, so the vector must come back unchanged.
		Quaternion product = q.mult(q.clone().inverseLocal(), null);
		assertVector(0.3f, -0.7f, 0.9f, product.multLocal(new Vector3f(0.3f, -0.7f, 0.9f)));
	}

	@Test
	public void slerpTakesTheShorterArcAndMayWriteIntoItsStart() {
		Quaternion quarterZ = new Quaternion().fromAngles(0, 0, HALF_PI);
		// halfway from no turn to a quarter turn is an eighth turn: (0, 0, sin(pi/8), cos(pi/8))
		Quaternion start = new Quaternion();
		// start is both the output and the first input, so slerp must read it before writing.
		start.slerp(start, quarterZ, 0.5f);
		assertEquals(0.38268343f, start.z, EPS);
		assertEquals(0.9238795f, start.w, EPS);
		// -q is the same turn as q; the way there is still the short one
		Quaternion negated = new Quaternion(-quarterZ.x, -quarterZ.y, -quarterZ.z, -quarterZ.w);
		Quaternion half = new Quaternion().slerp(new Quaternion(), negated, 0.5f);
		// cos 45 degrees = sin 45 degrees = sqrt(0.5), about 0.7071: an eighth turn takes x to (s,
		// s, 0).
		float s = (float) Math.sqrt(0.5);
		assertVector(s, s, 0, half.multLocal(new Vector3f(1, 0, 0)));
		// t = 1 is the end
		assertVector(0, 1, 0, new Quaternion().slerp(new Quaternion(), quarterZ, 1f).multLocal(new Vector3f(1, 0, 0)));
	}

	@Test
	public void interpolateMovesThisVectorTowardTheEnd() {
		Vector3f v = new Vector3f(0, 0, 0);
		Vector3f end = new Vector3f(2, 4, -2);
		// interpolate writes into v: 0 + 0.25 * (2, 4, -2) = (0.5, 1, -0.5).
		assertVector(0.5f, 1, -0.5f, v.interpolate(end, 0.25f));
		assertVector(0.5f, 1, -0.5f, v);
		// From (0.5, 1, -0.5) with t = 1 the result is end itself, compared by value.
		assertEquals(end, v.interpolate(end, 1f));
	}
}
