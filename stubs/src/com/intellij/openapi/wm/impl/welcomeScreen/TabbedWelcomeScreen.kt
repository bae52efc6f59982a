// Stand-in for the host's tabbed welcome screen: a list of the factories' tabs (child tabs
// indented below their parent) beside a content area showing the selected tab's component.
package com.intellij.openapi.wm.impl.welcomeScreen

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.WelcomeScreenTab
import com.intellij.openapi.wm.WelcomeTabFactory
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

object WelcomeScreenUIManager {
  @JvmStatic
  fun getMainAssociatedComponentBackground(): Color = Color.WHITE
}

object FlatWelcomeFrame {
  const val DEFAULT_HEIGHT = 650
}

object WelcomeScreenComponentFactory {
  /** The link to the host's error reports; this host keeps none, so it is empty. */
  @JvmStatic
  fun createErrorsLink(@Suppress("UNUSED_PARAMETER") parent: Disposable): JComponent = JPanel().apply { isOpaque = false }

  /** The link to the host's event log; this host keeps none, so it shows only [text]. */
  @JvmStatic
  fun createEventLink(text: String, @Suppress("UNUSED_PARAMETER") parent: Disposable): JComponent = JLabel(text)
}

class TabbedWelcomeScreen(
  private val tabFactories: List<WelcomeTabFactory>,
  @Suppress("UNUSED_PARAMETER") showTitle: Boolean = true,
  @Suppress("UNUSED_PARAMETER") showFooter: Boolean = true,
) : JPanel(BorderLayout()), Disposable {
  private val tabList = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Color(0xF2F2F2) }
  private val content = JPanel(BorderLayout())
  private val tabs = tabFactories.map { it.createWelcomeTab(this) }
  var selectedTab: WelcomeScreenTab? = null
    private set

  init {
    add(tabList.apply { preferredSize = Dimension(200, 0) }, BorderLayout.WEST)
    add(content, BorderLayout.CENTER)
    rebuildTabList()
    tabs.firstOrNull()?.let { selectTab(it) }
  }

  /** The tab list with each tab's child tabs, asked anew every time it is rebuilt. */
  private fun rebuildTabList() {
    tabList.removeAll()
    fun addEntry(tab: WelcomeScreenTab, depth: Int) {
      val entry = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
        border = BorderFactory.createEmptyBorder(0, 8 + depth * 16, 0, 0)
        isOpaque = tab === selectedTab
        background = Color(0xD5E1F2)
        add(tab.getKeyComponent())
        putClientProperty(WelcomeScreenTab::class.java, tab)
        maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height)
        alignmentX = Component.LEFT_ALIGNMENT
        addMouseListener(object : MouseAdapter() {
          override fun mouseClicked(e: MouseEvent) = selectTab(tab)
        })
      }
      tabList.add(entry)
      tab.getChildTabs().forEach { addEntry(it, depth + 1) }
    }
    tabs.forEach { addEntry(it, 0) }
    tabList.add(Box.createVerticalGlue())
    tabList.revalidate()
    tabList.repaint()
  }

  fun selectTab(tab: WelcomeScreenTab) {
    markSelected(tab)
    tab.updateComponent()
    setMainComponent(tab.getAssociatedComponent())
  }

  fun navigateToTabAndSetMainComponent(tab: WelcomeScreenTab, component: Component) {
    markSelected(tab)
    setMainComponent(component)
  }

  private fun markSelected(tab: WelcomeScreenTab) {
    selectedTab = tab
    for (entry in tabList.components) {
      (entry as? JComponent)?.isOpaque = entry is JComponent && entry.getClientProperty(WelcomeScreenTab::class.java) === tab
    }
    tabList.repaint()
  }

  private fun setMainComponent(component: Component) {
    content.removeAll()
    content.add(component, BorderLayout.CENTER)
    content.revalidate()
    content.repaint()
  }

  fun setTabListVisible(visible: Boolean) {
    if (visible) rebuildTabList()
    tabList.isVisible = visible
  }

  val isTabListVisible: Boolean get() = tabList.isVisible

  override fun dispose() = Disposer.dispose(this)

  /** A tab whose entry shows [title] and whose component is built once, on first selection. */
  abstract class DefaultWelcomeScreenTab(val title: String, icon: Icon? = null) : WelcomeScreenTab {
    protected val myKeyComponent: JComponent = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
      isOpaque = false
      add(JLabel(title, icon, JLabel.LEFT))
    }
    private val associated by lazy { buildComponent() }

    override fun getKeyComponent(): JComponent = myKeyComponent
    override fun getAssociatedComponent(): JComponent = associated

    protected abstract fun buildComponent(): JComponent
  }
}
