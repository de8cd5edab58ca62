package com.soltador.softfoot.gl;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The display's part for a {@link GLSurfaceView} under Robolectric, and nothing more.
 * <p>
 * Robolectric never gives a GLSurfaceView a surface: the GL thread that {@code setRenderer} starts
 * waits forever, so the renderer never draws and nothing queued for the GL thread runs. GLES20
 * calls themselves do nothing there (they return 0, or ids for textures, shaders and programs).
 * These methods do what the GL thread does on a device, on a GL thread of their own while the
 * calling (main) thread waits: create and size the surface, then draw frames, each frame running
 * the events queued with {@code queueEvent} and then {@code Renderer.onDrawFrame}, which runs the
 * app's own queue, updates and draws. What the GL thread posts to the UI thread (runOnUiThread)
 * is posted, as on a device, and runs when the main looper is idled after each frame.
 * The frame rate is the renderer's own (it sleeps to 50 frames a second and measures the frame
 * time on the wall clock), so a scripted animation of 3 s takes 3 s.
 * <p>
 * Use: {@code GlFrames.surface(view, 800, 480)} once the view is created (e.g. after the activity's
 * setup), then {@code GlFrames.frame(view)} per frame, or {@code GlFrames.framesUntil(view, done, max)}.
 */
public final class GlFrames {

	/**
	 * One thread, so all GL work runs in order on the same thread as on a device; a daemon, so it
	 * never keeps the test JVM alive.
	 */
	private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(work -> {
		Thread thread = new Thread(work, "GLThread");
		thread.setDaemon(true);
		return thread;
	});

	private GlFrames() {
	}

	/** Creates the surface: Renderer.onSurfaceCreated, then onSurfaceChanged(width, height). */
	public static void surface(GLSurfaceView view, int width, int height) {
		onGlThread(() -> {
			GLSurfaceView.Renderer renderer = renderer(view);
			// GL10 and EGLConfig are passed as null, so the renderer must not use them.
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, width, height);
		});
	}

	/** Draws one frame, then idles the main looper. */
	public static void frame(GLSurfaceView view) {
		onGlThread(() -> {
			// Queued events run before the frame is drawn, as on the real GL thread.
			for (Runnable event : takeQueuedEvents(view)) {
				event.run();
			}
			renderer(view).onDrawFrame(null);
		});
		// Runs what the frame posted to the UI thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the work on the GL thread and waits for it; what it throws is thrown here. */
	private static void onGlThread(Runnable work) {
		try {
			GL_THREAD.submit(work).get();
		} catch (ExecutionException e) {
			// The GL thread's own failure is rethrown unwrapped, so the test shows its real cause.
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (InterruptedException e) {
			// Keeps the interrupt visible to the caller.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Draws frames until done holds (checked before each frame) or maxFrames are drawn.
	 *
	 * @return the number of frames drawn
	 */
	public static int framesUntil(GLSurfaceView view, BooleanSupplier done, int maxFrames) {
		int frames = 0;
		// done is checked before the first frame too, so if it already holds no frame is drawn and
		// 0 is returned.
		while (frames < maxFrames && !done.getAsBoolean()) {
			frame(view);
			frames++;
		}
		return frames;
	}

	private static GLSurfaceView.Renderer renderer(GLSurfaceView view) {
		return (GLSurfaceView.Renderer) field(GLSurfaceView.class, "mRenderer", view);
	}

	/** Takes the events of GLSurfaceView.queueEvent from its GL thread, under the thread's lock. */
	@SuppressWarnings("unchecked")
	private static List<Runnable> takeQueuedEvents(GLSurfaceView view) {
		Object thread = field(GLSurfaceView.class, "mGLThread", view);
		// There is no GL thread before setRenderer, so no events either.
		if (thread == null) {
			return new ArrayList<>();
		}
		// The lock queueEvent itself takes, so the copy and clear cannot race a new event. The
		// events then run outside it, and any event they queue waits for the next frame.
		synchronized (field(GLSurfaceView.class, "sGLThreadManager", null)) {
			List<Runnable> queue = (List<Runnable>) field(thread.getClass(), "mEventQueue", thread);
			List<Runnable> events = new ArrayList<>(queue);
			queue.clear();
			return events;
		}
	}

	private static Object field(Class<?> type, String name, Object owner) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("GLSurfaceView." + name + " not found", e);
		}
	}
}
