package com.cysadex.engine

import com.cysadex.log.Logger

open class BaseKickData(// The name of this KickData (used for logging)
	private val name: String
) : KickData {
	companion object {
		private val log = Logger(BaseKickData::class.java)
	}
	init {
		log.d("Construct empty $name")
	}
	// The callback used to handle this kick
	private var callback: KickData.KickCallback? = null

	/**
	 * Returns null until setCallback has been called. Both reads and writes are logged with the
	 * name, so the trace shows which kick lost its callback.
	 */
	override fun getCallback(): KickData.KickCallback? {
		log.d("callback for $name is $callback")
		return callback
	}

	// Set the callback associated with this kick
	fun setCallback(newCallback: KickData.KickCallback?) {
		log.d("set for $name callback $newCallback")
		callback = newCallback
	}
}
