// Stand-in for the host program: it loads the plug-in's registrations (META-INF/plugin.xml),
// opens a window with the welcome screen over the registered welcome tab factories, and a menu
// with the registered actions, whose events carry a stand-in open project while one is open.
package host

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WelcomeTabFactory
import com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen
import java.awt.Dimension
import javax.swing.JCheckBoxMenuItem
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener

/** The project the host pretends to have open. */
class StandInProject(override val name: String) : Project

object Host {
  var openProject: Project? = null

  /** The registered actions, created once, in plugin.xml order. */
  val actions: Map<String, AnAction> by lazy {
    ApplicationManager.getApplication().actionClasses.mapValues { (_, entry) ->
      Class.forName(entry.first).getDeclaredConstructor().newInstance() as AnAction
    }
  }

  fun event(): AnActionEvent = AnActionEvent(openProject)

  fun createWelcomeScreen(): TabbedWelcomeScreen =
    TabbedWelcomeScreen(ApplicationManager.getApplication().getExtensions<WelcomeTabFactory>("com.intellij.welcomeTabFactory"))

  fun openWindow(): JFrame {
    val frame = JFrame("Remote Development host")
    val actionsMenu = JMenu("Actions")
    for ((id, action) in actions) {
      val item = JMenuItem(ApplicationManager.getApplication().actionClasses[id]?.second ?: id)
      item.addActionListener { action.actionPerformed(event()) }
      item.putClientProperty(AnAction::class.java, action)
      actionsMenu.add(item)
    }
    actionsMenu.addMenuListener(object : MenuListener {
      override fun menuSelected(e: MenuEvent?) {
        for (item in actionsMenu.menuComponents.filterIsInstance<JMenuItem>()) {
          val action = item.getClientProperty(AnAction::class.java) as AnAction
          val event = event()
          action.update(event)
          event.presentation.text?.let { item.text = it }
          item.isEnabled = event.presentation.isEnabled
          // Every item stays visible whatever update set, whereas the host hides a menu action
          // whose presentation update made invisible.
          item.isVisible = true
        }
      }
      override fun menuDeselected(e: MenuEvent?) {}
      override fun menuCanceled(e: MenuEvent?) {}
    })
    val projectMenu = JMenu("Project")
    projectMenu.add(JCheckBoxMenuItem("Open project 'demo'").apply {
      addActionListener { openProject = if (isSelected) StandInProject("demo") else null }
    })
    frame.jMenuBar = JMenuBar().apply { add(projectMenu); add(actionsMenu) }
    frame.contentPane.add(createWelcomeScreen())
    frame.defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
    frame.size = Dimension(1000, 700)
    frame.setLocationRelativeTo(null)
    frame.isVisible = true
    return frame
  }
}

fun main() {
  SwingUtilities.invokeLater { Host.openWindow() }
}
