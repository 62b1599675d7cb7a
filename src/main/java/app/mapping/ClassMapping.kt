/*
 * Converts a Kotlin class to its Java class and swaps a primitive Java class for its boxed
 * wrapper, so Int::class gives java.lang.Integer rather than int.
 */
package app.mapping

import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass

inline fun <T : Any> KClass<T>.getJavaClass(): Class<T> = (this as ClassReference).jClass
        .let { if (it.isPrimitive) when {
            it.name.equals("double") -> Double::class.javaObjectType
            it.name.equals("int") -> Int::class.javaObjectType
            it.name.equals("byte") -> Byte::class.javaObjectType
            it.name.equals("char") -> Char::class.javaObjectType
            it.name.equals("long") -> Long::class.javaObjectType
            // The primitive void has no wrapper type, so it maps to the java.lang.Void class.
            it.name.equals("void") -> Void::class.java
            it.name.equals("boolean") -> Boolean::class.javaObjectType
            it.name.equals("float") -> Float::class.javaObjectType
            it.name.equals("short") -> Short::class.javaObjectType
            else ->  it
        }
        else it } as Class<T>
