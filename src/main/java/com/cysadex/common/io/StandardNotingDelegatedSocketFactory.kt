/*
 * Noting factory for plain delegates that adds no behaviour of its own.
 */
package com.cysadex.common.io

import org.apache.http.conn.scheme.SocketFactory

class StandardNotingDelegatedSocketFactory(socketFactory: SocketFactory) : NotingDelegatedSocketFactory<SocketFactory>(socketFactory)
