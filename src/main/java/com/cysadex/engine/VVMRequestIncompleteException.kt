package com.cysadex.engine

// VVMRequestIncompleteException is always thrown with a set of bits (syncFlags) in the
// constructor. WorkItem.run adds these flags to the flags it returns and carries on.
class VVMRequestIncompleteException(val syncFlags: Long) : VVMException()
