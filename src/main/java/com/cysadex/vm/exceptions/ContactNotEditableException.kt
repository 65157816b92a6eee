/*
 * Bare Exception subclass with no message, cause or fields.
 */
package com.cysadex.vm.exceptions

class ContactNotEditableException : Exception()
