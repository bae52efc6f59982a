/*
 * Builds the welcome tab that lists every registered Gateway connector with its icon, title,
 * optional adornment and description, plus a way to connect. The panel always shows one centered
 * child, either the connector list or a view a connector opened, and setContent performs every
 * swap. Opening a view hides the tabs through tabsVisibilityCallback, while reset ends that view's
 * lifetime, restores the list and shows the tabs again. Each view gets its lifetime from a
 * SequentialLifetimes, so opening another view also ends the previous one, and the list is rebuilt
 * whenever the connector extension point changes.
 */
package com.jetbrains.gateway.welcomeScreen

import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenUIManager
import com.intellij.ui.components.BrowserLink
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.actionListener
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.gridLayout.VerticalAlign
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.IconUtil
import com.intellij.util.application
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.api.GatewayConnector
import com.jetbrains.gateway.api.GatewayConnectorAction
import com.jetbrains.gateway.cwm.CodeWithMeConnector
import com.jetbrains.gateway.cwm.CodeWithMeUrlHandler
import com.jetbrains.gateway.impl.GatewayUIService
import com.jetbrains.gateway.statistics.GatewayUsagesCollector
import com.jetbrains.gateway.thirdParty.InstallPluginConnectorBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.JComponent

/**
 * tabsVisibilityCallback receives false when a connector view replaces the list and true from
 * reset.
 */
internal class GatewayPanel(parentLifetime: Lifetime, val tabsVisibilityCallback: (isVisible: Boolean) -> Unit) : BorderLayoutPanel() {
  private var mainPanel: DialogPanel
  /**
   * Each next() terminates the lifetime it handed out before, so at most one connector view
   * lifetime is alive at a time.
   */
  private val lifetimes = SequentialLifetimes(parentLifetime)

  init {
    GatewayUIService.getServiceInstance().setupGatewayPanel(parentLifetime, this)

    background = WelcomeScreenUIManager.getMainAssociatedComponentBackground()

    mainPanel = createMainPanel()
    setContent(mainPanel)

    GatewayConnector.connectors.forEach(GatewayConnector::initProcedure)

    // Rebuilds and shows the list when connectors are added or removed, which also ends any
    // connector view on screen and shows the tabs again. The listener is disposed with
    // parentLifetime.
    GatewayConnector.EP.addChangeListener({
      mainPanel = createMainPanel()
      reset()
    }, parentLifetime.createNestedDisposable())
  }

