package com.cysadex.engine

// Thrown when the requested object is not available from the server.
class VVMNoSuchObjectException(val siName: String?): VVMServerErrorException()
