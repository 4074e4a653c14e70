/*
 * One document of the design office's "fourre-tout". Nothing reads its content yet, so it
 * carries none.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
class DocumentDivers
