/*
 * Work item that refreshes settings from the server through the mailbox sync thread and records
 * when that happened.
 */
package com.cysadex.engine

import java.util.EnumSet

class UpdateGeneralSettingsWorkItem(parameters: WorkItemParameters, name: String, since: Long):
    WorkItem(parameters, name, since, 0) {
  /**
   * Claims every category, unlike the single-category work items.
   */
  override fun getCategories(): EnumSet<WorkItemCategories> = EnumSet.allOf(WorkItemCategories::class.java)

  override fun doWork(): Long {
    // Update the settings from the server
    mailboxSyncThread.updateTheSettings()
    // Reached only if updateTheSettings returns, so a thrown failure keeps the old timestamp.
    mailboxSyncThread.lastUpdateSettingsRetrievalTimeMs = context.currentTimeMillis()
    log.i("Set lastUpdateSettingsRetrievalTimeMs to " +
        mailboxSyncThread.lastUpdateSettingsRetrievalTimeMs)
    return 0
  }
}
