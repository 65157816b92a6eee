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
	/**
	 * Returns null until setCallback has been called. Both reads and writes are logged with the
	 * name, so the trace shows which kick lost its callback.
	 */
	override var callback: KickData.KickCallback? = null
		get() {
			log.d("callback for $name is $field")
			return field
		}

	// Set the callback associated with this kick
		set(newCallback) {
			log.d("set for $name callback $newCallback")
			field = newCallback
		}
}
