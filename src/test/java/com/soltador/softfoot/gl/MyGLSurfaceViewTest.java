package com.soltador.softfoot.gl;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.soltador.activity.MeasureActivity;
import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.measurement.IMeasurementManager;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.common.measurement.state.ResultAsFoundState;
import com.soltador.common.service.SensorService;
import com.soltador.math.FloatMath;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.shader.NoEnvMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.softfoot.R;
import com.soltador.softfoot.measurement.state.MeasureFLLooseFound;
import com.soltador.softfoot.measurement.state.MeasureFLTightenedFound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 3D view on the measurement screen, with the display's part done by {@link GlFrames}: the
 * scripts of the measurement states run on drawn frames to their ends, and the result state
 * captures the result image for the report.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyGLSurfaceViewTest {

	/**
	 * Tolerance for comparing float positions and angles that scripts reach by stepping frames.
	 */
	private static final float EPS = 1e-4f;

	private MyGLSurfaceView mView;

	/** Draws frames until no script is left (at most 20 s of frames); fails if one is left. */
	private void runScripts() {
		GlFrames.framesUntil(mView, () -> mView.getCurrentScriptState() == null, 1000);
		assertNull("a script is still running", mView.getCurrentScriptState());
	}

	private static float[] xyz(Spatial spatial) {
		return new float[] { spatial.getLocalTranslation().getX(), spatial.getLocalTranslation().getY(),
				spatial.getLocalTranslation().getZ() };
	}

	@Test
	public void statesRunTheirScriptsOnDrawnFramesAndTheResultImageIsCaptured() throws Exception {
		// The host's part for the screen's sensor service: its binder goes to whoever binds it
		Application app = RuntimeEnvironment.getApplication();
		// Registered before the activity is built, so the binding made during setup() receives
		// this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class),
				Robolectric.buildService(SensorService.class).create().get().onBind(new Intent(app, SensorService.class)));
		MeasureActivity activity = Robolectric.buildActivity(MeasureActivity.class).setup().get();
		mView = activity.findViewById(R.id.gl_surface_view);
		// The surface size is given before any frame is drawn; the waits below draw into it.
		GlFrames.surface(mView, 800, 480);

		// The scene comes from the application; the white cover fades out once it is set
		GlFrames.framesUntil(mView, () -> mView.getUserMovement().getChildCount() > 0, 1000);
		// The cover fade only starts once the scene is set, so scripts are run out before the
		// cover is checked.
		runScripts();
		Node scene = (Node) mView.getUserMovement().getChild(0);
		assertNull(scene.getChildNamed("ScreenCover", false));
		// The scene's resting offset after the initial script, before any state moves the camera.
		assertArrayEquals(new float[] { 0, -0.05f, 0 }, xyz(scene), EPS);
		// the machine's distances are drawn into the labels' texture
		Geometry distances = (Geometry) scene.getChildNamed("Distances_Left", true);
		assertTrue(((NoEnvMaterial) distances.getMaterial()).getTexture() > 0);

		// A recreated screen restores the saved view angle before its measurement state arrives;
		// an angle from the other side of the machine turns the view to the left side
		mView.setSceneTransform(new float[] { 0, 0.5f, FloatMath.PI });
		// The angle is set before any measurement state arrives; the front left state below turns
		// the view back, so the side reads false again.
		assertTrue(mView.isOnLeftSide());

		// The manager is a private field of BaseSensorActivity, so renaming it breaks this lookup.
		Field field = BaseSensorActivity.class.getDeclaredField("mMeasurementManager");
		field.setAccessible(true);
		IStateMachine states = ((IMeasurementManager) field.get(activity)).getStateMachine();

		// Front left loose: default view, camera to the front left foot, the screw turns up
		states.setState(MeasureFLLooseFound.class);
		runScripts();
		assertArrayEquals(SceneUtil.SCREW_FL_ROT,
				new float[] { mView.getRotationX(), mView.getRotationY(), mView.getRotationZ() }, EPS);
		// The scene is moved so the camera faces the front left foot.
		assertArrayEquals(new float[] { -0.126f, -0.074f, 0.10304f }, xyz(scene), EPS);
		assertFalse(mView.isOnLeftSide());
		Spatial screw = scene.getChildNamed("ISO_4017_M20_x_40_5", true);
		// The screw ends 0.005 above its initial height.
		assertEquals(SceneUtil.SCREW_FL_INITIAL.getZ() + 0.005f, screw.getLocalTranslation().getZ(), EPS);

		// Front left tightened: the screw turns down again
		states.setState(MeasureFLTightenedFound.class);
		runScripts();
		// Tightening brings the screw back exactly to its initial height.
		assertEquals(SceneUtil.SCREW_FL_INITIAL.getZ(), screw.getLocalTranslation().getZ(), EPS);

		// Result as found: result pose, panels shown, then the frame is stored as the result image
		states.setState(ResultAsFoundState.class);
		runScripts();
		assertArrayEquals(new float[] { 0, FloatMath.HALF_PI, 0 },
				new float[] { mView.getRotationX(), mView.getRotationY(), mView.getRotationZ() }, EPS);
		Geometry panel = (Geometry) scene.getChildNamed("BackRight", true);
		// Zero tolerance, because the panel fade has to end at full opacity.
		assertEquals(1f, ((AbstractMaterial) panel.getMaterial()).getAlpha(), 0f);
		TksaApplication application = (TksaApplication) activity.getApplication();
		// The image path is only set after a frame is drawn in the result pose, so up to 500 more
		// frames are drawn.
		GlFrames.framesUntil(mView,
				() -> application.getOngoingMeasurement().getResultAsFound().getImageData() != null, 500);
		String image = application.getOngoingMeasurement().getResultAsFound().getImageData();
		assertNotNull("no result image", image);
		// The path has to name a written file, not just be set.
		assertTrue(image, new File(image).isFile());
	}
}
