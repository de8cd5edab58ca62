/*
 * Robolectric tests that follow the help screen from the home grid's tile through each help item,
 * the legal and instructions-for-use web pages, the list of other installed apps and the video
 * screen. Most checks start an activity, idle the main looper so posted work runs, and read the
 * next started intent from the Robolectric shadow rather than launching the target. Tests share no
 * state apart from the default locale, which one test changes and the @After hook puts back.
 */
package com.soltador.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.soltador.common.fragment.GiveFeedbackFragment;
import com.soltador.common.fragment.HelpGridFragment;
import com.soltador.common.fragment.LegalFragment;
import com.soltador.instructions.VideoActivity;
import com.soltador.softfoot.GridTest;
import com.soltador.softfoot.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStream;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help screen, legal texts, instructions for use, other apps, feedback, video.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/**
	 * Captured when JUnit builds the instance, which it does once per test, so it holds the locale
	 * in force before any test body runs.
	 */
	private final Locale mLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		// Without this, the German locale set for the instructions-for-use test would leak into
		// later tests that expect English pages.
		Locale.setDefault(mLocale);
	}

	private static void idle() {
		// Runs every task posted to the main looper, such as fragment commits and posted clicks,
		// before the caller inspects the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent next(Activity activity) {
		// Starts requested through posted work are recorded only after idling. Returns null when
		// nothing was started, which the no-address checks rely on.
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Clicks the grid item showing the given title in the fragment's help grid. */
	private static void clickItem(Fragment fragment, int titleRes) {
		// The legal fragment is searched the same way, so its layout must also hold a
		// helpGridView.
		GridView grid = fragment.getView().findViewById(R.id.helpGridView);
		String title = fragment.getString(titleRes);
		for (int i = 0; i < grid.getCount(); i++) {
			// Builds each tile through the adapter instead of reading the grid's children, so the
			// match works even when the grid has not laid out any child views.
			View tile = grid.getAdapter().getView(i, null, grid);
			if (title.contentEquals(((android.widget.TextView) tile.findViewById(R.id.title)).getText())) {
				// The position is passed as the item id as well, so the click handler must not
				// depend on a separate id.
				grid.performItemClick(tile, i, i);
				return;
			}
		}
		// Fails the test instead of letting a missing item go unnoticed.
		throw new AssertionError("no help item " + title);
	}

	@Test
	public void helpTileOpensHelpScreenWhoseItemsDoWhatTheySay() throws Exception {
		// Waits until more than three home tiles exist, so the tile with id -5 is there before its
		// position is looked up.
		GridView tiles = GridTest.startGrid(3);
		Activity grid = (Activity) tiles.getContext();
		// Clicks the tile whose adapter id is -5 and passes -5 as the id. The assertion below
		// shows that this tile starts HelpActivity.
		tiles.performItemClick(null, GridTest.tileIds(tiles).indexOf(-5L), -5);
		Intent help = next(grid);
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

		// The intent captured from the grid is passed in, so the help screen receives the same
		// extras the grid gives it.
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		idle();
		// Both fragments are found by tag after idling, because the screen adds them in a
		// transaction that completes only when the looper runs.
		Fragment helpGrid = activity.getSupportFragmentManager().findFragmentByTag(HelpGridFragment.TAG);
		Fragment legal = activity.getSupportFragmentManager().findFragmentByTag(LegalFragment.TAG);
		// IFU, TKSA 71 manual (show51Manual is false), apps, knowledge base, support, distributor, register, feedback
		assertEquals(8, ((GridView) helpGrid.getView().findViewById(R.id.helpGridView)).getCount());

		clickItem(helpGrid, R.string.HelpInstructionsForUseKey);
		assertEquals(IfuActivity.class.getName(), next(activity).getComponent().getClassName());
		clickItem(legal, R.string.HelpLegalKey);
		assertEquals(LegalActivity.class.getName(), next(activity).getComponent().getClassName());
		clickItem(helpGrid, R.string.AppListTitleKey);
		assertEquals(CommonAppsActivity.class.getName(), next(activity).getComponent().getClassName());

		clickItem(helpGrid, R.string.HelpRequestSupportKey);
		// The started intent is a chooser, and the mail intent is inside its EXTRA_INTENT, so the
		// action and scheme are read from there.
		Intent mail = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());

		int[] noAddress = {R.string.DeviceNameTksa71Key, R.string.HelpSupportKey, R.string.HelpFindADistributorKey, R.string.HelpRegisterProductKey};
		for (int item : noAddress) {
			clickItem(helpGrid, item);
			// These items start nothing. Each one only raises a toast whose text begins with the
			// item's own title.
			assertNull(next(activity));
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(item)));
		}

		// Feedback: the form hands the text to the host, which sends it on to a mail app.
		clickItem(helpGrid, R.string.FeedbackFormKey);
		// The form is shown through a fragment transaction, so the looper must run before the
		// fragment can be found by tag.
		idle();
		GiveFeedbackFragment form = (GiveFeedbackFragment) activity.getSupportFragmentManager().findFragmentByTag(GiveFeedbackFragment.TAG);
		View send = form.getView().findViewById(R.id.send_button);
		// Send stays disabled while the feedback field is empty.
		assertTrue(!send.isEnabled());
		((EditText) form.getView().findViewById(R.id.feedback)).setText("Works well");
		send.performClick();
		Intent feedback = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Works well", feedback.getStringExtra(Intent.EXTRA_TEXT));
		// Sending also removes the form from the screen.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(GiveFeedbackFragment.TAG));
	}

	@Test
	public void legalScreenShowsTheThreeBundledTexts() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LegalActivity.class)
				.putExtra("title", R.string.HelpKey).putExtra("subtitle", R.string.HelpLegalKey);
		LegalActivity activity = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();
		WebView web = activity.findViewById(R.id.webview);
		String[] pages = {"LegalTermsConditions", "LegalPrivacyPolicy", "LegalOwnership"};
		int[] buttons = {R.id.terms_and_conditions, R.id.privacy_policy, R.id.ownership};
		// Clicks the buttons from last to first. Each click must set the web view's last loaded
		// URL to its own page under the en/legal asset folder.
		for (int i = pages.length - 1; i >= 0; i--) {
			activity.findViewById(buttons[i]).performClick();
			String url = shadowOf(web).getLastLoadedUrl();
			assertEquals("file:///android_asset/en/legal/" + pages[i] + ".html", url);
			// Opens the same file through the asset manager by removing the android_asset URL
			// prefix. A first byte above zero shows the file exists and is not empty.
			try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
				assertTrue(in.read() > 0);
			}
		}
	}

	@Test
	public void ifuShowsTheLanguageFolderOrFallsBackToEnglish() {
		// Sets German as the default locale, yet the expected page below is still the en index.
		Locale.setDefault(Locale.GERMAN);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IfuActivity.class)
				.putExtra("title", R.string.HelpKey).putExtra("subtitle", R.string.HelpInstructionsForUseKey);
		IfuActivity activity = Robolectric.buildActivity(IfuActivity.class, intent).setup().get();
		// Checks the URL loaded at setup, before any interaction.
		assertEquals("file:///android_asset/en/ifu/index.html", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void otherAppsListsInstalledFamilyAppsAndOpensThem() throws Exception {
		// Registers a fake installed package with a label and a launcher activity, so the package
		// manager can report it as launchable.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.soltador.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// nonLocalizedLabel is what the list is expected to show as the row text.
		other.applicationInfo.nonLocalizedLabel = "Other app";
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(other);
		ComponentName main = new ComponentName(other.packageName, "com.soltador.other.Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Without the MAIN and LAUNCHER filter the package would have no launch entry, and the
		// screen would have nothing to open.
		pm.addIntentFilterForActivity(main, filter);

		CommonAppsActivity activity = Robolectric.buildActivity(CommonAppsActivity.class).setup().get();
		idle();
		ListView list = activity.findViewById(R.id.apps_list);
		// Exactly one row shows the label of the package installed above.
		assertEquals(1, list.getCount());
		assertEquals("Other app", list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		// Only the package name is checked, not the activity class that was started.
		assertEquals("com.soltador.other", next(activity).getComponent().getPackageName());
	}

	@Test
	public void videoScreenOpensFromItsStaticMethodWithPlayAndClose() {
		HelpActivity host = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Passes title and subtitle resource ids, the raw video name "intro", the toolbar view and
		// 0. The video screen is built from the intent that the host records.
		VideoActivity.startActivity(host, R.string.HelpKey, R.string.HelpInstructionsForUseKey, "intro", host.findViewById(R.id.toolbar), 0);
		Intent intent = next(host);
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		VideoView view = video.findViewById(R.id.video);
		// The raw resource name becomes an android.resource URI under the app's own package.
		assertEquals(Uri.parse("android.resource://" + video.getPackageName() + "/raw/intro").toString(),
				shadowOf(view).getVideoURIString());

		View play = video.findViewById(R.id.play_button);
		// Calls the completion listener directly, as the end of playback would.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, play.getVisibility());
		video.findViewById(R.id.frame).performClick();
		// After playback ends, a tap on the frame hides the play button again.
		assertEquals(View.GONE, play.getVisibility());

		video.onBackPressed();
		// Back finishes the screen rather than only stopping playback.
		assertTrue(video.isFinishing());
	}

	@Test
	public void tapAfterPauseAndResumeDoesNotRestartThePlayingVideo() {
		HelpActivity host = Robolectric.buildActivity(HelpActivity.class).setup().get();
		VideoActivity.startActivity(host, R.string.HelpKey, R.string.HelpInstructionsForUseKey, "intro", host.findViewById(R.id.toolbar), 0);
		ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, next(host)).setup();
		VideoView view = screen.get().findViewById(R.id.video);

		// Pausing and then resuming leaves the video in the START state.
		screen.pause().resume();
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
		screen.get().findViewById(R.id.frame).performClick();

		// The tap is ignored while playing: the last change is still the resume after the pause.
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
		// The previous state is still PAUSE, which shows that the tap recorded no new start after
		// the resume.
		assertEquals("the tap started the video again", ShadowVideoView.PAUSE, shadowOf(view).getPrevVideoState());
	}
}
