/*
 * Wraps lireSessionThor as a () -> SessionThor value that callers can pass around.
 */
package com.quaneza.telranex2.web

import com.quaneza.telranex2.data.api.SessionThor

internal val lireSessionThorRef: () -> SessionThor = ::lireSessionThor