  private fun createMainPanel(): DialogPanel {
    val panel = panel {
      row {
        mainHeaderRow(this)
      }.bottomGap(BottomGap.SMALL)

      // Rows follow the order of GatewayConnector.connectors, and every CodeWithMeConnector or
      // InstallPluginConnectorBase gets its own bold heading row above its entry.
      for (connector in GatewayConnector.connectors) {
        if (connector is CodeWithMeConnector) {
          row {
            label(GatewayBundle.message("connector.cwm.big.title")).applyToComponent {
              font = JBFont.h3().asBold()
            }
          }.bottomGap(BottomGap.SMALL)
        }
        if (connector is InstallPluginConnectorBase) {
          row {
            label(GatewayBundle.message("install.plugin.big.title")).applyToComponent {
              font = JBFont.h3().asBold()
            }
          }.bottomGap(BottomGap.SMALL)
        }
        panel {
          row {
            // The factor targets a 32-pixel width in scaled units, so a 16-pixel icon at 100%
            // scaling gives 32/16 = 2, and at 200% scaling gives 64/16 = 4.
            val scaled = IconUtil.scale(connector.getIcon(), null, JBUIScale.scale(32f) / connector.getIcon().iconWidth)
            icon(scaled).verticalAlign(VerticalAlign.TOP)
            panel {
              row {
                label(connector.getTitle()).applyToComponent {
                  // Unlike the other labels, this keeps the current font name but uses a plain
                  // 13-point size rather than a JBFont size.
                  font = Font(font.name, Font.BOLD, 13)
                }
              }
              row {
                // The row is added even when there is no adornment, and it is then left empty; the
                // description row below works the same way.
                connector.titleAdornment?.let { cell(it) }
              }
              row {
                connector.description?.let {
                  text(it).applyToComponent {
                    font = JBFont.regular()
                  }
                }
              }
              if (connector is CodeWithMeConnector) {
                row {
                  val text = textField().columns(40).applyToComponent {
                    emptyText.text = GatewayBundle.message("connector.cwm.enter.url")
                  }.resizableColumn().verticalAlign(VerticalAlign.FILL)
                  button(connector.getActionText()) {
                    GatewayUsagesCollector.onConnectLeftClick(connector.getConnectorId())
                    // Only an empty field is ignored, and the click is counted before that check,
                    // so whitespace-only input is still passed to performConnect.
                    val input = text.component.text
                    if (input.isNotEmpty())
                      CodeWithMeUrlHandler.performConnect(input, {})
                  }.applyToComponent {
                    background = WelcomeScreenUIManager.getMainAssociatedComponentBackground()
                  }
                }.layout(RowLayout.INDEPENDENT).bottomGap(BottomGap.MEDIUM)
              }
              else {
                row {
                  button(connector.getActionText()) {
                    GatewayUsagesCollector.onConnectLeftClick(connector.getConnectorId())
                    // Asking for the next lifetime ends the lifetime of any view opened earlier,
                    // before the new view is created.
                    val lifetimeDef = lifetimes.next()
                    val view = connector.createView(lifetimeDef.lifetime)
                    // An action view runs at once and the list stays on screen, while any other
                    // view replaces the list and hides the tabs until reset is called.
                    if (view is GatewayConnectorAction) {
                      view.invoke()
                    }
                    else {
                      setContent(view.component)
                      tabsVisibilityCallback(false)
                    }
                  }.applyToComponent {
                    background = WelcomeScreenUIManager.getMainAssociatedComponentBackground()
                  }
                  // Placeholder link used when the connector provides no documentation link
                  val dummyDocLink = BrowserLink(GatewayBundle.message("welcome.tab.documentation"), "")
                  // The placeholder has an empty URL, and the documentation click is still counted
                  // for it.
                  val docLink = connector.getDocumentationLink() ?: dummyDocLink
                  cell(docLink).actionListener { _, _ ->
                    GatewayUsagesCollector.onDocumentationClick(connector.getConnectorId())
                  }

                  // This empty trailing cell takes a column in the parent grid layout.
                  cell()
                }.layout(RowLayout.PARENT_GRID).bottomGap(BottomGap.MEDIUM)
              }
            }
          }
        }
      }
    }

    panel.background = WelcomeScreenUIManager.getMainAssociatedComponentBackground()
    // The empty border is 20 pixels on top, 24 on the left and right, and 5 at the bottom.
    panel.border = BorderFactory.createEmptyBorder(20, 24, 5, 24)
    return panel
  }

  private fun mainHeaderRow(row: Row) {
    row.label(GatewayBundle.message("welcome.tab.title")).applyToComponent {
      font = JBFont.h3().asBold()
    }
  }

  /**
   * This shows mainPanel, which the change listener may have just rebuilt, so it always restores
   * the latest list. It must run on the event dispatch thread.
   */
  fun reset() {
    application.assertIsDispatchThread()
    lifetimes.terminateCurrent()
    setContent(mainPanel)
    tabsVisibilityCallback(true)
  }

  /**
   * Removing every child first keeps exactly one component in the center. Calling revalidate and
   * then repaint makes Swing lay out and draw the new child.
   */
  private fun setContent(content: JComponent) {
    application.assertIsDispatchThread()
    removeAll()
    addToCenter(content)
    revalidate()
    repaint()
  }
}
