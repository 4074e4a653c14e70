/*
 * One line of a design-office reinjection table (risk analysis, quote or calculation note).
 * Nothing reads its content yet, so it carries none.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
class LigneReinjection
