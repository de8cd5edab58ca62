package com.soltador.common.fragment;

/**
 * A settings screen made of cards; its host receives the user's changes through
 * SettingsFragmentListener and stores them.
 */
public interface ISettingsFragment
{
	void updateDevices();

	void updateLogo();

	/**
	 * Implemented by the activity that hosts the settings fragment.
	 */
	interface SettingsFragmentListener
	{
		/**
		 * The same signatures as IPhotoRequester, so a host implementing both serves each with one
		 * method.
		 */
		void onPhotoRequest();

		void onPhotosRequest(int index);

		void onSelectDevicesRequest();

		void onFilterLengthChanged(int value);

		void onAngularErrorChanged(boolean value);

		void onLiveSensorValues(boolean value);

		void onAutoMeasure(boolean value);

		void onFixedAngles(boolean value);

		void onUseExtendedFilter(boolean value);
	}
}
