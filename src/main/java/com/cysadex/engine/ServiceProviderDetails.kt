package com.cysadex.engine

import java.io.Serializable
import java.util.Locale

/**
 * One service provider from the CDAP list. Lists of providers are kept as maps from the provider's
 * display name to its details.
 */
class ServiceProviderDetails(val id: String) : Serializable {

    companion object {
        private const val serialVersionUID = 1L

        /**
         * @return the names (map keys) of the providers whose name starts with the given prefix,
         * ignoring case, in alphabetical order. An empty prefix gives every provider.
         */
        @JvmStatic
        fun getPrefixMatches(prefix: String, serviceProviders: HashMap<String, ServiceProviderDetails>): List<String> {
            val lowerPrefix = prefix.lowercase(Locale.getDefault())
            return serviceProviders.keys
                .filter { it.lowercase(Locale.getDefault()).startsWith(lowerPrefix) }
                .sortedWith(String.CASE_INSENSITIVE_ORDER)
        }
    }
}
