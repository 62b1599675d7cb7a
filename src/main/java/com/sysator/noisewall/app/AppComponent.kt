/*
 * Dagger component for singleton-scoped objects that injects the broadcast receiver, the noise
 * service and the main activity.
 */
package com.sysator.noisewall.app

import com.sysator.noisewall.app.services.NoiseWallService
import com.sysator.noisewall.app.views.MainActivity
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component
interface AppComponent {
    fun inject(receiver: MyBroadCastReceiver)
    fun inject(service: NoiseWallService)
    fun inject(activity: MainActivity)
}
