/*
 * Provides a welcome-screen tab that holds the main connection panel. Its child tabs are one
 * recents tab for each connector that offers recent connections. getChildTabs builds those child
 * tabs and rebuilds a map from recent-connection id to tab. The message-bus listener registered in
 * init uses that map to switch the screen to a requested recents tab. The parent Disposable is
 * cast to TabbedWelcomeScreen throughout, so this tab needs a parent of that type, which also
 * supplies lifetimes for the views it builds.
 */
package com.jetbrains.gateway.welcomeScreen

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.wm.WelcomeScreenTab
import com.intellij.openapi.wm.WelcomeTabFactory
import com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen
import com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen.DefaultWelcomeScreenTab
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenComponentFactory
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenUIManager
import com.intellij.ui.components.JBLabel
import com.intellij.util.PlatformUtils
import com.intellij.util.ui.JBUI
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.api.GatewayConnector
import com.jetbrains.gateway.api.GatewayRecentConnections
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel

class GatewayWelcomeTabFactory : WelcomeTabFactory {
    class GatewayTab(private val parentDisposable: Disposable) :
        DefaultWelcomeScreenTab(GatewayBundle.message("welcome.tab.title")) {

        init {
            if (!PlatformUtils.isGateway()) {
                // The beta icon goes next to the tab title only when not running as Gateway.
                myKeyComponent.add(JBLabel(AllIcons.General.Beta))
            }
            // The connection is bound to the welcome screen as its disposable, so the subscription
            // ends when the screen is disposed.
            subscribeOnSelectionTopic(parentDisposable as TabbedWelcomeScreen)
        }

        /**
         * Only getChildTabs fills this map, so until it has run, every selection request finds no
         * tab and returns.
         */
        private val recentConnectionsTabs = mutableMapOf<String, WelcomeScreenTab>()

        private fun subscribeOnSelectionTopic(welcomeScreen: TabbedWelcomeScreen) {
            ApplicationManager.getApplication()
                .messageBus
                .connect(welcomeScreen)
                .subscribe(WELCOME_SCREEN_SELECT_TAB_TOPIC, object : WelcomeScreenTabSelectionListener {
                    override fun selectRecentConnectionsTab(recentConnectionId: String) {
                        // A request with an unknown id, or one that arrives before the child tabs
                        // exist, is silently ignored.
                        val tabToSelect = recentConnectionsTabs[recentConnectionId] ?: return

                        (parentDisposable as TabbedWelcomeScreen).setTabListVisible(true)
                        // The tab list is shown before selecting, because the main panel's
                        // callback may have hidden it.
                        welcomeScreen.selectTab(tabToSelect)
                    }
                })
        }

        private fun updateRecentConnectionsTreeIndices(tabs: List<GatewayRecentsTab>) {
            recentConnectionsTabs.clear()
            // The map is cleared first, so ids from connectors that no longer return recents stop
            // resolving. Tabs whose id is null are left out. If two tabs share an id, the later
            // one in the list replaces the earlier one.
            recentConnectionsTabs.putAll(tabs.mapNotNull { it.recentConnections.id?.to(it) })
        }

        override fun buildComponent(): JComponent {
            // The panel uses this callback to show or hide the welcome screen's tab list.
            val mainPanel = GatewayPanel(parentDisposable.createLifetime()) { isVisible ->
                (parentDisposable as TabbedWelcomeScreen).setTabListVisible(isVisible)
            }

            val mainContent = JBUI.Panels.simplePanel(mainPanel)

            val downloadLinksPanel = JPanel(BorderLayout())

            val errorsLink = WelcomeScreenComponentFactory.createErrorsLink(parentDisposable)
            errorsLink.border = BorderFactory.createEmptyBorder(4, 10, 4, 10)
            downloadLinksPanel.add(errorsLink, BorderLayout.CENTER)
            val eventLinks = WelcomeScreenComponentFactory.createEventLink("", parentDisposable)
            downloadLinksPanel.border = BorderFactory.createEmptyBorder(4, 10, 4, 10)
            downloadLinksPanel.add(eventLinks, BorderLayout.EAST)

            downloadLinksPanel.border = BorderFactory.createEmptyBorder()
            downloadLinksPanel.background = WelcomeScreenUIManager.getMainAssociatedComponentBackground()

            val subContent = JPanel(BorderLayout())
            // The links panel sits at the right edge of a bottom strip that shares the main
            // background.
            subContent.add(downloadLinksPanel, BorderLayout.EAST)
            subContent.border = BorderFactory.createEmptyBorder()
            subContent.background = WelcomeScreenUIManager.getMainAssociatedComponentBackground()

            return mainContent.addToBottom(subContent).withBackground(WelcomeScreenUIManager.getMainAssociatedComponentBackground())

        }

        override fun getChildTabs(): List<WelcomeScreenTab> {
            // A connector whose getRecentConnections returns null gets no child tab. The callback
            // passed in lets a recents view navigate to this tab, naming a child by title.
            val tabs = GatewayConnector.connectors
                .mapNotNull { connector -> connector.getRecentConnections { navigateToChildByTitle -> (parentDisposable as TabbedWelcomeScreen).navigateToTabAndSetMainComponent(this, navigateToChildByTitle) } }
                .map { GatewayRecentsTab(parentDisposable, it) }
            updateRecentConnectionsTreeIndices(tabs)
            return tabs
        }
    }

    class GatewayRecentsTab(private val parentDisposable: Disposable, val recentConnections: GatewayRecentConnections) :
        DefaultWelcomeScreenTab(recentConnections.getRecentsTitle(), recentConnections.getRecentsIcon()) {
        override fun buildComponent(): JComponent {
            // Each build makes a new lifetime tied to parentDisposable for the recents view.
            return recentConnections.createRecentsView(parentDisposable.createLifetime())
        }

        override fun updateComponent() {
            // Refreshing is left to the connector's recents view.
            recentConnections.updateRecentView()
        }

    }

    /**
     * Each call makes a new GatewayTab, which subscribes to the selection topic again.
     */
    override fun createWelcomeTab(parentDisposable: Disposable): WelcomeScreenTab {
        return GatewayTab(parentDisposable)
    }
}
