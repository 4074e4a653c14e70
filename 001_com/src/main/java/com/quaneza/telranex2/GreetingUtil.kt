/*
 * Builds a greeting by wrapping the given name in fixed text.
 */
package com.quaneza.telranex2

fun sayHello(to: String): String = "Hello, $to!"
