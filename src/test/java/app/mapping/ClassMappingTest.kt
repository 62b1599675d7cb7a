/*
 * Checks that getJavaClass maps Kotlin primitive classes to their boxed Java classes and leaves
 * String unchanged.
 */
package app.mapping

import org.junit.Assert.assertEquals
import org.junit.Test

class ClassMappingTest {
    @Test
    fun primitiveClassesMapToTheirBoxedClassesAndOthersStay() {
        assertEquals(Integer::class.java, Int::class.getJavaClass())
        assertEquals(Character::class.java, Char::class.getJavaClass())
        assertEquals(String::class.java, String::class.getJavaClass())
    }
}
