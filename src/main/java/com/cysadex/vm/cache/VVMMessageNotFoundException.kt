/*
 * Bare VVMException subclass with no message or fields of its own.
 */
package com.cysadex.vm.cache

import com.cysadex.engine.VVMException

class VVMMessageNotFoundException : VVMException()
