/*
 * Empty Exception subclass with no message or fields of its own.
 */
package com.cysadex.vm.exceptions

class MessageNotDownloadedException : Exception()
