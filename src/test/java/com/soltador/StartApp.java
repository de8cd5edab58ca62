package com.soltador;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import com.soltador.softfoot.HostPdfDocument;
import com.soltador.softfoot.gl.GlFrames;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start harness: starts the app in its host, Robolectric, as Android would.
 * It finds the launcher activity through the manifest's MAIN/LAUNCHER filter, starts it (Robolectric
 * creates the manifest's application class first), and saves a screenshot of the screen.
 * Run: mvn test -Dtest=StartApp [-Dscreenshot=target/start.png] [-Dsteps="click:Settings;shot:settings;back"]
 * Steps, separated by ';': click:TEXT (the view showing TEXT, or with that id name), longclick:TEXT,
 * type:ID=TEXT (enters TEXT into the field with that id name),
 * menu:TITLE (an options-menu item, also of a toolbar), dialog:TEXT (a button of the dialog on top),
 * wait:MILLIS, back, shot:NAME. A 3D view on the screen gets its surface and frames drawn (GlFrames),
 * as a display would; a PDF gets the host's part of PdfDocument (HostPdfDocument).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", shadows = HostPdfDocument.class)
public class StartApp {

	/**
	 * The activity on top; all steps act on it.
	 */
	private Activity current;
	/**
	 * Controllers of the started activities, top first. The launcher activity sits at the bottom
	 * and is never popped.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * One intent per activity above the bottom one, kept in the same order as stack, so a
	 * finishing activity's result goes back with the intent that started it.
	 */
	private final Deque<Intent> requests = new ArrayDeque<>();
	/**
	 * Request codes matching requests. -1 marks a start that returns no result.
	 */
	private final Deque<Integer> codes = new ArrayDeque<>();
	/**
	 * GL views that already have a surface, so each view gets its surface once.
	 */
	private final Set<GLSurfaceView> surfaced = new HashSet<>();
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	/**
	 * The count of unbound connections when the services were last created. A higher count means
	 * an unbind happened since then.
	 */
	private int unbinds;

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		// This fails the test when the manifest has no MAIN/LAUNCHER activity.
		assertNotNull("no launcher activity in the manifest", found.isEmpty() ? null : found.get(0));
		// start() loads the activity class from the component, so the intent needs an explicit
		// class name.
		launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		// Binders are handed out before the first activity starts, so its first bindService
		// already receives one.
		bindServices();
		start(launcher, -1);
		String screenshot = System.getProperty("screenshot", "target/start.png");
		String steps = System.getProperty("steps", "");
		// With no steps, "".split gives one empty step. The loop then runs once and only idles and
		// follows before the final screenshot.
		for (String step : steps.split(";")) {
			if (step.startsWith("click:")) {
				View v = find(current.getWindow().getDecorView(), step.substring(6));
				assertNotNull("nothing shows " + step.substring(6), v);
				click(v);
			} else if (step.startsWith("longclick:")) {
				View v = find(current.getWindow().getDecorView(), step.substring(10));
				assertNotNull("nothing shows " + step.substring(10), v);
				longClick(v);
			} else if (step.startsWith("menu:")) {
				Menu menu = shadowOf(current).getOptionsMenu();
				if (menu == null) {
					// A screen with a support action bar holds its options menu in the toolbar.
					Toolbar bar = findView(current.getWindow().getDecorView(), Toolbar.class);
					menu = bar == null ? null : bar.getMenu();
				}
				MenuItem item = null;
				// The loop does not stop at a match, so with two items of the same title the last
				// one is selected.
				for (int i = 0; menu != null && i < menu.size(); i++) {
					if (step.substring(5).contentEquals(menu.getItem(i).getTitle())) {
						item = menu.getItem(i);
					}
				}
				assertNotNull("no menu item " + step.substring(5), item);
				current.onOptionsItemSelected(item);
			} else if (step.startsWith("dialog:")) {
				Dialog dialog = ShadowDialog.getLatestDialog();
				assertNotNull("no dialog", dialog);
				// A clickable match is tried first, so a button wins over a title or message
				// showing the same text.
				View v = find(dialog.getWindow().getDecorView(), step.substring(7), true);
				if (v == null) {
					v = find(dialog.getWindow().getDecorView(), step.substring(7));
				}
				assertNotNull("the dialog shows no " + step.substring(7), v);
				click(v);
			} else if (step.startsWith("type:")) {
				// The limit of 2 lets TEXT contain '='. A step without '=' fails with
				// ArrayIndexOutOfBoundsException.
				String[] field = step.substring(5).split("=", 2);
				View v = find(current.getWindow().getDecorView(), field[0]);
				assertNotNull("nothing shows " + field[0], v);
				// Focus is given and then taken away, so listeners that act when the field loses
				// focus run as after typing on a device.
				v.requestFocus();
				((TextView) v).setText(field[1]);
				v.clearFocus();
			} else if (step.startsWith("wait:")) {
				// The wait is rounded up to whole 25 ms slices, and the usual idle below still
				// follows it.
				idle(Long.parseLong(step.substring(5)));
			} else if (step.equals("back")) {
				current.onBackPressed();
			} else if (step.startsWith("shot:")) {
				// Named shots go into the directory of the final screenshot.
				save(new File(new File(screenshot).getParentFile(), step.substring(5) + ".png"));
			}
			// Order matters: posted work runs first, then follow() handles the activities it
			// started or finished, and services are ended only once the screens have settled.
			idle();
			follow();
			endUnboundServices();
		}
		save(new File(screenshot));
	}

	/**
	 * Does the system's part for the manifest's services: Robolectric hands a client that binds one
	 * no binder, so each service is created and its binder is handed to whoever binds it.
	 */
	@SuppressWarnings("unchecked")
	private void bindServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
		// This runs again after services end, so the old controllers are dropped first.
		services.clear();
		unbinds = shadowOf(app).getUnboundServiceConnections().size();
		// An app without services has a null services array.
		for (ServiceInfo service : info.services == null ? new ServiceInfo[0] : info.services) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.name);
			Intent intent = new Intent(app, cls);
			ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
			services.add(controller);
			// Any later bindService to this component receives this binder.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
					controller.get().onBind(intent));
		}
	}

	/**
	 * Once a step's screens have settled, ends the services when their last connection has been
	 * unbound (onUnbind, onDestroy), as the system does for a bound service, and creates new ones
	 * for the next bind. On a device one unbind ends a connection bound more than once, and the
	 * system unbinds what a destroyed activity left bound.
	 */
	private void endUnboundServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A connection that is still bound keeps every service alive. The exception is a destroyed
		// activity, which counts as unbound.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			if (!(connection instanceof Activity) || !((Activity) connection).isDestroyed()) {
				return;
			}
		}
		// Nothing happens unless an unbind has occurred since the services were created.
		if (shadowOf(app).getUnboundServiceConnections().size() > unbinds) {
			for (ServiceController<? extends Service> service : services) {
				// All services end together, not only the one that was unbound.
				service.unbind().destroy();
			}
			// New instances and a new baseline count, ready for the next bind.
			bindServices();
			idle();
		}
	}

	/** Does the system's part after a step: starts the activities asked for, and returns results to the one below. */
	private void follow() throws Exception {
		// This repeats until nothing changes, because a resumed activity may in turn start another
		// activity or finish.
		for (boolean changed = true; changed; ) {
			changed = false;
			ShadowActivity.IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
			// A started intent without a component (an implicit one, such as a chooser) is left
			// unhandled.
			if (next != null && next.intent.getComponent() != null) {
				// An activity that finishes while starting another is destroyed. Otherwise it is
				// only paused beneath the new one.
				if (current.isFinishing()) {
					stack.pop().pause().stop().destroy();
				} else {
					stack.peek().pause();
				}
				current = start(next.intent, next.requestCode);
				changed = true;
			} else if (current.isFinishing() && stack.size() > 1) {
				Activity finished = current;
				stack.pop().pause().stop().destroy();
				Intent request = requests.pop();
				current = stack.peek().get();
				// Only a start with a request code of 0 or more gets a result back.
				if (codes.pop() >= 0) {
					shadowOf(current).receiveResult(request, shadowOf(finished).getResultCode(),
							shadowOf(finished).getResultIntent());
				}
				// The result is delivered before onResume, in the order a device uses.
				stack.peek().resume();
				idle();
				changed = true;
			}
		}
	}

	/**
	 * Pushes the new controller, and for any activity but the first also its intent and request
	 * code, then runs it through setup (create to resume).
	 */
	@SuppressWarnings("unchecked")
	private Activity start(Intent intent, int requestCode) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		if (!stack.isEmpty()) {
			requests.push(intent);
			codes.push(requestCode);
		}
		stack.push(controller);
		current = controller.setup().get();
		idle();
		return current;
	}

	/**
	 * Lets the main looper and the app's background work (loaders, tasks) run, as time would on a
	 * device, for about a second; a 3D view on the screen gets its surface and frames meanwhile.
	 */
	private void idle() throws InterruptedException {
		idle(1000);
	}

	/**
	 * The time is spent in 25 ms slices: 1000 ms gives 40 looper idles.
	 */
	private void idle(long millis) throws InterruptedException {
		for (long waited = 0; waited < millis; waited += 25) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			// The GL view is searched for again in every slice, since the screen on top may have
			// changed.
			GLSurfaceView gl = current == null ? null : findView(current.getWindow().getDecorView(), GLSurfaceView.class);
			if (gl != null && surfaced.add(gl)) {
				// A view that has not been laid out has size 0, so at least 1x1 is passed.
				GlFrames.surface(gl, Math.max(1, gl.getWidth()), Math.max(1, gl.getHeight()));
			}
			if (gl != null) {
				GlFrames.frame(gl);
			} else {
				// Without a 3D view, a real sleep lets background threads progress while the
				// looper's clock moves on.
				Thread.sleep(25);
			}
		}
	}

	/**
	 * Depth-first search, root included. The first match in child order is returned.
	 */
	private static <T extends View> T findView(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = findView(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(View v, String what) {
		return find(v, what, false);
	}

	/** The first view showing what, or with that id name; with clickable, only a clickable one. */
	private static View find(View v, String what, boolean clickable) {
		boolean shows = v instanceof TextView && what.contentEquals(((TextView) v).getText());
		// && binds tighter than ||, so a match by text or by id name is then filtered by
		// clickable. A view whose idName is null never matches by id.
		if ((shows || v.getId() != View.NO_ID && what.equals(idName(v))) && (!clickable || v.isClickable())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), what, clickable);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the view as a finger would: an item of a list or grid through its AdapterView, else the nearest clickable view. */
	private static void click(View v) {
		View child = v;
		// The walk keeps child as the direct child of p, so getPositionForView receives the list's
		// own item view.
		for (ViewParent p = v.getParent(); p instanceof View; child = (View) p, p = p.getParent()) {
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		View target = v;
		// If no ancestor is clickable, the topmost view is clicked.
		while (!target.isClickable() && target.getParent() instanceof View) {
			target = (View) target.getParent();
		}
		target.performClick();
	}

	/** Long-presses the view: an item of a list or grid through its AdapterView, else the view itself. */
	private static void longClick(View v) {
		View child = v;
		for (ViewParent p = v.getParent(); p instanceof View; child = (View) p, p = p.getParent()) {
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int position = list.getPositionForView(child);
				AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
				listener.onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		v.performLongClick();
	}

	private static String idName(View v) {
		try {
			// getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for ids
			// with no resource entry.
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void save(File file) throws Exception {
		View root = current.getWindow().getDecorView();
		// The size is kept at least 1x1 because createBitmap rejects a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			// 0x99 alpha (153 of 255, about 60 %) darkens the screen behind the dialog.
			canvas.drawColor(0x99000000);
			// Centres the dialog. For example, a 600 px wide dialog on an 822 px wide root moves
			// right by 111 px.
			canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
