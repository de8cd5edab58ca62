/*
 * Shows and saves the machine held by the application object through four cards: id, distances,
 * photo and report information. Two cursor loaders feed it. The list loader passes every stored
 * machine to the id card. The uuid loader reloads one stored machine, puts it in the application
 * object and refreshes the cards. sendMachineInformation inserts the application's machine when it
 * has no uuid and updates it otherwise, logs an analytics event on insert, and then hands the
 * machine to the fragment listener.
 */
package com.soltador.softfoot.fragment;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonMachineInfoFragment;
import com.soltador.common.view.cards.DistancesCard;
import com.soltador.common.view.cards.MachineIdCard;
import com.soltador.common.view.cards.PhotoCard;
import com.soltador.common.view.cards.ReportInformationCard;
import com.soltador.objects.Machine;
import com.soltador.softfoot.helper.FirebaseAnalyticsHelper;
import com.soltador.softfoot.objects.SoftFootMachine;
import com.soltador.softfoot.persistence.contract.MachineLibraryContract;
import com.soltador.softfoot.persistence.providers.machines.MachinesProvider;
import com.soltador.utilities.Log;

public class MachineInfoFragment extends CommonMachineInfoFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = MachineInfoFragment.class.getSimpleName();

	/**
	 * Each id selects a branch in onCreateLoader and onLoadFinished, and each is local to this
	 * fragment's LoaderManager.
	 */
	private static final int MACHINE_LIST_LOADER = 101;
	private static final int MACHINE_UUID_LOADER = 102;

	/**
	 * Set in onCreate and used by sendMachineInformation, so saving depends on onCreate having
	 * run.
	 */
	FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Only the reverse-side flag goes into the arguments; the machine shown is the one held by the
	 * application object.
	 */
	public static MachineInfoFragment newInstance(Machine machine, boolean reverseSide) {
		MachineInfoFragment fragment = new MachineInfoFragment();

		Bundle args = new Bundle();
		args.putBoolean("reverse_side", reverseSide);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected void addCards() {
		// The cards are added in the order they are passed here, and DistancesCard is given
		// mOnReverseSide.
		addCardFragments(
				MachineIdCard.newInstance(),
				DistancesCard.newInstance(mOnReverseSide),
				PhotoCard.newInstance(),
				ReportInformationCard.newInstance());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		// A reload starts only when the application holds a machine with a non-empty uuid. A new
		// machine that has not been saved has no uuid, so it keeps its in-memory values.
		if (((TksaApplication)getActivity().getApplication()).getMachine() != null && !TextUtils.isEmpty(((TksaApplication)getActivity().getApplication()).getMachine().getMachineUuid())) {
			Bundle args = new Bundle();
			args.putString("ARG_MACHINE_UUID", ((TksaApplication)getActivity().getApplication()).getMachine().getMachineUuid());
			// loadArguments starts MACHINE_UUID_LOADER, whose result replaces the application's
			// machine with the stored row.
			loadArguments(args);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		ReportInformationCard card = (ReportInformationCard) getCard(ReportInformationCard.class);

		if (card != null) {
			// The null check covers a report card that is not attached yet.
			card.toggleSoftFoot(View.GONE);
		}

		// initLoader keeps an existing list loader across restarts instead of building a new one.
		getLoaderManager().initLoader(MACHINE_LIST_LOADER, null, this);
		// updateCards ignores its argument, so the cards are refreshed from the in-memory machine
		// without waiting for either loader.
		updateCards(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Each loader is destroyed only if present: the uuid loader may never have started, or it
		// may have been destroyed already in onLoadFinished.
		if (getLoaderManager().getLoader(MACHINE_LIST_LOADER) != null)
			getLoaderManager().destroyLoader(MACHINE_LIST_LOADER);

		if (getLoaderManager().getLoader(MACHINE_UUID_LOADER) != null)
			getLoaderManager().destroyLoader(MACHINE_UUID_LOADER);
	}

	@Override
	public void updateThermalGrowthCompensation() {
		// DO NOTHING
	}

	@Override
	public void updateTolerances(int index, String value, double lowerLimitAsFound, double upperLimitAsFound) {

	}

	@Override
	protected void updateCards(Machine machine) {
		// Each card update reads the machine by itself; the Machine argument plays no part.
		updateMachineIdCard();
		updateDistancesCard();
		updatePhotoCard();
		updateReportInformationCard();
	}

	@Override
	public void sendMachineInformation() {
		Log.d(TAG, "sendMachineInformation()" + canSave());
		// Nothing is written and the listener is not called unless canSave() allows it.
		if (canSave()) {

			// The cast requires the application to hold a SoftFootMachine at this point.
			SoftFootMachine machine = (SoftFootMachine) ((TksaApplication)getActivity().getApplication()).getMachine();

			// A machine with an empty id is not written, but it is still passed to the listener
			// below.
			if (!TextUtils.isEmpty(machine.getMachineId())) {
				ContentValues values = machine.getValues();

				// No uuid means no stored row yet, so the machine is inserted and takes the new
				// uuid. Otherwise the row at MACHINES_URI/uuid is updated.
				if (TextUtils.isEmpty(machine.getMachineUuid())) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					preferences.getBoolean("ElevenMachinesInLibraryKey", false);
					// This is the count after the insert: the number of machines the id card
					// reports in the library, plus one. For example, 10 stored machines give 11.
					int machinesCount = ((MachineIdCard)getChildFragmentManager().findFragmentByTag(MachineIdCard.TAG)).getNumberOfMachinesInLibrary()+1;

					Bundle bundle = new Bundle();
					Log.d("testing_information", "machine_informaiton");
					bundle.putString(FirebaseAnalyticsHelper.MACHINES_COUNT, machinesCount+"");

					mFirebaseAnalytics.logEvent("machine_information", bundle);
					// With 10 stored machines the count is 11 and the flag is set; with 9 the
					// count is 10 and it is not.
					if (machinesCount>10) {
						preferences.edit().putBoolean("ElevenMachinesInLibraryKey", true).apply();
					}
					// A failed insert returns null and leaves the machine without a uuid.
					Uri inserted = getActivity()
							.getContentResolver()
							.insert(MachinesProvider.MACHINES_URI, values);
					if (inserted != null)
						machine.setMachineUuid(inserted.getLastPathSegment());
				} else {
					// The update targets only the row whose path ends in the uuid, with no extra
					// selection.
					getActivity()
							.getContentResolver()
							.update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machine.getMachineUuid()), values, null, null);
				}
			}
			// The listener receives the machine whether it was inserted, updated or left unwritten
			// because its id was empty.
			mFragmentListener.onMachineInformation(machine);
		}
	}

	@Override
	public void setQrCode(String qrCode) {
		((TksaApplication)getActivity().getApplication()).getMachine().setRawTag(qrCode);
		// The raw tag is set on the application's machine, and only the id card is refreshed.
		updateMachineIdCard();
	}

	@Override
	public void loadArguments(Bundle machine) {
		// A bundle without the uuid key starts no load.
		if (machine != null && machine.containsKey("ARG_MACHINE_UUID")) {
			runQueryLoader(MACHINE_UUID_LOADER, machine);
		}
	}

	@Override
	protected void runQueryLoader(int loaderId, Bundle args) {
		Loader<Cursor> loader = getLoaderManager().getLoader(loaderId);
		// A missing or reset loader is created. An existing one is restarted, because initLoader
		// would keep its old args and the new uuid would be ignored.
		if (loader == null || loader.isReset()) {
			getLoaderManager().initLoader(loaderId, args, this);
		} else {
			getLoaderManager().restartLoader(loaderId, args, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;

		switch (id) {
		case MACHINE_LIST_LOADER: {
			loader = new CursorLoader(getActivity(),
					MachinesProvider.MACHINES_URI,
					MachineLibraryContract.ALL_COLUMNS, null, null, null);
			break;
		}
		case MACHINE_UUID_LOADER: {
			// Without a uuid no loader is built and null is returned.
			if (args != null && args.containsKey("ARG_MACHINE_UUID")) {
				loader = new CursorLoader(getActivity()
						, Uri.withAppendedPath(MachinesProvider.MACHINES_URI, args.getString("ARG_MACHINE_UUID"))
						, MachineLibraryContract.ALL_COLUMNS, null, null, null);
			}
			break;
		}
		default:
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case MACHINE_LIST_LOADER: {
			MachineIdCard card = (MachineIdCard) getChildFragmentManager()
					.findFragmentByTag(MachineIdCard.TAG);
			// If the id card is not attached, the cursor is not shown anywhere.
			if (card != null)
				card.swapCursor(data);
			break;
		}
		case MACHINE_UUID_LOADER: {
			// When no row matches, the application's machine stays as it was.
			if (data.moveToFirst()) {
				SoftFootMachine machine = new SoftFootMachine(data);
				((TksaApplication)getActivity().getApplication()).setMachine(machine);
			}
			// Because the loader is destroyed after one delivery, later changes to the row do not
			// reload the machine. The next loadArguments builds it again through initLoader.
			LoaderManager.getInstance(this).destroyLoader(MACHINE_UUID_LOADER);
			updateCards(null);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The list cursor is the only one a card holds, so it is the only one to release.
		if (loader.getId() == MACHINE_LIST_LOADER) {
			MachineIdCard card = (MachineIdCard) getChildFragmentManager()
					.findFragmentByTag(MachineIdCard.TAG);
			if (card != null)
				card.swapCursor(null);
		}
	}
}
