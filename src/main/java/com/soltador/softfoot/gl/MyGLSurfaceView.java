/*
 * Drives the 3D soft-foot scene of a measurement screen, reacting to measurement-state changes,
 * device rotation feedback and tolerance events. Each new measurement state queues animation
 * scripts on the base view: camera moves to a foot screw, screw up/down animations, and result
 * views whose final frame is captured and saved as the result image. Foot-move values and machine
 * distances are drawn into Android views, turned into bitmaps on the calling thread and uploaded
 * as textures through callables queued to the renderer. Rotation arrows and the result panels
 * follow the viewing side, which update and setSceneTransform recompute through checkSide.
 */
package com.soltador.softfoot.gl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.soltador.activity.MeasureActivity;
import com.soltador.calculation.CalculationUtil;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.measurement.helper.DeviceRotationHelper;
import com.soltador.common.measurement.listener.IDeviceRotationListener;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.service.DeviceType;
import com.soltador.math.FloatMath;
import com.soltador.objects.Machine;
import com.soltador.opengllib.AbstractGLSurfaceView;
import com.soltador.opengllib.OpenGLUtil;
import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.script.HideSpatial;
import com.soltador.opengllib.script.ScriptListener;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ShowSpatial;
import com.soltador.opengllib.shader.Material;
import com.soltador.opengllib.shader.NoEnvMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.softfoot.R;
import com.soltador.softfoot.gl.script.BackLeftScrewFocus;
import com.soltador.softfoot.gl.script.BackRightScrewFocus;
import com.soltador.softfoot.gl.script.DefaultView;
import com.soltador.softfoot.gl.script.DisplayResultPanels;
import com.soltador.softfoot.gl.script.FrontLeftScrewFocus;
import com.soltador.softfoot.gl.script.FrontRightScrewFocus;
import com.soltador.softfoot.gl.script.InitialSceneState;
import com.soltador.softfoot.gl.script.ResultView;
import com.soltador.softfoot.gl.script.ScrewDownScrew;
import com.soltador.softfoot.gl.script.ScrewUpScrew;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.ValueFormatter;

import java.nio.IntBuffer;
import java.util.concurrent.Callable;

/**
 * Soft Foot specific view. Adding functions to handle measurement states.
 */
public class MyGLSurfaceView extends AbstractGLSurfaceView implements IDeviceRotationListener, IMeasureStateListener, IToleranceLimitListener, ScriptListener {

	/**
	 * Alpha passed to ShowSpatial whenever a rotation arrow is faded in.
	 */
	private static final float ARROW_ALPHA = 0.75f;

	/**
	 * Static, so the value read from resources in the constructor is shared by every instance; it
	 * is the zoom used for result views.
	 */
	private static float DEFAULT_ZOOM;
	private static final float[] RED_COLOR = new float[] { 1, 0, 0, 1 };

	/**
	 * Overwritten with the R.integer.gl_fov_close resource in each constructor call, so the
	 * literal only holds until a view is built; used as the target zoom while measuring a foot.
	 */
	private static float CLOSE_ZOOM = 28.0f;

	private Geometry mRotateLeftArrow;
	private Geometry mRotateRightArrow;
	private Geometry mFrontLeftScrew;
	private Geometry mFrontRightScrew;
	private Geometry mBackLeftScrew;
	private Geometry mBackRightScrew;
	private Node mSoftFootResults;
	private Geometry mFrontLeftPanel;
	private Geometry mFrontRightPanel;
	private Geometry mBackLeftPanel;
	private Geometry mBackRightPanel;
	private Bitmap mFrontLeftTexture;
	private Bitmap mBackLeftTexture;
	private Bitmap mFrontRightTexture;
	private Bitmap mBackRightTexture;
	/**
	 * Set at the end of setScene; until then update skips all per-frame work, because the arrow
	 * and part geometries are still null.
	 */
	private boolean mSceneInitialized;
	private float mFrontFootLeftMove;
	private float mFrontFootRightMove;
	private float mBackFootLeftMove;
	private float mBackFootRightMove;
	/**
	 * OpenGL texture ids for the two distance panels; 0 means no texture has been loaded yet,
	 * which setScene checks before applying them.
	 */
	private int mDistancesLeftTexture;
	private int mDistancesRightTexture;
	/**
	 * True while the camera looks at the machine from the side where the panel bitmaps on the left
	 * feet must be turned 180 degrees; checkSide switches it and onMeasurementComplete resets it.
	 */
	private boolean mOnLeftSide;
	/**
	 * Last state passed to onNewMeasurementState; null until the first call, in which case the
	 * per-frame rotation updates and the side-dependent panel redraws are skipped.
	 */
	private IMeasureState mCurrentState;
	private Node mCoupling;

