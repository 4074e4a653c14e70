/*
 * Checks demo mode: with `DemoDossierRepository` the planning shows no slots, and saving a
 * planning sheet reports that saving is unavailable. The `fiche` flag composes
 * `FichePlanningDialog` directly, with a loader that returns a fixed sheet for intervention 1 and
 * a save lambda that goes to the demo repository.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.quaneza.telranex2.data.repository.DemoDossierRepository
import com.quaneza.telranex2.model.ActivitesPlanning
import com.quaneza.telranex2.model.DatesPlanning
import com.quaneza.telranex2.model.FichePlanning
import com.quaneza.telranex2.model.InterventionPlanning
import com.quaneza.telranex2.model.RelationsPlanning
import com.quaneza.telranex2.model.SecteurPlanning
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class EcranPlanningDemoTest {

    @Test
    fun `en demo le planning est vide et l'enregistrement est refuse`() = runComposeUiTest {
        val demo = DemoDossierRepository()
        var fiche by mutableStateOf(false)
        // The dialog's save lambda calls `demo.enregistrerFichePlanning`, which is what produces
        // the message checked at the end.
        setContent {
            EcranPlanning(demo)
            // Le mode démo n'a aucun créneau à ouvrir : la fiche est ouverte directement.
            if (fiche) FichePlanningDialog(
                1L,
                { FichePlanning(InterventionPlanning(1L, dates = DatesPlanning(dateHeureDebut = 202605120800, dateHeureFin = 202605121700,
                    heureDebut = "0800", heureFin = "1700"), activites = ActivitesPlanning(colmatage = true),
                    relations = RelationsPlanning(secteur = SecteurPlanning(1, "Ouest")))) },
                null, { demo.enregistrerFichePlanning(it, "") }, {}, {},
            )
        }
        // The summary with zero slots and zero technicians shows that the demo planning is empty.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("0 créneau · 0 technicien", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("Aucune intervention").onFirst().assertExists()

        // Setting the flag recomposes the content with the dialog open.
        fiche = true
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Modifier la fiche")).fetchSemanticsNodes().isNotEmpty() }
        // Saving goes through the demo repository and must end with the "indisponible" message.
        onNodeWithText("Enregistrer").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Enregistrement du planning indisponible")).fetchSemanticsNodes().isNotEmpty() }
    }
}
