/*
 * Builds the settings screen by handing its seven cards to the base fragment's addCards hook. It
 * also overrides the base class's device and logo refresh hooks with empty bodies.
 */
package com.soltador.softfoot.fragment;

import com.soltador.common.fragment.CommonSettingsFragment;
import com.soltador.common.view.cards.AndroidSettingsCard;
import com.soltador.common.view.cards.ExtendedFilterCard;
import com.soltador.common.view.cards.ImperialUnitCard;
import com.soltador.common.view.cards.MeasuringHardwareCard;
import com.soltador.common.view.cards.MeasuringUnitCard;
import com.soltador.common.view.cards.ReportTemplateCard;
import com.soltador.common.view.cards.SensorValuesCard;

public class SettingsFragment extends CommonSettingsFragment {

	public static final String TAG = SettingsFragment.class.getSimpleName();

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	protected void addCards() {
		addCardFragments(ReportTemplateCard.newInstance(),
				SensorValuesCard.newInstance(), ExtendedFilterCard
						.newInstance(), MeasuringHardwareCard.newInstance(),
				MeasuringUnitCard.newInstance(), ImperialUnitCard
						.newInstance(), AndroidSettingsCard.newInstance());
	}

	/**
	 * Left empty, so a device refresh call from the base class does nothing on this screen;
	 * updateLogo below does the same for logo refreshes.
	 */
	@Override
	public void updateDevices() {
	}

	@Override
	public void updateLogo() {
	}

}
