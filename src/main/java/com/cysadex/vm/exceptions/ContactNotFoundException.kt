/*
 * Plain Exception subclass; it carries no message or data.
 */
package com.cysadex.vm.exceptions

class ContactNotFoundException : Exception()
