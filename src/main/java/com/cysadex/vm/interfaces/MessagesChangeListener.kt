package com.cysadex.vm.interfaces

/**
 * Interface to listen to messages change events from Engine.
 */
interface MessagesChangeListener {

    /**
     * Called when messages are updated.
     *
     * @param syncDone Indicates whether the message change is due to a sync or not.
     * If a message change is NOT due to a sync, then it is a local change of message state e.g. update read, delete etc.
     */
    fun onMessagesUpdated(syncDone: Boolean)
}
