/*
 * Enumerates the three atelier modules, in fixed order: CERTIFICATS, COMMANDES and TRANSPORT.
 */
package com.quaneza.telranex2.web.atelier

enum class ModuleAtelier { CERTIFICATS, COMMANDES, TRANSPORT }
