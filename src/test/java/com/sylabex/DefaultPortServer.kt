package com.sylabex

import com.sylabex.stubserver.BusinessServer

/**
 * The stand-in business server on the default https port, where the workphone realms and the
 * manifest's SLH issuer reach it; started once for all tests in the JVM.
 */
object DefaultPortServer {
    val started by lazy { BusinessServer.start(443) }
}
