/*
 * Defines the three outcomes for accepting finished work, serialized by constant name.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
enum class ReceptionTravaux { SANS_RESERVE, AVEC_RESERVES, REFUSEE }
