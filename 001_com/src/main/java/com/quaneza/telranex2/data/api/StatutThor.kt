/*
 * Tool statuses THOR filters on; the constant's name is sent as is. They follow the counters of
 * CompteursThor.
 */
package com.quaneza.telranex2.data.api

enum class StatutThor { TOUS, ACTIF, FNC, REBUS, INTERDIT, HORS_SERVICE }
