/*
 * Base for work items that write a trace line through the subclass hook, then ask the session to
 * fetch service indications for the given list over the sync thread's HTTP client, always
 * returning 0.
 */
package com.cysadex.engine

import java.io.IOException

abstract class GetStuffFromServerWorkItem 
    (parameters: WorkItemParameters, 
    name: String, 
    flag: Long, 
    protected val siList: ArrayList<ServiceIndication>) : 
        WorkItem(parameters, name, flag, 0) {
        
    abstract fun doWorkTrace()
    
    @Throws(IOException::class, VVMException::class)
    override fun doWork() : Long  {
        doWorkTrace()
        mailboxSyncThread.session.getServiceIndications(siList, mailboxSyncThread.httpClient)
        return 0
    }
}
