/*
 * Shows the settings screen as a stack of cards, each filled from the default SharedPreferences
 * and wired back to the host activity through SettingsFragmentListener. The activity is captured
 * in onAttach, the preferences and a broadcast receiver are set up in onCreate, and card listeners
 * are attached in onStart before every card is filled by updateCards. Any preference change except
 * the imperial-preferred key schedules a full reload of all cards, so writing a preference is
 * enough to refresh the screen. updateImperialUnitCard ends by sending the angular-error
 * broadcast, which makes the receiver refresh the AngularErrorCard text, and both are released
 * again in onDestroy.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.view.cards.AndroidSettingsCard;
import com.soltador.common.view.cards.AngularErrorCard;
import com.soltador.common.view.cards.ExtendedFilterCard;
import com.soltador.common.view.cards.ImperialUnitCard;
import com.soltador.common.view.cards.MeasurementOptionsCard;
import com.soltador.common.view.cards.MeasuringHardwareCard;
import com.soltador.common.view.cards.MeasuringUnitCard;
import com.soltador.common.view.cards.ReportTemplateCard;
import com.soltador.common.view.cards.SensorValuesCard;
import com.soltador.common.widget.MySnackbar;
import com.soltador.objects.Machine;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.io.File;

public abstract class CommonSettingsFragment<T extends Machine> extends CardFragment<T> implements ISettingsFragment {
    public static final String TAG = CommonSettingsFragment.class.getSimpleName();

    /**
     * Host activity, cast in onAttach; card callbacks forward most changes to it rather than
     * writing preferences here.
     */
    private SettingsFragmentListener mFragmentListener;
    /**
     * Default shared preferences, read by every update method and written by the report card
     * callbacks and deletePhoto; it is null until onCreate runs, so the update methods must not be
     * called earlier.
     */
    private SharedPreferences mPrefs;
    private ButtonRectangle mProceedButton;
    /**
     * Kept in a field so the undo click can remove the hide listener from the same snackbar, which
     * stops the file from being deleted.
     */
    private MySnackbar mUndoDeleteSnackbar;
    /**
     * Held in a field because the same instance has to be passed to unregister in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener;

    /**
     * Static, so it is shared by every instance; set in onCreate and used to build the package URI
     * for the app details screen.
     */
    public static String packageName = "";
    protected boolean mFullScreen = false;
    protected boolean mInputHasFocus = false;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");

        // Captured before any card callback runs, because the Android settings card click needs it
        // to build the app details URI.
        packageName = getActivity().getPackageName();

        // Registers the receiver for the same action that updateImperialUnitCard broadcasts, so
        // every unit refresh also refreshes the angular error text.
        IntentFilter filter = new IntentFilter();
        String INTENT_ACTION = "com.example.skf.UPDATE_ANGULAR_ERROR";
        filter.addAction(INTENT_ACTION);
        getActivity().registerReceiver(mReceiver, filter);

        mSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Log.d(TAG, "Preference " + key + " changed");
                // Changes to this key return early without a reload; every other key, including
                // company, operator and company_logo_file written here, causes one.
                if ("com.soltador.alignmentproductslibrary.conversions.ValueFormatter.unit_imperial_preferred".equals(key)) return;
                // Reload the cards after a short delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The argument is not used by this class's updateCards, so null is enough;
                        // every card is read again from preferences.
                        updateCards(null);
                    }
                }, 50);
            }
        };
        // The listener must be registered only after it is built above, and it stays registered
        // until onDestroy.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mPrefs.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both unregister calls undo what onCreate registered and use getActivity, so they rely on
        // the fragment still being attached at this point.
        mPrefs.unregisterOnSharedPreferenceChangeListener(mSharedPrefsListener);
        Log.d(TAG, "mReciver " + mReceiver);
        if (mReceiver != null) {
            Log.d(TAG, "IN IF");
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected int getLayout() {
        // Layout with a button underneath the cards; onViewCreated hides that button.
        return R.layout.fragment_for_cards_with_button;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProceedButton = (ButtonRectangle) view.findViewById(R.id.done_button);
        // INVISIBLE rather than GONE, so the button still takes up its space in the layout.
        mProceedButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void addCards() {
        // Cards are added in this order and tagged by class name, which is how the getCard calls
        // in onStart and in the update methods find them.
        addCardFragments(ReportTemplateCard.newInstance(),
                AngularErrorCard.newInstance(),
                SensorValuesCard.newInstance(),
                MeasurementOptionsCard.newInstance(),
                ExtendedFilterCard.newInstance(),
                MeasuringHardwareCard.newInstance(),
                MeasuringUnitCard.newInstance(),
                ImperialUnitCard.newInstance(),
                AndroidSettingsCard.newInstance()
        );
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach()");
        // The host activity must implement SettingsFragmentListener; if it does not, attaching
        // fails at once with a ClassCastException naming the activity.
        try {
            mFragmentListener = (SettingsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ISettingsFragment.SettingsFragmentListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached on every start; each card is looked up and skipped if it is null,
        // so a missing card only loses its wiring.
        ReportTemplateCard reportCard = getCard(ReportTemplateCard.class);
        if (reportCard != null) {
            reportCard.setListener(new ReportTemplateCard.OnReportTemplateCardChangedListener() {
                @Override
                public void onCompanyNameChanged(final String name) {
                    Log.d(TAG, "onCompanyNameChanged(" + name + ")");
                    // commit writes at once, so the preference listener fires and schedules a
                    // reload of all cards with the new name.
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("company", name);
                    editor.commit();
                }

                @Override
                public void onOperatorNameChanged(final String text) {
                    Log.d(TAG, "onOperatorNameChanged(" + text + ")");
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("operator", text);
                    editor.commit();
                }

                @Override
                public void onFocusChanged(final boolean hasFocus) {
                }

                @Override
                public void onAddPhoto() {
                    // The activity handles taking the photo; the card is refreshed later through
                    // the company_logo_file preference.
                    mFragmentListener.onPhotoRequest();
                }

                @Override
                public void onDeletePhoto() {
                    // Removes the logo preference and offers an undo before deleting the file.
                    deletePhoto();
                }

                @Override
                public void onCardClicked(final ReportTemplateCard card) {
                    // No action at the moment.
                }
            });
        }

        AngularErrorCard angularErrorCard = getCard(AngularErrorCard.class);
        if (angularErrorCard != null) {
            angularErrorCard.setListener(new AngularErrorCard.OnAngularErrorCardCardChangedListener() {
                @Override
                public void onAngularErrorTypeChanged(final AngularErrorCard.AngularErrorType type) {
                    Log.d(TAG, "onAngularErrorTypeChanged(" + type +  ")");
                    // The card's enum becomes a boolean for the activity: GAP gives true, and any
                    // other type gives false.
                    boolean isGap = type == AngularErrorCard.AngularErrorType.GAP;
                    mFragmentListener.onAngularErrorChanged(isGap);
                }

                @Override
                public void onCardClicked(final AngularErrorCard card) {
                    // No action at the moment.
                }
            });
        }

        SensorValuesCard sensorValuesCard = getCard(SensorValuesCard.class);
        if (sensorValuesCard != null) {
            sensorValuesCard.setListener(new SensorValuesCard.OnSensorValuesCardCardChangedListener() {
                @Override
                public void onChangedShowSensorValues(final boolean showLiveSensorValues) {
                    Log.d(TAG, "onChangedShowSensorValues(" + showLiveSensorValues + ")");
                    mFragmentListener.onLiveSensorValues(showLiveSensorValues);
                }

                @Override
                public void onCardClicked(final SensorValuesCard card) {
                    // No action at the moment.
                }
            });
        }

        MeasurementOptionsCard measurementOptionsCard = getCard(MeasurementOptionsCard.class);
        if (measurementOptionsCard != null) {
            measurementOptionsCard.setListener(new MeasurementOptionsCard.OnMeasurementOptionsCardChangedListener() {
                @Override
                public void onAutomaticMeasurementChanged(final boolean autoMeasure) {
                    Log.d(TAG, "onAutomaticMeasurementChanged(" + autoMeasure + ")");
                    mFragmentListener.onAutoMeasure(autoMeasure);
                }

                @Override
                public void onFixedPositionsChanged(final boolean fixedPositions) {
                    Log.d(TAG, "onFixedPositionsChanged(" + fixedPositions + ")");
                    mFragmentListener.onFixedAngles(fixedPositions);
                }

                @Override
                public void onCardClicked(final MeasurementOptionsCard card) {
                    // No action at the moment.
                }
            });
        }

        ExtendedFilterCard extendedFilterCard = getCard(ExtendedFilterCard.class);
        if (extendedFilterCard != null) {
            extendedFilterCard.setListener(new ExtendedFilterCard.OnExtendedFilterCardCardChangedListener() {
                @Override
                public void onToggledExtendedFilter(final boolean extendedFilter) {
                    Log.d(TAG, "onToggleExtendedFilter(" + extendedFilter + ")");
                    mFragmentListener.onUseExtendedFilter(extendedFilter);
                }

                // Intermediate seekbar moves are ignored; only the final value in
                // onSeekbarFinished is passed on as the filter length.
                @Override
                public void onSeekbarUpdated(final int progress) {
                }

                @Override
                public void onSeekbarStarted(final int progress) {
                }

                @Override
                public void onSeekbarFinished(final int progress) {
                    Log.d(TAG, "onExtendedFilterChanged(" + progress + ")");
                    mFragmentListener.onFilterLengthChanged(progress);
                }

                @Override
                public void onCardClicked(final ExtendedFilterCard card) {
                    // No action at the moment.
                }
            });
        }

        MeasuringHardwareCard measuringHardwareCard = getCard(MeasuringHardwareCard.class);
        if (measuringHardwareCard != null) {
            measuringHardwareCard.setListener(new MeasuringHardwareCard.OnMeasuringHardwareCardChangedListener() {
                @Override
                public void onSelectHardware() {
                    // The activity handles device selection; the serial and model preferences it
                    // stores are shown by updateMeasuringHardwareCard.
                    mFragmentListener.onSelectDevicesRequest();
                }

                @Override
                public void onCardClicked(final MeasuringHardwareCard card) {
                    // No action at the moment.
                }
            });
        }

        MeasuringUnitCard measuringUnitCard = getCard(MeasuringUnitCard.class);
        if (measuringUnitCard != null) {
            measuringUnitCard.setListener(new MeasuringUnitCard.OnMeasuringUnitCardChangedListener() {
                @Override
                public void onMeasuringUnitChanged(final ValueFormatter.DisplayUnit unit) {
                    // A unit change can switch the imperial card between shown and hidden, so it
                    // is refreshed straight away.
                    updateImperialUnitCard();
                }

                @Override
                public void onCardClicked(final MeasuringUnitCard card) {
                    // No action at the moment.
                }
            });
        }

        ImperialUnitCard imperialUnitCard = getCard(ImperialUnitCard.class);
        if (imperialUnitCard != null) {
            imperialUnitCard.setListener(new ImperialUnitCard.OnImperialUnitCardChangedListener() {
                @Override
                public void onChangedImperialType(final ValueFormatter.DisplayUnit type) {
                    Log.v(TAG, "onChangedImperialType() " + type.toString());
                    // Stores the chosen imperial type through ValueFormatter instead of writing a
                    // preference here.
                    ValueFormatter.setUnit(getActivity(), type);
                }

                @Override
                public void onCardClicked(final ImperialUnitCard card) {
                    // No action at the moment.
                }
            });
        }

        AndroidSettingsCard androidSettingsCard = getCard(AndroidSettingsCard.class);
        if (androidSettingsCard != null) {
            androidSettingsCard.setListener(new AndroidSettingsCard.AndroidSettingsCardListener() {
                @Override
                public void onCardClicked(final AndroidSettingsCard card) {
                    Log.v(TAG, "onAndroidSettingsCardClicked ");
                    // Opens the system app details screen for this package, for example with the
                    // URI package:<packageName>.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", packageName, null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
        }

        // Runs after the listeners are attached, so the cards are filled once the wiring is in
        // place.
        setupToolbar();
        updateCards(null);
    }

    private void setupToolbar() {
        // Done closes the whole activity rather than just this fragment; the subtitle and the next
        // button are cleared.
        setUp(getString(R.string.DoneKey), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getActivity().finish();
            }
        });
        setTitle(getString(R.string.SettingsKey));
        setSubTitle(null);
        setNext(null);
    }

    @Override
    protected void updateCards(final T object) {
        // The generic object is ignored; each method reads its own preference keys, and the
        // imperial card goes last because it also sends the angular-error broadcast.
        updateReportTemplateCard();
        updateAngularErrorCard();
        updateSensorValuesCard();
        updateMeasurementOptionsCard();
        updateExtendedFilterCard();
        updateMeasuringHardwareCard();
        updateMeasuringUnitCard();
        updateImperialUnitCard();
    }

    protected void updateReportTemplateCard() {
        Log.d(TAG, "updateReportTemplateCard()");
        // A missing company or operator gives null, which is passed to the card as it is.
        final String company = mPrefs.getString("company", null);
        final String operator = mPrefs.getString("operator", null);
        final String imageFileName = mPrefs.getString("company_logo_file", null);

        final ReportTemplateCard card = getCard(ReportTemplateCard.class);
        if (card != null) {
            card.setCompanyName(company);
            card.setOperatorName(operator);
            // A null or empty file name clears the photo; otherwise the stored name is turned into
            // a full path by ImageHelper.
            if (!TextUtils.isEmpty(imageFileName)) {
                final String photoPath = ImageHelper.generateFullPath(getActivity(), imageFileName);
                card.setPhoto(photoPath);
            } else {
                card.setPhoto(null);
            }
        }
    }

    protected void updateAngularErrorCard() {
        Log.d(TAG, "updateAngularErrorCard()");
        // Defaults to false, so without a stored value the card shows RAD.
        final boolean showGap = mPrefs.getBoolean("angular_error_gap", false);

        final AngularErrorCard card = getCard(AngularErrorCard.class);
        if (card != null) {
            card.setAngularErrorType(showGap ? AngularErrorCard.AngularErrorType.GAP : AngularErrorCard.AngularErrorType.RAD);
        }
    }

    protected void updateSensorValuesCard() {
        Log.d(TAG, "updateSensorValuesCard()");
        final boolean showLiveSensorValues = mPrefs.getBoolean("live_sensors", false);

        final SensorValuesCard card = getCard(SensorValuesCard.class);
        if (card != null) {
            card.showSensorValues(showLiveSensorValues);
        }
    }

    protected void updateMeasurementOptionsCard() {
        Log.d(TAG, "updateMeasurementOptionsCard()");
        boolean autoMeasure = mPrefs.getBoolean("auto_measure", false);
        boolean fixedPositions = mPrefs.getBoolean("fixed_positions", false);

        final MeasurementOptionsCard card = getCard(MeasurementOptionsCard.class);
        if (card != null) {
            card.useAutomaticMeasurement(autoMeasure);
            // The fixed-positions state is only pushed to the card when the uses_fixed_positions
            // resource flag is true.
            boolean isFixedPositionUse = getResources().getBoolean(R.bool.uses_fixed_positions);
            if (isFixedPositionUse) {
                card.useFixedPositions(fixedPositions);
            }
        }
    }

    protected void updateExtendedFilterCard() {
        Log.d(TAG, "updateExtendedFilterCard()");
        boolean useExtendedFilter = mPrefs.getBoolean("extended_filter", false);
        // A filter length that was never stored shows as 2.
        int extendedFilterLength = mPrefs.getInt("filter_length", 2);

        final ExtendedFilterCard card = getCard(ExtendedFilterCard.class);
        if (card != null) {
            card.useExtendedFilter(useExtendedFilter);
            card.setExtendedFilterLength(extendedFilterLength);
        }
    }

    protected void updateMeasuringHardwareCard() {
        Log.d(TAG, "updateMeasuringHardwareCard()");
        // Stationary and movable serials plus the model name; null values are passed to the card
        // unchanged.
        String deviceStationary = mPrefs.getString("device_stationary", null);
        String deviceMovable = mPrefs.getString("device_movable", null);
        String deviceModelName = mPrefs.getString("device_model", null);
        final MeasuringHardwareCard card = getCard(MeasuringHardwareCard.class);
        if (card != null) {
            card.setSerialS(deviceStationary);
            card.setSerialM(deviceMovable);
            card.setModel(deviceModelName);
        }
    }

    protected void updateMeasuringUnitCard() {
        Log.d(TAG, "updateMeasuringUnitCard()");
        // The stored display unit may be SYSTEM_DEFAULT; it is passed as it is, with no resolving,
        // unlike the imperial card.
        ValueFormatter.DisplayUnit unit = ValueFormatter.getInstance(getActivity()).getDisplayUnit();
        final MeasuringUnitCard card = getCard(MeasuringUnitCard.class);
        if (card != null) {
            card.setUnit(unit);
        }
    }

    protected void updateImperialUnitCard() {
        ValueFormatter cvf = ValueFormatter.getInstance(getActivity());
        ValueFormatter.DisplayUnit displayUnit = cvf.getDisplayUnit();
        Log.v(TAG, "updateImperialUnitCard() Display unit: " + displayUnit.toString());
        // SYSTEM_DEFAULT is replaced by the unit it resolves to, so a system default that resolves
        // to IMPERIAL_THOU shows the card with THOU selected.
        if (displayUnit == ValueFormatter.DisplayUnit.SYSTEM_DEFAULT) {
            displayUnit = cvf.resolveSystemDefaultUnit();
        }
        Log.v(TAG, "updateImperialUnitCard() actualDisplayUnit: " + displayUnit);
        // Only show this card if either MILS or THOU is the effective display unit.
        boolean showCard = displayUnit == ValueFormatter.DisplayUnit.IMPERIAL_MILS || displayUnit == ValueFormatter.DisplayUnit.IMPERIAL_THOU;
        // The card is shown or hidden through a child fragment transaction, and the visibility
        // checks avoid committing when it is already in the wanted state.
        final ImperialUnitCard card = getCard(ImperialUnitCard.class);
        if (card != null) {
            if (showCard) {
                if (!card.isVisible()) {
                    final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.show(card);
                    transaction.commit();
                }
                // Called on every refresh while the card is shown, even when no transaction was
                // needed.
                card.setImperialType(displayUnit);
            } else {
                // Any unit other than MILS or THOU, such as a metric one, hides the card.
                if (!card.isHidden()) {
                    final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.hide(card);
                    transaction.commit();
                }
            }
        }
        // Sent on every refresh; the receiver registered in onCreate then updates the angular
        // error card text, and the activity null check avoids a crash after detach.
        Intent intent = new Intent("com.example.skf.UPDATE_ANGULAR_ERROR");
        if (getActivity()!=null)
        getActivity().sendBroadcast(intent);
    }

    /**
     * Declared final and built with the fragment, so it exists before onCreate registers it.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AngularErrorCard card = getCard(AngularErrorCard.class);
            if (card != null)
                card.updatemRadText();
        }
    };

    protected void deletePhoto() {
        // Read with an empty default, so a missing key leaves photo null below and nothing is
        // deleted on hide.
        final String fileNameWithoutPath = mPrefs.getString("company_logo_file", "");
        final String fullPath = ImageHelper.generateFullPath(getActivity(), fileNameWithoutPath);
        final File photo = TextUtils.isEmpty(fileNameWithoutPath) ? null : new File(fullPath);

        // Remove the picture to not use (it will stay in the file system, until we delete it physically on snackbar hide).
        mPrefs.edit().remove("company_logo_file").commit();

        // Show a Undo-snackbar and finally delete the photo physically as soon as the snackbar has been hidden.
        mUndoDeleteSnackbar = new MySnackbar(getActivity(),
                getResources().getString(R.string.ImageRemovedKey),
                getResources().getString(R.string.UndoKey),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing the hide listener first stops the file from being deleted;
                        // writing the name back triggers a reload that shows the photo again.
                        mUndoDeleteSnackbar.setOnhideListener(null);
                        mPrefs.edit().putString("company_logo_file", fileNameWithoutPath).commit();
                    }
                });
        // The file is only deleted when the snackbar hides without an undo; a failed delete is
        // only logged.
        mUndoDeleteSnackbar.setOnhideListener(new MySnackbar.OnHideListener() {
            @Override
            public void onHide() {
                Log.i(TAG, "onHide");
                if (photo != null && !photo.delete()) {
                    Log.w(TAG, "Unable to delete " + fullPath);
                }
            }
        });
        // The snackbar cannot be dismissed by touching outside it, and the screen behind it is not
        // dimmed.
        mUndoDeleteSnackbar.setCanceledOnTouchOutside(false);
        mUndoDeleteSnackbar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mUndoDeleteSnackbar.show();
    }

    /**
     * Lets subclasses read and write the same preferences instance.
     */
    protected SharedPreferences getPrefs() {
        return mPrefs;
    }

}
