/*
 * Declares what every platform provides: a readable name describing it.
 */
package com.quaneza.telranex2

interface Platform {
    val name: String
}
