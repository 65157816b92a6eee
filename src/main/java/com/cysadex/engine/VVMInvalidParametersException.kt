/*
 * Server-error exception subtype for invalid parameters that adds no behaviour of its own.
 */
package com.cysadex.engine

class VVMInvalidParametersException : VVMServerErrorException()
