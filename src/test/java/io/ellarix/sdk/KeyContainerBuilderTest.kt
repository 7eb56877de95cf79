/*
 * Builds a container for key-1 and checks that verify accepts it only unchanged and with that key,
 * rejecting blank, non-JSON and edited content.
 */
package io.ellarix.sdk

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KeyContainerBuilderTest {

    @Test
    fun `a container verifies only for the key it was built with`() {
        val container = KeyContainerBuilder("key-1", "").buildContainer("io.ellarix.app")

        assertTrue(KeyContainerBuilder("key-1", container).verify())
        assertFalse(KeyContainerBuilder("key-2", container).verify())
        assertFalse(KeyContainerBuilder("key-1", "").verify())
        // Non-JSON content makes decoding throw a SerializationException, an
        // IllegalArgumentException, which verify turns into false.
        assertFalse(KeyContainerBuilder("key-1", "key-1").verify())
        // The digest binds the key to the application id.
        assertFalse(KeyContainerBuilder("key-1", container.replace("io.ellarix.app", "io.ellarix.other")).verify())
    }
}
