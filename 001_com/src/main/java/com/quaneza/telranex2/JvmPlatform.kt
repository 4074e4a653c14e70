/*
 * Describes the running host by its Java version and operating system name.
 */
package com.quaneza.telranex2

class JvmPlatform : Platform {
    override val name: String =
        "Java ${System.getProperty("java.version")} · ${System.getProperty("os.name")}"
}
