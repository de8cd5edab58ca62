package com.soltador.common.fragment;

/**
 * Implemented by an activity that can pick a photo (camera or gallery) for one of its cards.
 */
public interface IPhotoRequester {

	/**
	 * Asks for the main (machine) photo.
	 */
	void onPhotoRequest();

	/**
	 * Asks for the extra photo at the given slot.
	 */
	void onPhotosRequest(int index);
}
