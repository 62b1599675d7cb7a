/*
 * App-wide event bus. send pushes any object only to current subscribers, and earlier events are
 * not replayed.
 */
package com.sysator.noisewall.app

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RxBus @Inject constructor() {
    private val bus = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) = bus.onNext(event)

    fun toObservable(): Observable<Any> = bus
}
