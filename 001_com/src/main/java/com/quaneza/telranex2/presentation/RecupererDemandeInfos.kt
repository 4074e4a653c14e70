package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.model.DemandeInfos

/**
 * Récupère la liste des informations demandées pour le dossier en cours.
 */
internal suspend fun DossierViewModel.recupererDemandeInfos(): DemandeInfos = repo.demandeInfos(dossierId)
