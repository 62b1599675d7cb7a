/*
 * Builds the Dagger component once, for callers that inject through it.
 */
package com.sysator.noisewall.app

import android.app.Application

class MyApp : Application() {
    private val component: AppComponent = DaggerAppComponent.create()

    fun component(): AppComponent = component
}
