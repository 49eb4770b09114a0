package com.solvefen.lib.propeller;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The social providers the host declared and the capabilities of each.
 */
final class PropellerSDKSocialProviderManager {

	private final Map<String, Set<String>> mProviders = new HashMap<String, Set<String>>();

	void add( String provider, Set<String> capabilities ) {
		mProviders.put( provider, new HashSet<String>( capabilities ) );
	}

	/**
	 * Returns the providers that have every one of the given capabilities.
	 */
	Set<String> getProviders( String[] capabilities ) {
		Set<String> providers = new HashSet<String>();
		for( Map.Entry<String, Set<String>> entry : mProviders.entrySet() ){
			if( entry.getKey() != null && entry.getValue().containsAll( Arrays.asList( capabilities ) ) ){
				providers.add( entry.getKey() );
			}
		}
		return providers;
	}

	/**
	 * Returns whether any provider has every one of the given capabilities.
	 */
	boolean hasCapabilities( String... capabilities ) {
		return !getProviders( capabilities ).isEmpty();
	}
}
