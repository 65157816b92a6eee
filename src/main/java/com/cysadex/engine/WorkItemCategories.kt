package com.cysadex.engine

// Enums representing the general category of the Work Item that is currently doing work.
// One Work Item can be in multiple categories.
enum class WorkItemCategories {
    CONTACTS,
    DIALER,
    CALL_LIST,
    MEETINGS,
    MESSAGES,
    CALL_MANAGER,
    TRASH,
    SETTINGS;

    /**
     * Not synchronized here; WorkItem calls these while holding the lock on
     * categoriesInProgressCount.
     */
    fun getInProgressCount(workRequestManager: WorkRequestManager) = workRequestManager.categoriesInProgressCount[ordinal]

    fun decreaseProgressCountByOne(workRequestManager: WorkRequestManager) {
        // Floors the count at zero, so an unmatched decrease cannot make it negative.
        if (workRequestManager.categoriesInProgressCount[ordinal] > 0) {
            workRequestManager.categoriesInProgressCount[ordinal]--
        }
    }

    fun increaseProgressCountByOne(workRequestManager: WorkRequestManager) {
        workRequestManager.categoriesInProgressCount[ordinal]++
    }
}
