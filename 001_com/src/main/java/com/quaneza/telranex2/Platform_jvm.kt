/*
 * Gives the JVM platform and the local zone's current UTC offset in minutes.
 */
package com.quaneza.telranex2

fun getPlatform(): Platform = JvmPlatform()

/** Décalage du fuseau local par rapport à UTC, en minutes. */
fun decalageUtcMinutes(): Int = java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
