/*
 * Holds the composable lambdas that run the desktop application. applicationLambda sets the
 * taskbar icon once, then shows one of two windows depending on whether Session.utilisateur is
 * set. With no user, it shows a fixed-size login window running connexionScreenLambda. With a
 * user, it shows a maximized main window whose menu bar feeds actionsMenu and whose content is
 * telranexAppLambda. That main window also opens one extra window per key in dossiersOuverts, which
 * the app's callback fills.
 */
package com.quaneza.telranex2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.ui.AtelierPrestoTheme
import com.quaneza.atelierpresto.ui.ConnexionScreen
import com.quaneza.atelierpresto.ui.EchelleProportionnelle
import com.quaneza.telranex2.web.MENU_PRINCIPAL
import com.quaneza.telranex2.web.TelranexApp
import com.quaneza.telranex2.web.theme.SuivreThemeSysteme
import java.awt.Taskbar

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object ComposableSingletonsMainKt {
    internal val connexionScreenLambda: @Composable () -> Unit = @Composable {
        ConnexionScreen()
    }
    /**
     * The last argument counts open requests per id: an absent id gets 1, a second request for it
     * gets 2, and only the first adds a key and so a new window.
     */
    internal val telranexAppLambda: @Composable () -> Unit = @Composable {
        TelranexApp(
            config,
            MiseAJour,
            actionsMenu,
            { id -> dossiersOuverts[id] = (dossiersOuverts[id] ?: 0) + 1 },
        )
    }
    internal val applicationLambda: @Composable ApplicationScope.() -> Unit =
        @Composable {
            // Icône de la barre des tâches, si le système la prend en charge
            LaunchedEffect(Unit) {
                // Both checks are needed, because a taskbar can exist without supporting icon
                // images. The effect is keyed on Unit, so it runs once for this composition.
                if (Taskbar.isTaskbarSupported() &&
                    Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)
                ) {
                    icone?.let { Taskbar.getTaskbar().iconImage = it.toAwtImage() }
                }
            }
            val iconeFenetre = icone?.let { BitmapPainter(it) }

            if (Session.utilisateur == null) {
                // Clearing here means no dossier window survives a return to the login screen.
                LaunchedEffect(Unit) { dossiersOuverts.clear() }
                val etat =
                    rememberWindowState(
                        position = WindowPosition(Alignment.Center),
                        size = DpSize(460.dp, 640.dp),
                    )
                Window(
                    onCloseRequest = ::exitApplication,
                    state = etat,
                    title = "Telranex — Connexion",
                    icon = iconeFenetre,
                    resizable = false,
                ) {
                    PremierPlanSurDemande(etat)
                    SuivreThemeSysteme()
                    AtelierPrestoTheme(connexionScreenLambda)
                }
            } else {
                val etat = rememberWindowState(placement = WindowPlacement.Maximized)
                Window(
                    onCloseRequest = ::exitApplication,
                    state = etat,
                    title = "Telranex - by Exemple Services" + (MiseAJour.version?.let { " ($it)" } ?: ""),
                    icon = iconeFenetre,
                ) {
                    PremierPlanSurDemande(etat)
                    MenuBar {
                        // Only "quitter" is handled in place. Every other code is passed to
                        // actionsMenu with tryEmit from this click handler.
                        val onChoix: (String) -> Unit = { code ->
                            if (code == "quitter") exitApplication() else actionsMenu.tryEmit(code)
                        }
                        MENU_PRINCIPAL.forEach { m ->
                            Menu(m.libelle) {
                                m.enfants.forEach { e ->
                                    EntreesMenu(e, onChoix)
                                }
                            }
                        }
                    }
                    EchelleProportionnelle(telranexAppLambda)
                }
                // Une fenêtre par dossier ouvert
                dossiersOuverts.keys.toList().forEach { id ->
                    key(id) { FenetreDuDossier(id, iconeFenetre) }
                }
            }
        }
}
