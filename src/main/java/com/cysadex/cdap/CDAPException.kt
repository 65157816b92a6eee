package com.cysadex.cdap

/**
 * A class used to represent an exception observed on or as a result of communication with the CDAP server
 *
 * @param message The exception message
 */
class CDAPException(message: String) : Exception(message)
