package com.pelderex.stub

/** The paths of this area's screens (filled in its issue). */
val kepsekRoutes: Map<String, Handler> = mapOf()
