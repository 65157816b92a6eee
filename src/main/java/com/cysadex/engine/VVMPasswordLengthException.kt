package com.cysadex.engine

// This class represents an error where the password was longer or shorter than the
// allowed bounds.
abstract class VVMPasswordLengthException(val passwordBound: Int) : VVMException()
