// Stand-in for the maker's raw printer helper: sends the
// label data to a network printer over TCP (port 9100 for a Zebra printer).
package com.quaneza.atelierpresto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

/** Envoie [data] tel quel à l'imprimante [host]:[port]. */
suspend fun sendRawToPrinter(host: String, port: Int, data: String) = withContext(Dispatchers.IO) {
    require(host.isNotBlank()) { "Adresse de l'imprimante non renseignée." }
    Socket().use { s ->
        s.connect(InetSocketAddress(host, port), 5_000)
        s.getOutputStream().apply {
            write(data.toByteArray(Charsets.UTF_8))
            flush()
        }
    }
}
