/*
 * Hosts a shaft-alignment 3D scene in an OpenGL ES 2.0 GLSurfaceView driven by a GLRenderer, with
 * GL-side work handed to the renderer through enqueue. Bitmaps are decoded on the calling thread
 * and uploaded as textures in a queued task, then bound to unit nodes that setScene finds by name
 * in the scene graph it wraps in a rotation node. The per-frame update callback advances two
 * ScriptState chains, applies damped touch-drag velocity to the wrapper's Euler angles and eases
 * zoom toward a target. Sensor roll feedback and fixed-position rolls become target quaternions
 * plus "update" flags exposed through public getters and setters. mRenderer exists only after
 * _AbstractGLSurfaceView runs, and setScene must precede calls that touch unit or arrow nodes.
 */
package com.soltador.opengllib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.soltador.common.R;
import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.common.helper.CommonGLHelper;
import com.soltador.common.measurement.listener.IDeviceRotationListener;
import com.soltador.common.object.ShaftWarning;
import com.soltador.common.service.DeviceType;
import com.soltador.math.FloatMath;
import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.renderer.IRendererListener;
import com.soltador.opengllib.script.HideSpatial;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.shader.AdvancedMaterial;
import com.soltador.opengllib.shader.SimpleTexturedMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.ScreenCover;
import com.soltador.opengllib.spatial.Spatial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * OpenGL parent class for shaft alignment. It holds a reference to the {@link GLRenderer}
 * and derived classes are responsible for managing the scene graph
 * (for example they have to get the right textures to stationary and movable part).
 */
public abstract class AbstractGLSurfaceView extends GLSurfaceView implements IRendererListener, ShaftWarning.ShaftWarningListener, IDeviceRotationListener {

	private static final String TAG = AbstractGLSurfaceView.class.getSimpleName();

	/**
	 * Float approximations of pi and pi/2, used for the rotation wrap and clamp limits in update.
	 */
	public static final float PI = 3.1415927f;

	public static final float HALF_PI = 1.5707964f;

	private static final float TWO_PI = 2 * PI;

	/**
	 * RGBA components in the 0..1 range, passed one by one to the renderer's setBackgroundColor.
	 */
	private static final float BACKGROUND_COLOR[] = {0.93f, 0.93f, 0.93f, 1f};

	/**
	 * Wrapper around the loaded scene; its local rotation carries the user's drag and script end
	 * transforms, so the scene's own transforms stay untouched.
	 */
	private Node mUserMovementNode = new Node("UserMovementNode");
	
	/**
	 * Arrow spatials looked up only when the uses_fixed_positions resource is true; otherwise they
	 * stay null.
	 */
	protected Spatial mFixedPositionArrowsM, mFixedPositionArrowsS;
	protected Node mScene;
	protected Node mStationaryPart;
	protected Node mMovablePart;
	protected GLRenderer mRenderer;
	/**
	 * The four unit nodes are kept as fields so setActiveUnit and onPause can detach and re-attach
	 * them after the lookup in loadUnits.
	 */
	private Node mStationary51;
	private Node mStationary71;
	private Node mMovable51;
	private Node mMovable71;
	
	/**
	 * Cleared by any touch while free rotation is allowed, and by setSceneTransform.
	 */
	private boolean mInDefaultPosition = true;

	/**
	 * Set at the end of loadUnits; onPause re-attaches unit nodes only after this is true, because
	 * before that the bracket nodes are null.
	 */
	private boolean mUnitsLoaded;

	private boolean mAllowFreeRotation = false;
	/**
	 * Drag velocities in degrees per frame, capped at plus or minus velocityMaxSpeed; velocityY
	 * drives the Z angle and velocityX drives the Y angle.
	 */
	private float velocityX = 0;
	private float velocityY = 0;
	private float velocityMaxSpeed = 10;
	private float mLastX = 0;
	private float mLastY = 0;

	/**
	 * Euler angles in radians applied to mUserMovementNode. A Z limit of -1 means "no limit", so
	 * an actual limit of exactly -1 cannot be expressed.
	 */
	private float mRotationX, mRotationY, mRotationZ, mRotationZMin = -1, mRotationZMax = -1;

	private Quaternion mTempRotation = new Quaternion();
	private List<IGLViewListener> mGLViewListeners = new ArrayList<>();
	/**
	 * All three start at 0, since mCurrentZoom copies mDefaultZoom before any value is assigned;
	 * setDefaultZoom gives them real values.
	 */
	private float mDefaultZoom, mTargetZoom, mCurrentZoom = mDefaultZoom;

	/**
	 * Picks which unit pair setActiveUnit attaches; it defaults to the 71 pair.
	 */
	private boolean mUsingTksa71 = true;
	protected boolean mFirstMeasurement = true;
	/**
	 * Set by onWarning for the three warning states that leave too few detector values.
	 */
	protected boolean mNoDetectorValues = false;
	/**
	 * Rolls in radians. onRotationFeedbackValue stores them negated, while
	 * setFixedPositionUnitRoll stores them as given.
	 */
	private float mMovableRoll = 0;
	private float mStationaryRoll = 0;

	/**
	 * Target rotations for the two parts. Each flag is set to true whenever its target changes and
	 * is cleared only through its setter.
	 */
	private Quaternion mTargetRotationMovable = new Quaternion();
	private Quaternion mTargetRotationStationary = new Quaternion();
	private boolean mUpdateRotationMoving, mUpdateRotationStationary;

