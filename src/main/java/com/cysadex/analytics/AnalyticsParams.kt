/*
 * Holds string-keyed analytics parameters, which may nest, built from pairs or from alternating
 * key and value arrays. toJsonObject turns this map and any nested maps into JSON, and toString
 * uses it. prepareForUseCase copies every entry through a UseCase, which rewrites the String
 * values of keys that Analytics reports as sensitive and recurses into nested maps, leaving this
 * map unchanged.
 */
package com.cysadex.analytics

import com.cysadex.common.sha224
import com.cysadex.log.LogHasher
import com.cysadex.log.Logger
import org.json.JSONException
import org.json.JSONObject

class AnalyticsParams : HashMap<String, Any?> {

    constructor()
    constructor(size: Int) : super(size)
    /**
     * Each pair goes through put, so a later pair with a duplicate key overwrites an earlier one.
     */
    constructor(paramPairs: List<Pair<String, Any?>>): this(paramPairs.size) {
        paramPairs.forEach { put(it.first, it.second) }
    }
    /**
     * Reads elements as key then value, so ["a", 1, "b", 2] gives a=1 and b=2; keys pass through
     * toString.
     */
    constructor(keyThenValue: Array<Any>): this(keyThenValue.size / 2) {
        (0 until keyThenValue.size step 2).forEach {
            put(keyThenValue[it].toString(), keyThenValue[it + 1])
        }
    }

    fun add(name: String, value: Any?): AnalyticsParams {
        put(name, value)
        return this
    }

    @Throws(JSONException::class)
    fun toJsonObject(): JSONObject {
        val json = JSONObject()
        entries.forEach { (key, value) ->
            if (value is AnalyticsParams) {
                json.put(key, value.toJsonObject())
            } else {
                // Other values go to JSONObject.put unchanged, so a null value leaves its key out,
                // and a non-finite Double throws JSONException.
                json.put(key, value)
            }
        }
        return json
    }

    fun prepareForUseCase(useCase: UseCase): AnalyticsParams {
        log.d("Preparing params for $useCase")
        val preparedPairs = entries.map { useCase.prepareEntryForUseCase(it.key, it.value) }
        return AnalyticsParams(preparedPairs)
    }

    // Build on prepareForUseCase so sensitive values are always hashed
    fun toLoggableString(): String = prepareForUseCase(UseCase.Log).toString()

    // Falls back to an empty string if JSON conversion fails
    override fun toString(): String {
        return try {
            toJsonObject().toString()
        } catch (e: JSONException) {
            ""
        }
    }

    // Facilitates preparing AnalyticsParams for different use cases
    // String values of params that Analytics marks as sensitive are passed through prepare;
    // nested AnalyticsParams are prepared recursively
    enum class UseCase(val prepare: (String) -> String) {
        Log(LogHasher::logHasher),
        InHouseAnalytic({ sha224(it) }),
        SasAnalytic({ it });

        fun prepareEntryForUseCase(key: String, value: Any?): Pair<String, Any?> {
            return Pair(key, when {
                // Sensitivity is checked against the entry's own key, including keys inside nested
                // maps, and only String values are passed to prepare.
                Analytics.isParamSensitive(key) && value is String -> prepare(value)
                value is AnalyticsParams -> AnalyticsParams(value.entries.map {
                    prepareEntryForUseCase(key = it.key, value = it.value)
                })
                else -> value
            })
        }
    }

    companion object {
        private val log = Logger(AnalyticsParams::class.java)
    }
}
