package com.quaneza.telranex2.presentation

/** Intervalle d'actualisation de la liste : 2 min. */
const val INTERVALLE_ACTUALISATION_MS = 2L * 60_000L
