package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.model.DossierEntete

/**
 * Récupère l'entête du dossier en cours.
 */
internal suspend fun DossierViewModel.recupererEntete(): DossierEntete = repo.entete(dossierId)