	/**
	 * Targets and flags for the fixed-position arrows, filled by setFixedPositionArrowRoll.
	 */
	private Quaternion mTargetFixedPositionRotationM = new Quaternion();
	private Quaternion mTargetFixedPositionRotationS = new Quaternion();
	private boolean mUpdateFixedPositionRotationM, mUpdateFixedPositionRotationS;

	private Quaternion mTargetRotationArrows = new Quaternion();

	/**
	 * At most one fake-roll listener per device type; a later addListener call replaces the
	 * earlier one.
	 */
	private IFakeRotationListener movableFakeListener;
	private IFakeRotationListener stationaryFakeListener;

	private CommonGLHelper mCommonGLHelper = new CommonGLHelper();

	protected ScriptState mArrowState;
	protected ScriptState mCurrentScriptState;
	protected ScriptState.Callback mCallbackForScript;
	/**
	 * Texture ids keyed by the names used in loadUnitTextures; written by the upload task and read
	 * by the texture setup task queued in setScene.
	 */
	protected Map<String, Integer> mTextureMap = new HashMap<>();
	/**
	 * Read from the default shared preferences only when the uses_fixed_positions resource is
	 * true; otherwise it stays false.
	 */
	protected boolean mUsesFixedPosition = false;
	/**
	 * Only stored and returned; it starts at pi/2.
	 */
	private float fixedPositionArrowRoll = FloatMath.HALF_PI;

	/**
	 * Receives the roll that setFixedPositionUnitRoll applies to a unit, for the device type the
	 * listener was registered with.
	 */
	public interface IFakeRotationListener {
		public void onFakeRollValue(float value);
	}

	/**
	 * Inflation constructor. Setup creates mRenderer first; the frustum then gets mDefaultZoom,
	 * which remains 0 until setDefaultZoom is called.
	 */
	public AbstractGLSurfaceView(Context context,
								 AttributeSet attrs) {
		super(context, attrs);
		_AbstractGLSurfaceView(context);
		mRenderer.setViewFrustum(mDefaultZoom);
	}

