/*
 * Log record whose fields are overwritten in place by reuse, so one instance can be recycled for
 * many entries instead of allocating one for each message.
 */
package com.cysadex.log

class LogItem {
    var timestamp: Long = 0
        private set
    var level: Int = 0
        private set
    var tag: String = ""
        private set
    var message: String = ""
        private set
    var tid: Int = 0
        private set
    var jtid: Long = 0
        private set
    /**
     * Unlike the other fields, pid has a public setter.
     */
    var pid: Long = 0

    /**
     * apply returns this same instance, so the call can be chained.
     */
    fun reuse(timestamp: Long, level: Int, tag: String, message: String, tid: Int, jtid: Long, pid: Long) = apply {
        this.timestamp = timestamp
        this.level = level
        this.tag = tag
        this.message = message
        this.tid = tid
        this.jtid = jtid
        this.pid = pid
    }
}
