/*
 * Supplies a NetworkRepository as a plain function. It looks the repository up in a Koin scope,
 * with an optional qualifier and parameters, on each call rather than at construction.
 */
package com.cysadex.engine

import com.cysadex.network.NetworkRepository

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/** Lazily resolves the NetworkRepository from the given Koin scope. */
class JumpCallWorkItemNetworkRepositoryProvider(private val scope: Scope, private val qualifier: Qualifier?,
                                                private val parameters: ParametersDefinition?) :
        () -> NetworkRepository {
    override fun invoke(): NetworkRepository {
        // Whether repeated calls return the same instance depends on how the definition is
        // registered in the scope.
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