	/**
	 * Latest tolerance reported for each device; onToleranceLimitReached combines the two to
	 * choose the arrow.
	 */
	private IToleranceLimitListener.ToleranceState mMovableToleranceState = IToleranceLimitListener.ToleranceState.EXCELLENT;
	private IToleranceLimitListener.ToleranceState mStationaryToleranceState = IToleranceLimitListener.ToleranceState.EXCELLENT;

	/**
	 * Which rotation arrow is shown; left and right are never shown together.
	 */
	private static enum ArrowState {
		NO_ARROWS_VISIBLE, RIGHT_ARROW_VISIBLE, LEFT_ARROW_VISIBLE
	}

	/**
	 * Color applied to both arrow materials at the end of each updateArrowState call.
	 */
	private float[] mCurrentArrowColor = RED_COLOR;
	/**
	 * mCurrentArrowState is what the queued scripts will leave on screen; mWantedArrowState is
	 * what the tolerance wants. updateArrowState queues scripts only when the two differ and then
	 * makes them equal.
	 */
	private ArrowState mCurrentArrowState = ArrowState.NO_ARROWS_VISIBLE;
	private ArrowState mWantedArrowState = ArrowState.NO_ARROWS_VISIBLE;

	public MyGLSurfaceView(Context context) {
		this(context, null);
	}

	public MyGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAllowFreeRotation(true);

