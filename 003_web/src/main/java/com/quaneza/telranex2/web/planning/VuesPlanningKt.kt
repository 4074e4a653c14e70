/*
 * Each private function pulls one nullable Comparable sort key from a CreneauPlanning.
 */
package com.quaneza.telranex2.web.planning

import com.quaneza.telranex2.model.CreneauPlanning

// Sort keys for the list view: start time, then sector, then client.
private fun vueListeCleHeure(it: CreneauPlanning): Comparable<*>? = it.heureDebut
/**
 * The sector key is computed from the slot's imputation by cleSecteur, not read directly from a
 * field.
 */
private fun vueListeCleSecteur(it: CreneauPlanning): Comparable<*>? = cleSecteur(it.imputation)
private fun vueListeCleClient(it: CreneauPlanning): Comparable<*>? = it.client()
