package com.cysadex.vm.io

import java.io.IOException

/**
 * Exception to indicate that a file has been closed and the requested operation cannot be completed.
 */
class FileClosedException(message: String) : IOException(message)