		// Resource integers replace the static zoom values before they are used for the default
		// and the initial target zoom.
		CLOSE_ZOOM = getResources().getInteger(R.integer.gl_fov_close);
		DEFAULT_ZOOM = getResources().getInteger(R.integer.gl_fov);
		setDefaultZoom(DEFAULT_ZOOM);
		setTargetZoom(CLOSE_ZOOM);
		// Disables vertex buffer objects on this view's renderer.
		mRenderer.setUseVBOs(false);
	}

	@Override
	public void setScene(Node scene) {
		super.setScene(scene);

		// Every lookup below expects the named node in the scene and casts it; a missing name
		// leaves a null that later calls dereference, and a node of the other kind fails the cast
		// here.
		mCoupling = (Node) scene.getChildNamed("Coupling", true);
		mRotateLeftArrow = (Geometry) scene.getChildNamed("RotationGreenLeft", true);
		// The arrows get their own materials so updateArrowState can recolor them without touching
		// other geometry.
		mRotateLeftArrow.setMaterial(new NoEnvMaterial());

		mRotateRightArrow = (Geometry) scene.getChildNamed("RotationGreenRight", true);
		mRotateRightArrow.setMaterial(new NoEnvMaterial());

		mFrontLeftScrew = (Geometry) scene.getChildNamed("ISO_4017_M20_x_40_5", true);
		mFrontRightScrew = (Geometry) scene.getChildNamed("ISO_4017_M20_x_40_7", true);
		mBackLeftScrew = (Geometry) scene.getChildNamed("ISO_4017_M20_x_40_6", true);
		mBackRightScrew = (Geometry) scene.getChildNamed("ISO_4017_M20_x_40_8", true);

		mSoftFootResults = (Node) scene.getChildNamed("SoftFoot_Results", true);
		mFrontLeftPanel = (Geometry) mSoftFootResults.getChildNamed("FrontLeft", true);
		mFrontRightPanel = (Geometry) mSoftFootResults.getChildNamed("FrontRight", true);
		mBackLeftPanel = (Geometry) mSoftFootResults.getChildNamed("BackLeft", true);
		mBackRightPanel = (Geometry) mSoftFootResults.getChildNamed("BackRight", true);

		// The panel materials are created on the renderer thread. Each panel gets its own clone so
		// updatePanelTextures can give each a different texture; a shared instance would show the
		// last texture on all four.
		mRenderer.enqueue(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				NoEnvMaterial tempmat = new NoEnvMaterial();
				tempmat.setSpecularFactor(0f);
				tempmat.setUseLighting(false);
				mFrontLeftPanel.setMaterial(tempmat.clone());
				mFrontRightPanel.setMaterial(tempmat.clone());
				mBackLeftPanel.setMaterial(tempmat.clone());
				mBackRightPanel.setMaterial(tempmat.clone());
				return null;
			}
		});
		// Resets the scene, fades out the cover and shows whatever arrow the tolerance events
		// asked for before the scene existed.
		queueScript(new InitialSceneState(scene));
		fadeOutCover();
		updateArrowState();

		// onNewDistances may have loaded the distance textures before any scene was set; if so,
		// attach them now.
		if (mDistancesLeftTexture != 0) {
			updateDistancesInScene();
		}

		// setAllowFreeRotation is called again here after setScene of the base class.
		setShouldRenderContinuously(true);
		mSceneInitialized = true;
		setAllowFreeRotation(true);
	}

	@Override
	public void update(float dt) {
		// Per frame, arrows follow the arrow target rotation whenever either device reported a
		// change; the movable part and the coupling share the movable rotation. Each update flag
		// is cleared once applied, so a part is only re-rotated after new feedback. The arrows do
		// not clear the flags themselves, which is why they are handled first.
		super.update(dt);
		// Rotation updates stop in the not-measuring state, so the arrows and machine parts hold
		// still in that state.
		if (mSceneInitialized && mCurrentState != null && mCurrentState.getId() != BaseStateMachine.STATE_NOT_MEASURING_ID) {
			if (isUpdateRotationMoving() || isUpdateRotationStationary()) {
				mRotateLeftArrow.setLocalRotation(getTargetRotationArrows());
				mRotateRightArrow.setLocalRotation(getTargetRotationArrows());
				mRotateLeftArrow.updateTransforms();
				mRotateRightArrow.updateTransforms();
			}
			if (isUpdateRotationMoving() && mMovablePart != null) {
				mMovablePart.setLocalRotation(getTargetRotationMovable());
				mCoupling.setLocalRotation(getTargetRotationMovable());
				mCoupling.updateTransforms();
				mMovablePart.updateTransforms();
				setUpdateRotationMoving(false);
			}
			if (isUpdateRotationStationary() && mStationaryPart != null) {
				mStationaryPart.setLocalRotation(getTargetRotationStationary());
				mStationaryPart.updateTransforms();
				setUpdateRotationStationary(false);
			}
			// The camera may have moved this frame, so the viewing side and the panel orientation
			// are rechecked.
			checkSide();
		}
	}

	@Override
	protected void readResources() {
		super.readResources();
		// Rebuilds the distance textures whenever the base view reloads its resources.
		onNewDistances();
	}

	@Override
	public void onRotationFeedbackValue(DeviceType type, float roll, float tilt) {
		super.onRotationFeedbackValue(type, roll, tilt);
		// Averages the roll of both devices. If the current state's target roll differs from the
		// negated average by more than 1.5 × HALF_PI (about 2.36 rad, 135 degrees) by
		// CalculationUtil.diffAngles, the target is reversed; a NaN target marks a state without a
		// roll target and is left alone.
		final float rollRad = (getMovableRoll() + getStationaryRoll()) * 0.5f;
		if (mCurrentState != null && !Float.isNaN(mCurrentState.getTargetRoll())) {
			if (CalculationUtil.diffAngles(mCurrentState.getTargetRoll(), -rollRad) > FloatMath.HALF_PI * 1.5f) {
				mCurrentState.reverseTargetRoll();
			}
		}
	}

	@Override
	public void onNewMeasurementState(IMeasureState state) {
		// The same state object twice is ignored, so no script is queued a second time;
		// lastStateId stays -1 when there was no previous state.
		if (mCurrentState == state) {
			return;
		}
		int lastStateId = -1;
		if (mCurrentState != null) {
			lastStateId = mCurrentState.getId();
		}
		mCurrentState = state;
		ScriptState script;
		// Transition scripts depend on the new state and, for the tighten states, on the previous
		// one. Found and corrected variants of each step share one branch.
		switch (mCurrentState.getId()) {
			case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
			case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID: {
				((MeasureActivity) getContext()).getMeasurementControlFragment().disableDoneButton();
				ResultView resultScript = new ResultView(getUserMovement(), mOnLeftSide);
				resultScript.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
				resultScript.addListener(this);
				resultScript.setNextState(new DisplayResultPanels(mSoftFootResults));

				// The state id is copied now because mCurrentState may already be another state
				// when the capture callback runs.
				final int storedStateId = mCurrentState.getId();
				// Once the result panels are shown, capture the frame and store it as the result image
				resultScript.getNextState().setCallback(new ScriptState.Callback() {

					@Override
					public void onComplete() {
						// Pixels are read in a callable on the renderer thread, where the GL
						// context is current. The slower bitmap crop, scale and file write then
						// run in an AsyncTask background thread. The done button is enabled as
						// soon as the read is queued, without waiting for the file to be written.
						mRenderer.enqueue(new Callable<Object>() {

							@Override
							public Object call() throws Exception {
								final IntBuffer pixelBuffer = OpenGLUtil.readFullPixels();
								final Context ctx = getContext();
								new AsyncTask<Object, Void, Object>() {

									@Override
									protected Object doInBackground(Object... params) {
										// Uses the renderer size when the task runs, so the bitmap
										// takes GLRenderer's dimensions at that moment.
										Bitmap base = OpenGLUtil.createBitmapFromIntBuffer(pixelBuffer, GLRenderer.getWidth(), GLRenderer.getHeight());
										String filename = ImageHelper.generateFilename();
										String path = ImageHelper.generateFullPath(ctx, filename);
										ImageHelper.replaceGreyWithWhite(base);
										Bitmap cropped = ImageHelper.cropResultImage(base);
										cropped = ImageHelper.scaleBitmap(cropped, ImageHelper.getResultSize());
										ImageHelper.storeImage(cropped, path);

										// The result-as-found state stores the image as the as-found result
										// and the result-as-corrected state as the as-corrected result.
										if (storedStateId == BaseStateMachine.STATE_RESULT_AS_FOUND_ID) {
											((TksaApplication) ((MeasureActivity) ctx).getApplication()).getOngoingMeasurement().getResultAsFound().setImageData(path);
										} else {
											((TksaApplication) ((MeasureActivity) ctx).getApplication()).getOngoingMeasurement().getResultAsCorrected().setImageData(path);
										}
										return null;
									}

								}.execute();
								return null;
							}
						});
						((MeasureActivity) getContext()).getMeasurementControlFragment().enableDoneButton();
					}
				});

				queueScript(resultScript);
				// The result view uses the wider default zoom.
				setTargetZoom(DEFAULT_ZOOM);
				break;
			}
			// Reaching the correction state from any other state queues no script here.
			case BaseStateMachine.STATE_CORRECTION_ID: {
				// Result panels for the correction state are shown only when coming straight from the
				// not-measuring state.
				if (lastStateId == BaseStateMachine.STATE_NOT_MEASURING_ID) {
					((MeasureActivity) getContext()).getMeasurementControlFragment().disableDoneButton();
					ResultView resultScript = new ResultView(getUserMovement(), mOnLeftSide);
					resultScript.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
					resultScript.addListener(this);
					resultScript.setNextState(new DisplayResultPanels(mSoftFootResults));
					queueScript(resultScript);
					setTargetZoom(DEFAULT_ZOOM);
				}
				break;
			}
			case BaseStateMachine.STATE_MEASURE_FLL_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_FLL_CORRECTED_ID: {
				// Each measurement pass of the front-left foot starts from fresh distances and the
				// initial scene, then chains default view, front-left focus and screw-up through
				// callbacks. Each step is queued only when the previous one completes, so the
				// camera reaches the screw before it animates.
				onNewDistances();
				queueScript(new InitialSceneState(mScene));
				script = new DefaultView(getUserMovement(), false);
				script.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
				script.addListener(this);
				queueScript(script);
				// Forcing the arrow state to none means updateArrowState queues a show script if
				// the tolerance still wants an arrow, even if one was shown before the scene
				// reset.
				mCurrentArrowState = ArrowState.NO_ARROWS_VISIBLE;
				updateArrowState();

				script.setCallback(new ScriptState.Callback() {

					@Override
					public void onComplete() {
						// getRotationZ is read when the default view completes, so the focus
						// starts from the camera angle at that time.
						ScriptState focus = new FrontLeftScrewFocus(mScene, getRotationZ());
						queueScript(focus);

						focus.setCallback(new ScriptState.Callback() {

							@Override
							public void onComplete() {
								ScriptState script = new ScrewUpScrew(mFrontLeftScrew);

								script.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
								script.addListener(MyGLSurfaceView.this);
								queueScript(script);
							}
						});
					}
				});
				setTargetZoom(CLOSE_ZOOM);
				break;
			}
			case BaseStateMachine.STATE_MEASURE_FLT_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_FLT_CORRECTED_ID: {
				// The screw is lowered only when coming directly from the matching loosen state;
				// entering this state from anywhere else leaves the screws unchanged. The same
				// rule holds for the other three feet below.
				if (lastStateId == BaseStateMachine.STATE_MEASURE_FLL_FOUND_ID || lastStateId == BaseStateMachine.STATE_MEASURE_FLL_CORRECTED_ID) {
					ScriptState screwDownScript = new ScrewDownScrew(mFrontLeftScrew);

					queueScript(screwDownScript);
					screwDownScript.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
				}
				break;
			}
			case BaseStateMachine.STATE_MEASURE_BRL_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_BRL_CORRECTED_ID: {
				// Same chain as front-left minus the scene reset and default view: focus the
				// back-right screw, then raise it when the focus completes.
				script = new BackRightScrewFocus(mScene, getRotationZ());
				script.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
				script.addListener(this);
				queueScript(script);

				script.setCallback(new ScriptState.Callback() {

					@Override
					public void onComplete() {
						ScriptState script = new ScrewUpScrew(mBackRightScrew);

						script.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
						script.addListener(MyGLSurfaceView.this);
						queueScript(script);

					}
				});
				break;
			}
			case BaseStateMachine.STATE_MEASURE_BRT_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_BRT_CORRECTED_ID: {
				if (lastStateId == BaseStateMachine.STATE_MEASURE_BRL_FOUND_ID || lastStateId == BaseStateMachine.STATE_MEASURE_BRL_CORRECTED_ID) {
					ScriptState screwDownScript = new ScrewDownScrew(mBackRightScrew);

					queueScript(screwDownScript);
					screwDownScript.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
				}
				break;
			}
			case BaseStateMachine.STATE_MEASURE_FRL_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_FRL_CORRECTED_ID: {

				// Focus on the front-right screw, then raise it when the focus completes.
				script = new FrontRightScrewFocus(mScene, getRotationZ());
				script.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
				script.addListener(this);
				queueScript(script);

				script.setCallback(new ScriptState.Callback() {

					@Override
					public void onComplete() {
						ScriptState script = new ScrewUpScrew(mFrontRightScrew);

						script.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
						script.addListener(MyGLSurfaceView.this);
						queueScript(script);

					}
				});
				break;
			}
			case BaseStateMachine.STATE_MEASURE_FRT_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_FRT_CORRECTED_ID: {
				if (lastStateId == BaseStateMachine.STATE_MEASURE_FRL_FOUND_ID || lastStateId == BaseStateMachine.STATE_MEASURE_FRL_CORRECTED_ID) {
					ScriptState screwDownScript = new ScrewDownScrew(mFrontRightScrew);

					queueScript(screwDownScript);
					screwDownScript.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
				}
				break;
			}
			case BaseStateMachine.STATE_MEASURE_BLL_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_BLL_CORRECTED_ID: {
				// Focus on the back-left screw, then raise it when the focus completes.
				script = new BackLeftScrewFocus(mScene, getRotationZ());
				script.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
				script.addListener(this);
				queueScript(script);

				script.setCallback(new ScriptState.Callback() {

					@Override
					public void onComplete() {
						ScriptState script = new ScrewUpScrew(mBackLeftScrew);

						script.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
						script.addListener(MyGLSurfaceView.this);
						queueScript(script);

					}
				});
				break;
			}
			case BaseStateMachine.STATE_MEASURE_BLT_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_BLT_CORRECTED_ID: {
				if (lastStateId == BaseStateMachine.STATE_MEASURE_BLL_FOUND_ID || lastStateId == BaseStateMachine.STATE_MEASURE_BLL_CORRECTED_ID) {
					ScriptState screwDownScript = new ScrewDownScrew(mBackLeftScrew);

					queueScript(screwDownScript);
					screwDownScript.addListener(((MeasureActivity) getContext()).getMeasurementControlFragment());
					// Only this screw-down script also reports to this view; its ScriptListener
					// methods here are empty.
					screwDownScript.addListener(this);

				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onMeasurementComplete() {
		// Turns the result node back to the identity rotation and clears the side flag, so the
		// next result starts on the default side.
		if (mOnLeftSide) {
			mScene.getChildNamed("ResultNode", true).setLocalRotation(new Quaternion());
			mOnLeftSide = false;
		}
	}

	/**
	 * Fills two inflated layouts with the machine distances and renders each to a bitmap on the
	 * calling thread, then uploads both as textures on the renderer thread. The right layout lists
	 * the same four values in reverse order, so distance_1 there holds the F1-to-F2 length. Called
	 * from readResources and at the start of each front-left measurement state. Any exception
	 * while rendering the bitmaps is printed and no upload is queued; the drawing cache is
	 * switched off in every case.
	 */
	public void onNewDistances() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View distanceViewLeft = inflater.inflate(R.layout.distances_layout_left, null);
		Machine machine = ((TksaApplication) getContext().getApplicationContext()).getOngoingMeasurement().getMachine();
		ValueFormatter formatter = ValueFormatter.getInstance(getContext());

		((TextView) distanceViewLeft.findViewById(R.id.distance_1)).setText("" + formatter.fromDistanceValue(machine.getLengthSToC(), false));
		((TextView) distanceViewLeft.findViewById(R.id.distance_2)).setText("" + formatter.fromDistanceValue(machine.getLengthCToM(), false));
		((TextView) distanceViewLeft.findViewById(R.id.distance_3)).setText("" + formatter.fromDistanceValue(machine.getLengthMToF1(), false));
		((TextView) distanceViewLeft.findViewById(R.id.distance_4)).setText("" + formatter.fromDistanceValue(machine.getLengthF1ToF2(), false));
		((TextView) distanceViewLeft.findViewById(R.id.distance_1)).setTypeface(FontLoader.getTypeface(getContext(), Typeface.BOLD));
		((TextView) distanceViewLeft.findViewById(R.id.distance_2)).setTypeface(FontLoader.getTypeface(getContext(), Typeface.BOLD));
		((TextView) distanceViewLeft.findViewById(R.id.distance_3)).setTypeface(FontLoader.getTypeface(getContext(), Typeface.BOLD));
		((TextView) distanceViewLeft.findViewById(R.id.distance_4)).setTypeface(FontLoader.getTypeface(getContext(), Typeface.BOLD));
		distanceViewLeft.setDrawingCacheEnabled(true);
		distanceViewLeft.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);

		// The right-hand layout shows the same distances in reverse order
		final View distanceViewRight = inflater.inflate(R.layout.distances_layout_right, null);
		((TextView) distanceViewRight.findViewById(R.id.distance_4)).setText("" + formatter.fromDistanceValue(machine.getLengthSToC(), false));
		((TextView) distanceViewRight.findViewById(R.id.distance_3)).setText("" + formatter.fromDistanceValue(machine.getLengthCToM(), false));
		((TextView) distanceViewRight.findViewById(R.id.distance_2)).setText("" + formatter.fromDistanceValue(machine.getLengthMToF1(), false));
		((TextView) distanceViewRight.findViewById(R.id.distance_1)).setText("" + formatter.fromDistanceValue(machine.getLengthF1ToF2(), false));
		((TextView) distanceViewRight.findViewById(R.id.distance_4)).setTypeface(FontLoader.getTypeface(getContext(), Typeface.BOLD));
		((TextView) distanceViewRight.findViewById(R.id.distance_3)).setTypeface(FontLoader.getTypeface(getContext(), Typeface.BOLD));
		((TextView) distanceViewRight.findViewById(R.id.distance_2)).setTypeface(FontLoader.getTypeface(getContext(), Typeface.BOLD));
		((TextView) distanceViewRight.findViewById(R.id.distance_1)).setTypeface(FontLoader.getTypeface(getContext(), Typeface.BOLD));
		distanceViewRight.setDrawingCacheEnabled(true);
		distanceViewRight.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);

		try {
			// Views inflated without a parent have no size, so each is measured before being
			// turned into a bitmap.
			distanceViewLeft.measure(-2, -2);
			final Bitmap distancesLeftBitmap = ImageHelper.getBitmapFromView(distanceViewLeft, true);
			distanceViewRight.measure(-2, -2);
			final Bitmap distancesRightBitmap = ImageHelper.getBitmapFromView(distanceViewRight, true);

			enqueue(new Callable<Object>() {

				@Override
				public Object call() throws Exception {
					// The ids are replaced on every call and updateDistancesInScene runs right
					// after, also on the renderer thread; a new texture is loaded each time rather
					// than updating the previous one.
					mDistancesLeftTexture = OpenGLUtil.loadTexture(distancesLeftBitmap, true);
					mDistancesRightTexture = OpenGLUtil.loadTexture(distancesRightBitmap, true);
					updateDistancesInScene();
					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			distanceViewLeft.setDrawingCacheEnabled(false);
			distanceViewRight.setDrawingCacheEnabled(false);
		}
	}

	private void updateDistancesInScene() {
		// Both distance geometries must exist in the scene and be Geometry. A material that is
		// missing or not a NoEnvMaterial is replaced by an unlit, non-specular NoEnvMaterial, so
		// the texture can always be set through the cast below.
		Spatial leftGeometry = mScene.getChildNamed("Distances_Left", true);
		Material mat = ((Geometry) leftGeometry).getMaterial();
		if (mat == null || !(mat instanceof NoEnvMaterial)) {
			mat = new NoEnvMaterial();
			((NoEnvMaterial) mat).setSpecularFactor(0f);
			((NoEnvMaterial) mat).setUseLighting(false);
			leftGeometry.setMaterial(mat);
		}
		((NoEnvMaterial) ((Geometry) leftGeometry).getMaterial()).setTexture(mDistancesLeftTexture);

		Spatial rightGeometry = mScene.getChildNamed("Distances_Right", true);
		mat = ((Geometry) rightGeometry).getMaterial();
		if (mat == null || !(mat instanceof NoEnvMaterial)) {
			mat = new NoEnvMaterial();
			((NoEnvMaterial) mat).setSpecularFactor(0f);
			((NoEnvMaterial) mat).setUseLighting(false);
			rightGeometry.setMaterial(mat);
		}
		((NoEnvMaterial) ((Geometry) rightGeometry).getMaterial()).setTexture(mDistancesRightTexture);
	}

	/**
	 * Stores the four foot moves and redraws the panels; the stored values are reused when
	 * checkSide redraws after a side change.
	 */
	public void displayValues(float frontFootLeftMove, float frontFootRightMove, float backFootLeftMove, float backFootRightMove) {
		mFrontFootLeftMove = frontFootLeftMove;
		mFrontFootRightMove = frontFootRightMove;
		mBackFootLeftMove = backFootLeftMove;
		mBackFootRightMove = backFootRightMove;

		updatePanelTextures();
	}

	/**
	 * One panel layout is reused for all four feet: its text is set, it is rendered, and the
	 * bitmap is scaled to 128×128 before the next value is written. Values are shown as absolute
	 * offsets, so the sign is not displayed. Left-foot panels are turned 180 degrees when
	 * mOnLeftSide is true and right-foot panels when it is false, so exactly two of the four are
	 * turned on either side. If rendering fails partway, the exception is printed and the upload
	 * below still runs with whatever bitmaps the fields hold.
	 */
	private void updatePanelTextures() {
		ValueFormatter formatter = ValueFormatter.getInstance(getContext());
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View panelView = inflater.inflate(R.layout.panel_layout, null);
		panelView.setDrawingCacheEnabled(true);
		panelView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		try {
			panelView.measure(-2, -2);
			((TextView) panelView.findViewById(R.id.distance)).setText(formatter.fromOffsetValue(Math.abs(mFrontFootLeftMove), false));
			mFrontLeftTexture = ImageHelper.getBitmapFromView(panelView);
			mFrontLeftTexture = Bitmap.createScaledBitmap(mFrontLeftTexture, 128, 128, false);
			if (mOnLeftSide) {
				mFrontLeftTexture = flipBitmap(mFrontLeftTexture);
			}
			((TextView) panelView.findViewById(R.id.distance)).setText(formatter.fromOffsetValue(Math.abs(mFrontFootRightMove), false));
			mFrontRightTexture = ImageHelper.getBitmapFromView(panelView);
			mFrontRightTexture = Bitmap.createScaledBitmap(mFrontRightTexture, 128, 128, false);
			if (!mOnLeftSide) {
				mFrontRightTexture = flipBitmap(mFrontRightTexture);
			}
			((TextView) panelView.findViewById(R.id.distance)).setText(formatter.fromOffsetValue(Math.abs(mBackFootLeftMove), false));
			mBackLeftTexture = ImageHelper.getBitmapFromView(panelView);
			mBackLeftTexture = Bitmap.createScaledBitmap(mBackLeftTexture, 128, 128, false);
			if (mOnLeftSide) {
				mBackLeftTexture = flipBitmap(mBackLeftTexture);
			}
			((TextView) panelView.findViewById(R.id.distance)).setText(formatter.fromOffsetValue(Math.abs(mBackFootRightMove), false));
			mBackRightTexture = ImageHelper.getBitmapFromView(panelView);
			mBackRightTexture = Bitmap.createScaledBitmap(mBackRightTexture, 128, 128, false);
			if (!mOnLeftSide) {
				mBackRightTexture = flipBitmap(mBackRightTexture);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			panelView.setDrawingCacheEnabled(false);
		}

		// Uploads happen on the renderer thread; each call passes the panel's current texture as
		// the third argument and stores the id it returns.
		enqueue(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				NoEnvMaterial mat = ((NoEnvMaterial) mFrontLeftPanel.getMaterial());
				mat.setTexture(OpenGLUtil.loadTexture(mFrontLeftTexture, true, mat.getTexture()));
				mat = ((NoEnvMaterial) mFrontRightPanel.getMaterial());
				mat.setTexture(OpenGLUtil.loadTexture(mFrontRightTexture, true, mat.getTexture()));
				mat = ((NoEnvMaterial) mBackLeftPanel.getMaterial());
				mat.setTexture(OpenGLUtil.loadTexture(mBackLeftTexture, true, mat.getTexture()));
				mat = ((NoEnvMaterial) mBackRightPanel.getMaterial());
				mat.setTexture(OpenGLUtil.loadTexture(mBackRightTexture, true, mat.getTexture()));
				return null;
			}
		});
	}

	/**
	 * Rotates by 180 degrees, which mirrors both axes so a panel seen from the opposite side reads
	 * upright; the result is a new bitmap of the same size.
	 */
	private Bitmap flipBitmap(Bitmap src) {
		Matrix matrix = new Matrix();
		matrix.postRotate(180);

		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	@Override
	public void onToleranceLimitReached(Class source, DeviceType type, final ToleranceState state) {
		// Events from any other source leave the stored states unchanged but still refresh the
		// arrows below.
		if (source == DeviceRotationHelper.class) {
			if (type == DeviceType.MOVABLE) {
				mMovableToleranceState = state;
			} else {
				mStationaryToleranceState = state;
			}
			// The combined state is whichever of the two device states is declared earlier in
			// ToleranceState, found by the smaller ordinal.
			ToleranceState overallState = ToleranceState.values()[Math.min(mMovableToleranceState.ordinal(), mStationaryToleranceState.ordinal())];
			switch (overallState) {
				case WRONG_POS:
				case ACCEPTABLE_POS:
					// Positive deviations ask for the left arrow and negative ones for the right
					// arrow; EXCELLENT asks for none.
					if (mCurrentArrowState != ArrowState.LEFT_ARROW_VISIBLE) {
						mWantedArrowState = ArrowState.LEFT_ARROW_VISIBLE;
					}
					break;
				case WRONG_NEG:
				case ACCEPTABLE_NEG:
					if (mCurrentArrowState != ArrowState.RIGHT_ARROW_VISIBLE) {
						mWantedArrowState = ArrowState.RIGHT_ARROW_VISIBLE;
					}
					break;
				case EXCELLENT:
					mWantedArrowState = ArrowState.NO_ARROWS_VISIBLE;
					break;
			}
			// The arrow color is taken from the state of this event only; every non-excellent
			// state sets red, and no state sets another color.
			switch (state) {
				case WRONG_POS:
				case ACCEPTABLE_POS:
				case WRONG_NEG:
				case ACCEPTABLE_NEG: {
					mCurrentArrowColor = RED_COLOR;
					break;
				}
			}
		}
		// Before setScene the arrows do not exist; the wanted state is kept and applied by
		// updateArrowState in setScene.
		if (mScene != null) {
			updateArrowState();
		}
	}

	/**
	 * Turns the difference between wanted and current arrow state into a script: switching sides
	 * hides the old arrow and chains a show of the new one, so both are never visible at once.
	 * mCurrentArrowState is updated immediately, before the scripts run, so repeated calls do not
	 * queue the same transition again. The color is reapplied on every call, even when no script
	 * is needed.
	 */
	private void updateArrowState() {
		if (mWantedArrowState != mCurrentArrowState) {
			ScriptState state = null;
			switch (mWantedArrowState) {
				case LEFT_ARROW_VISIBLE: {
					if (mCurrentArrowState == ArrowState.RIGHT_ARROW_VISIBLE) {
						state = new HideSpatial(mRotateRightArrow);
						state.setNextState(new ShowSpatial(mRotateLeftArrow, ARROW_ALPHA));
					} else {
						state = new ShowSpatial(mRotateLeftArrow, ARROW_ALPHA);
					}
					mCurrentArrowState = ArrowState.LEFT_ARROW_VISIBLE;
					break;
				}
				case RIGHT_ARROW_VISIBLE: {
					if (mCurrentArrowState == ArrowState.LEFT_ARROW_VISIBLE) {
						state = new HideSpatial(mRotateLeftArrow);
						state.setNextState(new ShowSpatial(mRotateRightArrow, ARROW_ALPHA));
					} else {
						state = new ShowSpatial(mRotateRightArrow, ARROW_ALPHA);
					}
					mCurrentArrowState = ArrowState.RIGHT_ARROW_VISIBLE;
					break;
				}
				case NO_ARROWS_VISIBLE: {
					switch (mCurrentArrowState) {
						case LEFT_ARROW_VISIBLE: {
							state = new HideSpatial(mRotateLeftArrow);
							break;
						}
						case RIGHT_ARROW_VISIBLE: {
							state = new HideSpatial(mRotateRightArrow);
							break;
						}
					}
					mCurrentArrowState = ArrowState.NO_ARROWS_VISIBLE;
					break;
				}
			}
			if (state != null) {
				queueScript(state);
			}
		}

		((NoEnvMaterial) mRotateLeftArrow.getMaterial()).setColor(mCurrentArrowColor);
		((NoEnvMaterial) mRotateRightArrow.getMaterial()).setColor(mCurrentArrowColor);
	}

	/**
	 * Lets callers know which side the panels are drawn for.
	 */
	public boolean isOnLeftSide() {
		return mOnLeftSide;
	}

	@Override
	public void onRotationMeasurementValue(DeviceType type, float roll, float pitch) {

	}

	@Override
	public void setSceneTransform(float[] buffer) {
		// A new scene transform can change the viewing angle, so the side is checked right away
		// instead of waiting for the next frame.
		super.setSceneTransform(buffer);
		checkSide();
	}

	/**
	 * The viewer counts as on the left side when upsideDown and fromRightspin agree. Example:
	 * rotationX 1.0 is below PI, so upsideDown is true; rotationZ 2.0 lies between HALF_PI and 3 ×
	 * HALF_PI, so fromRightspin is true; both agree, and the side becomes left.
	 */
	private void checkSide() {
		boolean upsideDown = getRotationX() < FloatMath.PI;
		boolean fromRightspin = getRotationZ() > FloatMath.PI - FloatMath.HALF_PI && getRotationZ() < FloatMath.TWO_PI - FloatMath.HALF_PI;

		// Redraw the result panels when the viewer switches side, so the values stay readable
		if (!mOnLeftSide && (upsideDown && fromRightspin || !upsideDown && !fromRightspin)) {
			// The flag only changes on a real side switch, so panel bitmaps are not rebuilt every
			// frame.
			mOnLeftSide = true;
			// A restored view angle arrives before the measurement state (no state: no panels).
			int id = mCurrentState != null ? mCurrentState.getId() : -1;
			// Panels are redrawn only in the states where result panels can be on screen.
			if (id == BaseStateMachine.STATE_RESULT_AS_FOUND_ID || id == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID || id == BaseStateMachine.STATE_REMEASURE || id == BaseStateMachine.STATE_CORRECTION_ID) {
				updatePanelTextures();
			}
		} else if (mOnLeftSide && (upsideDown && !fromRightspin || !upsideDown && fromRightspin)) {
			// Switching back to the other side rebuilds the panels with the opposite turn.
			mOnLeftSide = false;
			int id = mCurrentState != null ? mCurrentState.getId() : -1;
			if (id == BaseStateMachine.STATE_RESULT_AS_FOUND_ID || id == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID || id == BaseStateMachine.STATE_REMEASURE || id == BaseStateMachine.STATE_CORRECTION_ID) {
				updatePanelTextures();
			}
		}
	}

	@Override
	public void onScriptEnded(ScriptState script) {
	}

	@Override
	public void onScriptStarted(ScriptState script) {

	}

}
