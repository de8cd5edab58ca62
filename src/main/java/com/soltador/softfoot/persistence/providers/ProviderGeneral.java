/*
 * Holds the shared package-name prefix string for the persistence providers.
 */
package com.soltador.softfoot.persistence.providers;

public class ProviderGeneral {

	public static final String PROVIDER = "com.soltador.softfoot.persistence.providers";

}
