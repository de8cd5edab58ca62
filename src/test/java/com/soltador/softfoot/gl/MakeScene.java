package com.soltador.softfoot.gl;

import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.shader.AdvancedMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Mesh;
import com.soltador.opengllib.spatial.Node;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Writes the placeholder scene src/main/assets/scene.ser: a Node tree in Java serialization with
 * every name the 3D view looks up, each geometry one box in a colour of its own. It is a tool, not
 * a test; run it with the main classes and android-all on the class path:
 * <pre>java -cp target/classes:target/test-classes:ANDROID_ALL_JAR com.soltador.softfoot.gl.MakeScene src/main/assets/scene.ser</pre>
 * Coordinates: x across the machine, y along the shaft (the stationary machine at +y), z up.
 */
public class MakeScene {

	/** The parts that get textures; only these carry texture coordinates. */
	private static final String TEXTURED = " Panel Label Aperture FrontLeft FrontRight BackLeft BackRight Distances_Left Distances_Right ";

	/**
	 * Each box takes the next colour in call order, so adding or moving a box call changes the
	 * colours of every box after it.
	 */
	private static int sColor;

	public static void main(String[] args) throws Exception {
		Node scene = new Node("SoftFootScene");

		Node machines = node(scene, "All_Rot", 0, 0, 0);
		box(machines, "Motor", 0, -0.15f, 0, 0.1f, 0.09f, 0.08f);
		box(machines, "Stationary_Machine", 0, 0.2f, 0, 0.1f, 0.1f, 0.08f);
		box(machines, "Base_Plate", 0, 0, -0.135f, 0.2f, 0.32f, 0.01f);
		box(machines, "_0-0034_25Axel_1", 0, -0.03f, 0, 0.012f, 0.03f, 0.012f);
		box(machines, "_0-0034_25Axel_1_Left", 0, 0.05f, 0, 0.012f, 0.05f, 0.012f);
		box(machines, "_0-0034_shims2_1", -0.126f, -0.074f, -0.121f, 0.02f, 0.02f, 0.004f);
		box(machines, "_0-0034_shims2_4", 0.126f, -0.074f, -0.121f, 0.02f, 0.02f, 0.004f);
		box(machines, "_0-0034_shims2_5", -0.126f, -0.226f, -0.121f, 0.02f, 0.02f, 0.004f);
		box(machines, "_0-0034_shims2_6", 0.126f, -0.226f, -0.121f, 0.02f, 0.02f, 0.004f);
		// Feet screws: _5 front left, _7 front right, _6 back left, _8 back right
		box(machines, "ISO_4017_M20_x_40_5", -0.126f, -0.074f, -0.09696f, 0.01f, 0.01f, 0.02f);
		box(machines, "ISO_4017_M20_x_40_7", 0.126f, -0.074f, -0.09696f, 0.01f, 0.01f, 0.02f);
		box(machines, "ISO_4017_M20_x_40_6", -0.126f, -0.226f, -0.09696f, 0.01f, 0.01f, 0.02f);
		box(machines, "ISO_4017_M20_x_40_8", 0.126f, -0.226f, -0.09696f, 0.01f, 0.01f, 0.02f);
		box(node(machines, "Coupling", 0, 0, 0), "Coupling_Body", 0, 0, 0, 0.03f, 0.015f, 0.03f);

		// The units turn about the shaft (y); at roll 0 the view turns them a quarter turn, from
		// -x to the top. The first child of a bracket is a unit node whose first child is its body.
		units(node(scene, "LDS_Bracket", 0, 0.06f, 0), "_S");
		units(node(scene, "LDM_Bracket", 0, -0.035f, 0), "_M");

		// Rotation arrows above the coupling; they turn about the shaft as well
		box(scene, "RotationGreenLeft", 0, 0, 0, 0, 0, 0).setMesh(boxMesh(-0.03f, 0, 0.1f, 0.03f, 0.004f, 0.008f, false));
		box(scene, "RotationGreenRight", 0, 0, 0, 0, 0, 0).setMesh(boxMesh(0.03f, 0, 0.1f, 0.03f, 0.004f, 0.008f, false));

		Node results = node(scene, "ResultNode", 0, 0, 0);
		Node panels = node(results, "SoftFoot_Results", 0, 0, 0);
		box(panels, "FrontLeft", -0.18f, -0.074f, -0.1f, 0.04f, 0.04f, 0.002f);
		box(panels, "FrontRight", 0.18f, -0.074f, -0.1f, 0.04f, 0.04f, 0.002f);
		box(panels, "BackLeft", -0.18f, -0.226f, -0.1f, 0.04f, 0.04f, 0.002f);
		box(panels, "BackRight", 0.18f, -0.226f, -0.1f, 0.04f, 0.04f, 0.002f);
		box(results, "ResultVertical", 0, -0.15f, 0.12f, 0.005f, 0.005f, 0.03f);
		box(results, "ResultHorizontal", 0.03f, -0.15f, 0.1f, 0.03f, 0.005f, 0.005f);
		box(results, "Vertical_Arrows", -0.05f, -0.15f, 0.12f, 0.005f, 0.005f, 0.03f);
		box(results, "Horizontal_Arrows", 0.03f, -0.1f, 0.1f, 0.03f, 0.005f, 0.005f);

		// Distance labels along the shaft, read from the left (-x) and the right (+x) side
		box(scene, "Distances_Left", -0.22f, -0.08f, -0.11f, 0.002f, 0.16f, 0.04f);
		box(scene, "Distances_Right", 0.22f, -0.08f, -0.11f, 0.002f, 0.16f, 0.04f);

		scene.updateTransforms();
		// The output path is args[0]; without an argument the tool throws before writing.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(args[0]))) {
			out.writeObject(scene);
		}
	}

	private static void units(Node bracket, String side) {
		for (String type : new String[] { "TKSA61", "TKSA51" }) {
			Node unit = node(bracket, type + side, 0, 0, 0);
			box(unit, type + side + "_Body", -0.06f, 0, 0, 0.04f, 0.01f, 0.025f);
			// Panel and Label, and Aperture below, recur under each unit, so only the unit node
			// tells them apart.
			box(unit, "Panel", -0.07f, -0.011f, 0, 0.02f, 0.001f, 0.015f);
			box(unit, "Label", -0.035f, -0.011f, 0, 0.008f, 0.001f, 0.008f);
			if (type.equals("TKSA51")) {
				box(unit, "Aperture", -0.101f, 0, 0, 0.001f, 0.006f, 0.006f);
			}
		}
	}

	private static Node node(Node parent, String name, float x, float y, float z) {
		Node node = new Node(name);
		node.setLocalTranslation(new Vector3f(x, y, z));
		parent.attachChild(node);
		return node;
	}

	/** A box geometry at (x, y, z) with the given half sizes, in a colour of its own. */
	private static Geometry box(Node parent, String name, float x, float y, float z, float hx, float hy, float hz) {
		AdvancedMaterial material = new AdvancedMaterial();
		material.setName(name);
		material.setColor(color(sColor++));
		Geometry geometry = new Geometry();
		geometry.setName(name);
		// Names are matched between spaces, so only whole names count: " Label " matches, while
		// "Distances" alone would not.
		geometry.setMesh(boxMesh(0, 0, 0, hx, hy, hz, TEXTURED.contains(" " + name + " ")));
		geometry.setMaterial(material);
		geometry.setLocalTranslation(new Vector3f(x, y, z));
		parent.attachChild(geometry);
		return geometry;
	}

	/** A box mesh centred at (cx, cy, cz), with normals and, if textured, texture coordinates. */
	private static Mesh boxMesh(float cx, float cy, float cz, float hx, float hy, float hz, boolean textured) {
		// Per face: normal, then the face's right (u) and up (v) directions as seen from outside
		float[][] faces = {
				{ 1, 0, 0, 0, 1, 0, 0, 0, 1 }, { -1, 0, 0, 0, -1, 0, 0, 0, 1 },
				{ 0, 1, 0, -1, 0, 0, 0, 0, 1 }, { 0, -1, 0, 1, 0, 0, 0, 0, 1 },
				{ 0, 0, 1, 1, 0, 0, 0, 1, 0 }, { 0, 0, -1, -1, 0, 0, 0, 1, 0 } };
		float[] centre = { cx, cy, cz };
		float[] half = { hx, hy, hz };
		// 6 faces of 4 corners give 24 vertices: 72 coordinates and 72 normal components, 48
		// texture coordinates, and 36 indices for 12 triangles.
		float[] vertices = new float[72], normals = new float[72], uv = new float[48];
		short[] indices = new short[36];
		for (int f = 0; f < 6; f++) {
			float[] n = faces[f];
			for (int corner = 0; corner < 4; corner++) {
				// corners (-u,-v), (u,-v), (u,v), (-u,v): counter-clockwise seen from outside
				float su = corner == 1 || corner == 2 ? 1 : -1;
				float sv = corner >= 2 ? 1 : -1;
				int i = f * 4 + corner;
				for (int a = 0; a < 3; a++) {
					// n, u and v are each one axis, so each component picks up one term. Face 0
					// (+x), corner 0 (su = sv = -1): (cx + hx, cy - hy, cz - hz).
					vertices[i * 3 + a] = centre[a] + (n[a] + su * n[3 + a] + sv * n[6 + a]) * half[a];
					normals[i * 3 + a] = n[a];
				}
				// t = 0 at the face's top, as a bitmap is uploaded top row first
				uv[i * 2] = su > 0 ? 1 : 0;
				uv[i * 2 + 1] = sv > 0 ? 0 : 1;
			}
			short b = (short) (f * 4);
			// Triangles (b, b+1, b+2) and (b, b+2, b+3) keep the corners' counter-clockwise order.
			short[] quad = { b, (short) (b + 1), (short) (b + 2), b, (short) (b + 2), (short) (b + 3) };
			System.arraycopy(quad, 0, indices, f * 6, 6);
		}
		Mesh mesh = new Mesh();
		mesh.setVertices(vertices);
		mesh.setNormals(normals);
		if (textured) {
			mesh.setTextureCoords(uv);
		}
		mesh.setIndices(indices);
		return mesh;
	}

	/** Colour number i: hues spread by the golden angle, so no two boxes share a colour. */
	private static float[] color(int i) {
		// h lies in [0, 6); its whole part picks the hue sector. For i = 1: h = 3.708, sector {0,
		// x, 1} with x = 0.292, times 0.55 gives (0, 0.16, 0.55).
		float h = (i * 0.618034f) % 1f * 6f;
		float x = 1 - Math.abs(h % 2 - 1);
		float[][] rgb = { { 1, x, 0 }, { x, 1, 0 }, { 0, 1, x }, { 0, x, 1 }, { x, 0, 1 }, { 1, 0, x } };
		float[] c = rgb[(int) h];
		// Neighbouring colour numbers alternate light and dark as well.
		float light = i % 2 == 0 ? 0.85f : 0.55f;
		return new float[] { c[0] * light, c[1] * light, c[2] * light, 1f };
	}
}