	/**
	 * Code constructor with the same setup and frustum steps as the inflation constructor.
	 */
	public AbstractGLSurfaceView(Context context) {
		super(context);
		_AbstractGLSurfaceView(context);
		mRenderer.setViewFrustum(mDefaultZoom);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Puts back every unit node whose parent is null, so that after a pause all four hang
		// under their brackets again, whichever unit setActiveUnit had selected.
		if(mUnitsLoaded) {
			//Re-attach units.
			if(mStationary51 != null && mStationary51.getParent() == null) {
				mStationaryPart.attachChild(mStationary51);
			}

			if(mStationary71 != null && mStationary71.getParent() == null) {
				mStationaryPart.attachChild(mStationary71);
			}

			if(mMovable51 != null && mMovable51.getParent() == null) {
				mMovablePart.attachChild(mMovable51);
			}

			if(mMovable71 != null && mMovable71.getParent() == null) {
				mMovablePart.attachChild(mMovable71);
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG, "onResume: ");
	}



	/**
	 * This method NEEDS to be called in the constructor and nowhere else.
	 */
	protected void _AbstractGLSurfaceView(Context context) {
		// Order matters: GLSurfaceView requires the client version and config chooser before
		// setRenderer, readResources enqueues on mRenderer so the renderer must exist first, and
		// setRenderMode may only run after setRenderer.
		com.soltador.utilities.Log.d(TAG, "_AbstractGLSurfaceView()");

		//Read attribute uses_fixed_positions from xml to check if it is necessary to read preferences.
		if(getResources().getBoolean(R.bool.uses_fixed_positions)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			mUsesFixedPosition = prefs.getBoolean("fixed_positions", false);
		}


		// Requests an OpenGL ES 2.0 context; this has to come before setRenderer.
		setEGLContextClientVersion(2);
		setEGLConfigChooser(new MultisampleConfigChooser());

		//Needed for OpenGL Context not to loose all its textures
		setPreserveEGLContextOnPause(true);

		// Uses a 16-bit RGB surface format with no alpha channel.
		getHolder().setFormat(PixelFormat.RGB_565);
		//Setup the renderer.
		mRenderer = new GLRenderer();

		//Set BACKGROUND_COLOR
		mRenderer.setBackgroundColor(BACKGROUND_COLOR[0], BACKGROUND_COLOR[1],
				BACKGROUND_COLOR[2], BACKGROUND_COLOR[3]);

		//load textures.
		readResources();

		//Sets the listener for the renderer.
		mRenderer.setRendererListener(this);

		//Set the renderer to make it work.
		setRenderer(mRenderer);
		// Because mVisible is still false, this starts the view in RENDERMODE_WHEN_DIRTY.
		setShouldRenderContinuously(false);
	}

	/**
	 * This has to be called in the _AbstractGLSurfaceView method.
	 */
	protected void readResources() {
		// Overrides that load more resources keep the unit textures only if they still call this
		// implementation.
		com.soltador.utilities.Log.d(TAG, "readResources()");
		loadUnitTextures();
	}

	/**
	 * Decodes all bitmaps now and uploads them later in a renderer task. inScaled set to false
	 * keeps each resource's pixel size instead of scaling it for screen density.
	 */
	private void loadUnitTextures() {
		com.soltador.utilities.Log.d(TAG, "loadUnitTextures()");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		//Load needed bitmaps.
		final Bitmap envMapBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.environment_map, options);

		final Bitmap panelTextureS51Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.panel_s, options);
		final Bitmap panelTextureS71Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tksa61_panel_s, options);

		final Bitmap panelTextureM51Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.panel_m, options);
		final Bitmap panelTextureM71Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tksa61_panel_m, options);

		final Bitmap apertureTextureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.label_aperture, options);

		final Bitmap labelSTexture51Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.label_s, options);
		final Bitmap labelSTexture71Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.labeltops, options);

		final Bitmap labelMTexture51Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.label_m, options);
		final Bitmap labelMTexture71Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.labeltopm, options);

		// mTextureMap has no entries until this task runs; the texture setup task that setScene
		// queues reads these keys, so it relies on this task running first.
		mRenderer.enqueue(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				//Loads the textures to OpenGL.
				mTextureMap.put("ENV_MAP", OpenGLUtil.loadTexture(envMapBitmap, false));
				mTextureMap.put("PANEL_S_51", OpenGLUtil.loadTexture(panelTextureS51Bitmap, true));
				mTextureMap.put("PANEL_S_71", OpenGLUtil.loadTexture(panelTextureS71Bitmap, true));
				mTextureMap.put("PANEL_M_51", OpenGLUtil.loadTexture(panelTextureM51Bitmap, true));
				mTextureMap.put("PANEL_M_71", OpenGLUtil.loadTexture(panelTextureM71Bitmap, true));
				mTextureMap.put("APERTURE_51", OpenGLUtil.loadTexture(apertureTextureBitmap, true));
				mTextureMap.put("LABEL_S_51", OpenGLUtil.loadTexture(labelSTexture51Bitmap, true));
				mTextureMap.put("LABEL_S_71", OpenGLUtil.loadTexture(labelSTexture71Bitmap, true));
				mTextureMap.put("LABEL_M_51", OpenGLUtil.loadTexture(labelMTexture51Bitmap, true));
				mTextureMap.put("LABEL_M_71", OpenGLUtil.loadTexture(labelMTexture71Bitmap, true));

				return null;
			}
		});
	}

	private void loadUnits(Node unitNode) {
		// Finds both brackets first, then searches for each unit only inside its own bracket, so
		// the bracket names must exist in the scene. setActiveUnit then queues the attach and
		// detach that match mUsingTksa71.
		com.soltador.utilities.Log.d(TAG, "loadUnits()");
		//Gets the geometries from scene and stores them for later use.
		mStationaryPart = (Node) unitNode.getChildNamed("LDS_Bracket", true);
		mMovablePart = (Node) unitNode.getChildNamed("LDM_Bracket", true);
		mStationary51 = (Node) mStationaryPart.getChildNamed("TKSA51_S", true);
		mMovable51 = (Node) mMovablePart.getChildNamed("TKSA51_M", true);
		mStationary71 = (Node) mStationaryPart.getChildNamed("TKSA61_S", true);
		mMovable71 = (Node) mMovablePart.getChildNamed("TKSA61_M", true);
		//Sets correct visibility status after geometry switch
		setActiveUnit(mUsingTksa71);
		//units are loaded now
		mUnitsLoaded = true;
	}

	private void loadFixedPosition(Node unitNode) {
		// Looks up the arrow pair under one named node; setScene calls this only when the
		// uses_fixed_positions resource is true.
		com.soltador.utilities.Log.d(TAG, "loadFixedPosition()");
		Node fixedPosition = (Node) unitNode.getChildNamed("_0-0064_FixedAnglePointerTannenbaum2_iam", false);
		mFixedPositionArrowsM = fixedPosition.getChildNamed("_pos_1",true);
		mFixedPositionArrowsS = fixedPosition.getChildNamed("_pos_2",true);
	}

	public void setScene(Node scene) {
		// Wraps the scene, resets the angles, finds the units and arrows, then queues texture
		// binding, so the queued task sees the unit fields set here. Listeners hear onSceneLoaded
		// from the calling thread right after the tasks are queued.
		com.soltador.utilities.Log.d(TAG, "setScene()");
		if(scene != null) {
			mScene = scene;
			// Removes any earlier scene so the wrapper holds only one child.
			mUserMovementNode.detachAll();
			mUserMovementNode.attachChild(mScene);

			mRenderer.enqueue(new Callable<Object>() {

				@Override
				public Object call() throws Exception {
					mRenderer.getRootNode().attachChild(mUserMovementNode);
					mUserMovementNode.updateTransforms();
					return null;
				}
			});
		}

		// Free rotation and later script end transforms start again from zero angles for the new
		// scene.
		mRotationX = 0;
		mRotationY = 0;
		mRotationZ = 0;

		//Loads the geometries from scene graph.
		loadUnits(scene);

		//check if fixed positions may be shown
		if(getResources().getBoolean(R.bool.uses_fixed_positions)) {
			loadFixedPosition(scene);
		}

		//Texture setup is executed in the openGL thread
		mRenderer.enqueue(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				//Setting env map
				AdvancedMaterial.setEnvMap(mTextureMap.get("ENV_MAP"));

				//Set textures to newly loaded stationary and movable part
				mCommonGLHelper.setupPanelTexturesFor51(
						mTextureMap, mStationary51, mMovable51);
				mCommonGLHelper.setupPanelTexturesFor71(
						mTextureMap, mStationary71, mMovable71);
				mCommonGLHelper.setupLabelTexturesFor51(
						mTextureMap, mStationary51, mMovable51);
				mCommonGLHelper.setupLabelTexturesFor71(
						mTextureMap, mStationary71, mMovable71);
				mCommonGLHelper.setupApertureTextureFor51(
						mTextureMap, mStationary51, mMovable51);

				return null;
			}
		});

		//clean up cache from Meshes
		AbstractMaterial.cleanup();
		Geometry.cleanup(scene, true);
		for (IGLViewListener listener : mGLViewListeners) {
			listener.onSceneLoaded();
		}
	}

	/**
	 * Set by fadeOutCover; the cover is removed when its fade script completes, in setScript, or
	 * in onDetachedFromWindow.
	 */
	private ScreenCover mScreenCover;

	protected void fadeOutCover() {
		// Needs mScene from setScene. The HideSpatial script goes behind any queued scripts, so
		// the fade starts only once those have ended; its callback then detaches the cover.
		com.soltador.utilities.Log.d(TAG, "fadeOutCover()");
		//create ScreenCover
		mScreenCover = new ScreenCover();
		mScreenCover.setName("ScreenCover");
		mScreenCover.setLocalTranslation(new Vector3f(-0.5f,0,0));
		mScreenCover.setLocalRotation(new Quaternion().fromAngles(0, 0, -HALF_PI));
		((SimpleTexturedMaterial)mScreenCover.getMaterial()).setColor(new float[] {1,1,1,1});
		mScene.attachChild(mScreenCover);

		//create script state which gradually fades out cover on update calls.
		ScriptState scriptState = new HideSpatial(mScreenCover);
		queueScript(scriptState);
		scriptState.setCallback(new ScriptState.Callback() {
			@Override
			public void onComplete() {
				mScene.detachChild(mScreenCover);
			}
		});
	}

	public Node getUserMovement() {
		com.soltador.utilities.Log.d(TAG, "getUserMovement()");
		return mUserMovementNode;
	}

	@Override
	public void update(float deltaTime) {

		// The arrow chain runs alongside the main chain and starts every state, without checking
		// isAutoStart.
		if (mArrowState != null) {
			if (mArrowState.isEnded()) {
				if (mArrowState.getNextState() != null) {
					mArrowState = mArrowState.getNextState();
				} else {
					mArrowState = null;
				}
			} else {
				if (mArrowState.isStarted()) {
					mArrowState.update(deltaTime);
				} else {
					mArrowState.start();
				}
			}
		}

		if (mCurrentScriptState != null) {
			//prevent the user from moving the scene when the script is running.
			if (mCurrentScriptState.isLockMovement()) {
				velocityX = velocityY = 0;
			}

			if (mCurrentScriptState.isEnded()) { //set scene to final position when finished with animation
				// Copies the script's end transform into the angles so that the next drag
				// continues from the animated pose; the last touch position is cleared as well.
				if (mCurrentScriptState.isLockMovement()) {
					float[] t = mCurrentScriptState.getEndUserTransform();
					if (t != null) {
						mRotationX = t[0];
						mRotationY = t[1];
						mRotationZ = t[2];
						mTempRotation.fromAngles(mRotationX, mRotationY, mRotationZ);
						mUserMovementNode.setLocalRotation(mTempRotation);
						mUserMovementNode.updateTransforms();
					}
					mLastX = mLastY = 0;
				}
				if (mCurrentScriptState.getNextState() != null) {
					mCurrentScriptState = mCurrentScriptState.getNextState();
				} else {
					mCurrentScriptState = null;
				}
			} else {
				//update animation-status
				if (mCurrentScriptState.isStarted()) {
					mCurrentScriptState.update(deltaTime);
				} else {
					// A state that is not auto-start stays pending until other code calls start on
					// it.
					if (mCurrentScriptState.isAutoStart()) {
						mCurrentScriptState.start();
					}
				}
			}
		}

		if (mAllowFreeRotation) {
			// Runs only while the velocity is above 0.01 degrees per frame on either axis.
			if (velocityY > 0.01f || velocityY < -0.01f || velocityX > 0.01f || velocityX < -0.01f) {
				//rotate around z
				if (mRotationX < PI) {
					mRotationZ += (float) Math.toRadians(velocityY);
				} else {
					mRotationZ -= (float) Math.toRadians(velocityY);
				}
				//check z rotation in constraint
				if (mRotationZMin != -1 && mRotationZ < mRotationZMin) {
					mRotationZ = mRotationZMin;
				} else if (mRotationZMax != -1 && mRotationZ > mRotationZMax) {
					mRotationZ = mRotationZMax;
				}
				//bring z inside -HALF_PI to HALF_PI*3
				//this prevents the scene from snapping to the most right position when z > HALF_PI
				//or z < -HALF_PI
				if (mRotationZ < -HALF_PI) {
					mRotationZ += TWO_PI;
				} else if (mRotationZ > HALF_PI * 3) {
					mRotationZ -= TWO_PI;
				}
				//rotate around y
				mRotationY += (float) Math.toRadians(velocityX);
				// The upper bounds equal HALF_PI - 0.01 (1.5607964) and 3 * HALF_PI - 0.01
				// (4.702389), which keeps Y just below the quarter turn.
				if (mRotationX < PI) {
					//keep rotation just below <0,HALF_PI>
					mRotationY = Math.max(mRotationY, 0);
					mRotationY = Math.min(mRotationY, 1.5607964f);
				} else {
					// keep rotation just below <PI,HALF_PI*3> (same as <PI,-HALF_PI)
					mRotationY = Math.max(mRotationY, PI);
					mRotationY = Math.min(mRotationY, 4.702389f);
				}

				mTempRotation.fromAngles(mRotationX, mRotationY, mRotationZ);
				mUserMovementNode.setLocalRotation(mTempRotation);
				mUserMovementNode.updateTransforms();

				// Damping: a velocity of 10 falls below the 0.01 threshold after 66 frames,
				// because 10 * 0.9^66 is about 0.0096.
				velocityX *= 0.9f;
				velocityY *= 0.9f;
			}
		}

		//Slowly zooming to target zoom.
		if (Math.abs(mTargetZoom - mCurrentZoom) > 0.1f) {
			mCurrentZoom = mCurrentZoom * 0.95f + mTargetZoom * 0.05f;
			mRenderer.setViewFrustum(mCurrentZoom);
		}
	}

	public void setShouldRenderContinuously(boolean shouldRenderContinuously) {
		//This changes just if the view gets updated or not, but makes the view look more fluid.
		com.soltador.utilities.Log.d(TAG, "setShouldRenderContinuously("+shouldRenderContinuously+")");
		// The value is stored and combined with mVisible in verifyRendering.
		mShouldRenderContinuously = shouldRenderContinuously;
		verifyRendering();
	}

	/**
	 * This verifies is this view is visible or needs to be updated.
	 */
	private void verifyRendering() {
		com.soltador.utilities.Log.d(TAG, "verifyRendering()");
		// Renders continuously only when both flags are true; in every other case the view redraws
		// only on request.
		if (!mShouldRenderContinuously || !mVisible) {
			setRenderMode(RENDERMODE_WHEN_DIRTY);
		} else if (mShouldRenderContinuously && mVisible) {
			setRenderMode(RENDERMODE_CONTINUOUSLY);
		}
	}

	private boolean mShouldRenderContinuously;
	/**
	 * Defaults to false, so the view renders on request until setVisible(true) is called.
	 */
	private boolean mVisible;

	@Override
	protected void onDetachedFromWindow() {
		com.soltador.utilities.Log.d(TAG, "onDetachedFromWindow()");
		super.onDetachedFromWindow();
		// Removes the cover in case its fade script never completed.
		if (mScreenCover != null) {
			mScene.detachChild(mScreenCover);
		}
	}
	
	public ScriptState getCurrentScriptState() {
		com.soltador.utilities.Log.d(TAG, "getCurrentScriptState()");
		return mCurrentScriptState;
	}

	public void setVisible(boolean visible) {
		com.soltador.utilities.Log.d(TAG, "setVisible("+visible+")");
		mVisible = visible;
		verifyRendering();
	}

	public void enqueue(Callable pRunnable) {
		com.soltador.utilities.Log.d(TAG, "enqueue()");
		// Hands the task to the renderer's queue; it does not run on the calling thread.
		mRenderer.enqueue(pRunnable);
	}

	public void setCallbackForScript(ScriptState.Callback pCallbackForScript) {
		com.soltador.utilities.Log.d(TAG, "setCallbackForScript()");
		mCallbackForScript = pCallbackForScript;
	}

	public void setAllowFreeRotation(boolean pAllowFreeRotation) {
		com.soltador.utilities.Log.d(TAG, "setAllowFreeRotation("+pAllowFreeRotation+")");
		mAllowFreeRotation = pAllowFreeRotation;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any event clears mInDefaultPosition. DOWN and UP only record the position, so the first
		// MOVE measures from the touch-down point. Example: a 20 px move to the right gives
		// velocityY = 5, which adds 5 degrees to Z on the next update.
		if (mAllowFreeRotation && (mCurrentScriptState == null || !mCurrentScriptState.isLockMovement())) {
			mInDefaultPosition = false;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					break;

				case MotionEvent.ACTION_MOVE:
					//horizontal movement rotates around z, vertical movement around y
					velocityY = (event.getX() - mLastX);
					velocityY *= .25f;
					velocityY = Math.min(velocityY, velocityMaxSpeed);
					velocityY = Math.max(velocityY, -velocityMaxSpeed);
					velocityX = (event.getY() - mLastY);
					velocityX *= .25f;
					velocityX = Math.min(velocityX, velocityMaxSpeed);
					velocityX = Math.max(velocityX, -velocityMaxSpeed);
					break;
			}
			mLastX = event.getX();
			mLastY = event.getY();
		}
		else {
			// With rotation disabled or a locking script running, all motion stops at once.
			velocityY = velocityX = 0;
		}
		// Every event is consumed, whichever branch ran.
		return true;
	}

	public void setSceneTransform(float[] sceneTransform) {
		// Expects at least three values (x, y, z in radians); they replace the current angles, so
		// the next drag continues from this pose.
		com.soltador.utilities.Log.d(TAG, "setSceneTransform("+ Arrays.toString(sceneTransform)+")");
		mRotationX = sceneTransform[0];
		mRotationY = sceneTransform[1];
		mRotationZ = sceneTransform[2];
		mUserMovementNode.setLocalRotation(new Quaternion().fromAngles(sceneTransform[0], sceneTransform[1], sceneTransform[2]));
		mUserMovementNode.updateTransforms();
		setInDefaultPosition(false);
	}

	protected void queueScript(ScriptState scriptState) {
		com.soltador.utilities.Log.d(TAG, "queueScript("+(scriptState == null ? "null" : scriptState.getClass().getSimpleName())+")");
		// Queuing null only logs a warning: with an empty chain the current state stays null, and
		// otherwise the tail's next state is set to null again.
		if(scriptState == null) {
			com.soltador.utilities.Log.w(TAG, "Tried to queue 'null'. Correct?");
		}
		if (mCurrentScriptState == null) {
			mCurrentScriptState = scriptState;
		} else {
			ScriptState temp = mCurrentScriptState;
			// Walks to the last state so the new script runs after everything already queued.
			while (temp.getNextState() != null) {
				temp = temp.getNextState();
			}

			temp.setNextState(scriptState);
		}

		com.soltador.utilities.Log.d(TAG, "Queued script " + scriptState);
	}

	protected void setScript(ScriptState pScriptState) {
		com.soltador.utilities.Log.d(TAG,"setScript("+pScriptState+")");
		// Replaces the whole chain. If a running chain is dropped while the cover is still
		// attached, its fade callback would never fire, so the cover's removal is queued here.
		if (mCurrentScriptState != null) {
			com.soltador.utilities.Log.w(TAG, "Current script is not null!");
			if (mScreenCover != null && mScreenCover.getParent() != null) {
				enqueue(new Callable() {
					@Override
					public Object call() throws Exception {
						mScene.detachChild(mScreenCover);
						return null;
					}
				});
			}
		}
		mCurrentScriptState = pScriptState;
	}

	public boolean isInDefaultPosition() {
		return mInDefaultPosition;
	}

	public void setInDefaultPosition(boolean pInDefaultPosition) {
		com.soltador.utilities.Log.d(TAG,"setInDefaultPosition("+pInDefaultPosition+")");
		mInDefaultPosition = pInDefaultPosition;
	}

	@Override
	public float getRotationX() {
		return mRotationX;
	}

	@Override
	public float getRotationY() {
		return mRotationY;
	}

	public float getRotationZ() {
		return mRotationZ;
	}

	/**
	 * Adds listener and informs the listener on specific callbacks.
	 */
	public void addListener(IGLViewListener pListener){
		// No duplicate check; a listener added twice is notified twice.
		mGLViewListeners.add(pListener);
	}

	@Override
	public void notifyRendererInitialized() {
		// Forwards the renderer's initialization to each registered listener, in the order they
		// were added.
		com.soltador.utilities.Log.d(TAG, "notifyRendererInitialized()");
		for(IGLViewListener glViewListener : mGLViewListeners) {
			glViewListener.onRendererInitialized();
		}
	}

	/**
	 * Sets the default zoom and applies it to the view frustum immediately.
	 */
	public void setDefaultZoom(float defaultZoom){
		com.soltador.utilities.Log.d(TAG, "setDefaultZoom("+defaultZoom+")");
		// The current zoom jumps to the default at once. The target is set only while it is still
		// 0, so an earlier setTargetZoom call is kept and update then eases toward it.
		mDefaultZoom = defaultZoom;
		mCurrentZoom = defaultZoom;
		if (mTargetZoom == 0) {
			mTargetZoom = defaultZoom;
		}
		mRenderer.setViewFrustum(defaultZoom);
	}

	/**
	 * Sets target zoom which is approached gradually on update calls.
	 * @param targetZoom to zoom to.
	 */
	public void setTargetZoom(float targetZoom){
		com.soltador.utilities.Log.d(TAG, "setTargetZoom("+targetZoom+")");
		// update then eases toward this value at 5% per frame.
		mTargetZoom = targetZoom;
	}

	@Deprecated
	private float getCorrectedZoom(float targetZoom) {
		com.soltador.utilities.Log.d(TAG, "getCorrectedZoom("+targetZoom+")");
		//device display size matters
		BaseSensorActivity activity = (BaseSensorActivity) getContext();

		//get current screen res
		Point res = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(res);

		//it matters on device orientation
		int highRes = res.x > res.y ? 1024 : 768;

		return (float) (highRes) / ((float) res.x) * targetZoom;
	}

	public void resetToDefaultZoom() {
		com.soltador.utilities.Log.d(TAG,"resetToDefaultZoom()");
		// Changes only the target, so the view eases back to the default instead of jumping.
		if(mDefaultZoom != mTargetZoom){
			mTargetZoom = mDefaultZoom;
		}
	}

	public void setZConstraints(float pMin, float pMax) {
		// Pass -1 for either bound to leave that side of Z unclamped.
		mRotationZMin = pMin;
		mRotationZMax = pMax;
	}

	public void setActiveUnit(boolean usingTksa71){
		// The flag is set at once, and the queued task reads it when it runs, so after two quick
		// calls both tasks apply the latest value. The other pair is detached only while it is
		// still found under the stationary bracket.
		mUsingTksa71 = usingTksa71;
		//Executed in the GL rendering thread.
		mRenderer.enqueue(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				//This if-else statements need to assure that even if an other unit
				//currently holds the spatials for this Unit(case: unit switch), it
				//is assured that there wont be DuplicateParent Exceptions
				if(mUsingTksa71 && mStationaryPart != null){

					//Detach TKSA51_S related spatials from scene
					if(mStationaryPart.getChildNamed("TKSA51_S", true) != null) {
						if(mStationary51 != null) {
							mStationaryPart.detachChild(mStationary51);
							mStationary51.setVisible(false);
						}
						if(mMovable51 != null) {
							mMovablePart.detachChild(mMovable51);
							mMovable51.setVisible(false);
						}
					}
					//Attach TKSA61_S related spatials back to scene
					if(mStationary71 != null) {
						mStationaryPart.attachChild(mStationary71);
						mStationary71.setVisible(true);
					}
					if(mMovable71 != null) {
						mMovablePart.attachChild(mMovable71);
						mMovable71.setVisible(true);
					}


				}

				else if(!mUsingTksa71){

					//Detach TKSA61_S related spatials from scene
					if(mStationaryPart.getChildNamed("TKSA61_S", true) != null) {
						mStationaryPart.detachChild(mStationary71);
						mMovablePart.detachChild(mMovable71);
						mStationary71.setVisible(false);
						mMovable71.setVisible(false);
					}
					//Attach TKSA51_S related spatials back to scene
					mStationaryPart.attachChild(mStationary51);
					mMovablePart.attachChild(mMovable51);
					mStationary51.setVisible(true);
					mMovable51.setVisible(true);
				}
				return null;
			}
		});
	}

	public void setUseTksa71(boolean useTksa71){
		// Only sets the flag; the scene changes on the next setActiveUnit or loadUnits call.
		mUsingTksa71 = useTksa71;
	}

	public void setFirstmeasurement(boolean firstmeasurement){
		// When fixed positions are on, the arrows must already be loaded, which setScene does
		// whenever the resource flag is true.
		mFirstMeasurement = firstmeasurement;

		//arrows are made visible when fixed positions are used
		if(mUsesFixedPosition) {
			mFixedPositionArrowsM.setVisible(true);
			mFixedPositionArrowsS.setVisible(true);
		}

	}

	@Override
	public void onWarning(ShaftWarning.State warningState, ShaftWarning.State secondState, ShaftWarning.State thirdState) {
		com.soltador.utilities.Log.d(TAG,"onWarning("+warningState+", "+ secondState+", "+thirdState +")");
		// Only the first state decides the flag; the second and third states are only logged.
		switch (warningState) {
			case STATE_NO_LASER:
			case STATE_NO_CONNECTION:
			case STATE_UPSIDE_DOWN:
				//in these three states too many values are missing in the buffer
				//so that taking measurement results in wrong values for either
				//rotation or roll for target movable/stationary
				mNoDetectorValues = true;
				break;
			default:
				mNoDetectorValues = false;
		}
	}

	public float getVelocityY() {
		return velocityY;
	}

	public float getVelocityX() {
		return velocityX;
	}


	@Override
	public void onRotationFeedbackValue(DeviceType type, float roll, float tilt) {
		//values might be NaN
		if(Float.isNaN(roll) == false && Float.isNaN(tilt)==false) {
			switch (type) {
				case MOVABLE:
					setUpdateRotationMoving(true);
					// Example: roll 0.5 gives a target Y of HALF_PI - 0.5 = 1.0708, and the stored
					// roll becomes -0.5.
					updateTargetRotationMovable(0, HALF_PI + (-roll), 0);
					updateMovableRoll(-roll);
					break;
				case STATIONARY:
					setUpdateRotationStationary(true);
					updateTargetRotationStationary(0, HALF_PI + (-roll), 0);
					updateStationaryRoll(-roll);
					break;
			}
		}
		// Rolls are stored negated, so sensor rolls of 0.4 and 0.2 give a mean of -0.3.
		// setFixedPositionUnitRoll reaches the same arrow angle by negating its mean instead.
		float meanRoll = (getMovableRoll() + getStationaryRoll()) * 0.5f;
		updateTargetRotationArrows(meanRoll);
	}

	public void updateTargetRotationMovable(float x, float y, float z){
		mTargetRotationMovable.fromAngles(x,y,z);
	}

	public void updateTargetRotationStationary(float x, float y, float z){
		mTargetRotationStationary.fromAngles(x,y,z);
	}

	public void updateTargetRotationArrows(float y){
		mTargetRotationArrows.fromAngles(0, y, 0);
	}

	/**
	 * These getters return the live target quaternions, so changes a caller makes to them change
	 * the targets.
	 */
	public Quaternion getTargetRotationArrows(){
		return mTargetRotationArrows;
	}

	public Quaternion getTargetRotationMovable(){
		return mTargetRotationMovable;
	}

	public Quaternion getTargetRotationStationary(){
		return mTargetRotationStationary;
	}

	public void updateStationaryRoll(float roll){
		// Same effect as setStationaryRoll.
		mStationaryRoll = roll;
	}

	public float getStationaryRoll(){
		return mStationaryRoll;
	}

	public void updateMovableRoll(float roll){
		// Same effect as setMovableRoll.
		mMovableRoll = roll;
	}

	public float getMovableRoll(){
		return mMovableRoll;
	}

	public void setStationaryRoll(float roll){
		mStationaryRoll = roll;
	}

	public void setMovableRoll(float roll){
		mMovableRoll = roll;
	}

	public boolean isUpdateRotationMoving(){
		return mUpdateRotationMoving;
	}

	public boolean isUpdateRotationStationary(){
		return mUpdateRotationStationary;
	}

	public void setUpdateRotationMoving(boolean update){
		mUpdateRotationMoving = update;
	}

	public void setUpdateRotationStationary(boolean update){
		mUpdateRotationStationary = update;
	}



	// -------------------------------------------- ONLY FIXEDPOSITION SPECIFIC --------------------------------------------------
	/**
	 * Sets the target rotation of the movable and stationary fixed position arrows to the given roll.
	 */
	public void setFixedPositionArrowRoll(float roll) {
		// Keeps each arrow's current X and Z Euler angles and replaces Y with -roll. The clone
		// means toAngles reads a copy of the arrow's rotation. The arrows must already be loaded.
		com.soltador.utilities.Log.d(TAG, "setFixedPositionArrowRoll(" + roll + ")");
		fixedPositionArrowRoll = roll;
		//movable arrow rotation
		{
			float[] prevRot = new float[3];
			mFixedPositionArrowsM.getLocalRotation().clone().toAngles(prevRot);
			mUpdateFixedPositionRotationM = true;
			mTargetFixedPositionRotationM.fromAngles(prevRot[0], -roll, prevRot[2]);
		}
		//stationary arrow rotation
		{
			float[] prevRot = new float[3];
			mFixedPositionArrowsS.getLocalRotation().clone().toAngles(prevRot);
			mUpdateFixedPositionRotationS = true;
			mTargetFixedPositionRotationS.fromAngles(prevRot[0], -roll, prevRot[2]);
		}
	}

	public float getFixedPositionArrowRoll() {
		return this.fixedPositionArrowRoll;
	}

	/**
	 * @param roll in radiant from which targets will be calculated
	 * Calling this function will animate both units to the target roll
	*/
	public void setFixedPositionUnitRoll(float roll) {
		// Both rolls get the same value, so the arrow mean equals roll. Example: roll 0.3 gives
		// units at Y = HALF_PI - 0.3 = 1.2708 and arrows at Y = -0.3, and each fake listener
		// receives 0.3.
		com.soltador.utilities.Log.v(TAG, "setFixedPositionUnitRoll("+roll+")");
		//store roll
		mStationaryRoll = roll;
		mMovableRoll = roll;

		//movable
		{
			mUpdateRotationMoving = true;
			mTargetRotationMovable.fromAngles(0, -roll + HALF_PI, 0);
		}

		//stationary
		{
			mUpdateRotationStationary = true;
			mTargetRotationStationary.fromAngles(0, -roll + HALF_PI, 0);
		}

		//arrows
		{
			float arrowRoll = (getMovableRoll() + getStationaryRoll()) * 0.5f;
			mTargetRotationArrows.fromAngles(0, -arrowRoll, 0);
		}

		//inform fake roll listeners
		if(movableFakeListener != null) {
			movableFakeListener.onFakeRollValue(getMovableRoll());
		}
		if(stationaryFakeListener != null) {
			stationaryFakeListener.onFakeRollValue(getStationaryRoll());
		}
	}

	public float getFixedPositionUnitRoll() {
		// After setFixedPositionUnitRoll this returns that roll; after sensor feedback it returns
		// the negated mean of the two sensor rolls.
		return ((getMovableRoll() +getStationaryRoll()) * 0.5f);
	}

	public void addListener(DeviceType type, IFakeRotationListener fakeRollListener) {
		// Types other than MOVABLE and STATIONARY are ignored.
		if (type == DeviceType.MOVABLE) {
			this.movableFakeListener = fakeRollListener;
		} else if (type == DeviceType.STATIONARY) {
			this.stationaryFakeListener = fakeRollListener;
		}
	}

	public Quaternion getTargetFixedPositionRotationM(){
		return mTargetFixedPositionRotationM;
	}

	public Quaternion getTargetFixedPositionRotationS(){
		return mTargetFixedPositionRotationS;
	}

	/**
	 * These flags become true when setFixedPositionArrowRoll runs and are cleared only through the
	 * matching setters.
	 */
	public boolean isUpdateFixedPositionRotationM(){
		return mUpdateFixedPositionRotationM;
	}

	public boolean isUpdateFixedPositionRotationS(){
		return mUpdateFixedPositionRotationS;
	}

	public void setUpdateFixedPositionRotationM(boolean bool){
		mUpdateFixedPositionRotationM = bool;
	}

	public void setUpdateFixedPositionRotationS(boolean bool){
		mUpdateFixedPositionRotationS = bool;
	}

	public Node getMovablePart() {
		return this.mMovablePart;
	}

	public Node getStationaryPart() {
		return this.mStationaryPart;
	}

	/**
	 * Enables or disables the new animations in the gl scene.
     */
	public void setSupportNewAnimations(boolean supportNewAnimations) {
		// Set through a static method on GLRenderer rather than on this view's mRenderer.
		GLRenderer.setSupportNewAnimations(supportNewAnimations);
	}
}
