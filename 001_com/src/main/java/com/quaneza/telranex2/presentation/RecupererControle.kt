package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.model.ControleDossier

/**
 * Récupère le contrôle du dossier en cours.
 */
internal suspend fun DossierViewModel.recupererControle(): ControleDossier = repo.controle(dossierId, 0)
