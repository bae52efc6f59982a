// Stand-in for the host's application: services, extension points and actions read from every
// META-INF/plugin.xml on the classpath, a message bus, and the host's threads (the Swing event
// thread and a pool).
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class Application internal constructor() : Disposable {
  /** Interface name to implementation name, from applicationService entries. */
  private val serviceImplementations = HashMap<String, String>()
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val extensions = ConcurrentHashMap<String, CopyOnWriteArrayList<Any>>()
  private val extensionListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<Runnable>>()
  /** Action id to its class name and text, in plugin.xml order. */
  val actionClasses = LinkedHashMap<String, Pair<String, String?>>()
  val messageBus = MessageBus()
  private val pool = Executors.newCachedThreadPool { Thread(it, "ApplicationImpl pooled thread").apply { isDaemon = true } }

  val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test") == "true"
  val isInternal: Boolean get() = System.getProperty("idea.is.internal") == "true"
  val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

  internal fun loadPlugins() {
    val resources = javaClass.classLoader.getResources("META-INF/plugin.xml")
    for (url in resources) {
      val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      for (ext in root.children("extensions")) {
        val ns = ext.getAttribute("defaultExtensionNs")
        for (item in ext.children(null)) {
          if (item.tagName == "applicationService") {
            val impl = item.getAttribute("serviceImplementation")
            serviceImplementations[item.getAttribute("serviceInterface").ifEmpty { impl }] = impl
          }
          else {
            extensions.getOrPut("$ns.${item.tagName}") { CopyOnWriteArrayList() }.add(item.getAttribute("implementation"))
          }
        }
      }
      for (group in root.children("actions")) {
        for (action in group.children("action")) {
          actionClasses[action.getAttribute("id")] = action.getAttribute("class") to action.getAttribute("text").ifEmpty { null }
        }
      }
    }
  }

  private fun Element.children(tag: String?): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

  private fun instantiate(className: String): Any {
    val cls = Class.forName(className, true, javaClass.classLoader)
    val constructor = cls.getDeclaredConstructor().apply { isAccessible = true }
    return constructor.newInstance()
  }

  /** Registered services and @Service classes are created on first request. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return it as T }
    synchronized(services) {
      services[serviceClass]?.let { return it as T }
      val implName = serviceImplementations[serviceClass.name]
                     ?: serviceClass.name.takeIf { serviceClass.isAnnotationPresent(Service::class.java) }
                     ?: throw IllegalStateException("No service ${serviceClass.name} is registered")
      val instance = instantiate(implName)
      if (instance is PersistentStateComponent<*>) loadAndKeepState(instance)
      services[serviceClass] = instance
      if (instance is Disposable) Disposer.register(this, instance)
      return instance as T
    }
  }

  /** A [State] service's state lives in <config>/<name>.json; it is written when the host exits. */
  private fun <T : Any> loadAndKeepState(component: PersistentStateComponent<T>) {
    val name = component.javaClass.getAnnotation(State::class.java)?.name ?: return
    val file = java.io.File(PathManager.getConfigPath(), "$name.json")
    val gson = com.google.gson.Gson()
    // State is kept as JSON in the config folder, named by the State annotation's name, and is
    // written only by a shutdown hook. The IntelliJ platform instead stores component state as XML
    // in the files named by its Storage annotations.
    if (file.isFile) component.loadState(gson.fromJson(file.readText(), component.getState().javaClass))
    Runtime.getRuntime().addShutdownHook(Thread {
      file.parentFile.mkdirs()
      file.writeText(gson.toJson(component.getState()))
    })
  }

  fun hasService(serviceClass: Class<*>): Boolean =
    serviceClass.name in serviceImplementations || serviceClass.isAnnotationPresent(Service::class.java)

  /** Extensions of [name]; entries are created from their class names on first read. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getExtensions(name: String): List<T> {
    val list = extensions[name] ?: return emptyList()
    synchronized(list) {
      list.forEachIndexed { index, item -> if (item is String) list[index] = instantiate(item) }
    }
    return list.toList() as List<T>
  }

  fun registerExtension(name: String, extension: Any, parentDisposable: Disposable) {
    extensions.getOrPut(name) { CopyOnWriteArrayList() }.add(extension)
    fireExtensionsChanged(name)
    Disposer.register(parentDisposable) {
      extensions[name]?.remove(extension)
      fireExtensionsChanged(name)
    }
  }

  fun addExtensionChangeListener(name: String, listener: Runnable, parentDisposable: Disposable) {
    val list = extensionListeners.getOrPut(name) { CopyOnWriteArrayList() }
    list.add(listener)
    Disposer.register(parentDisposable) { list.remove(listener) }
  }

  private fun fireExtensionsChanged(name: String) = extensionListeners[name]?.forEach { invokeLater(it) }

  /**
   * Runs the runnable through SwingUtilities with no modality state. The platform's invokeLater
   * holds runnables back while a modal dialog opened after the call is showing.
   */
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  }

  fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)

  fun <T> executeOnPooledThread(callable: Callable<T>): Future<T> = pool.submit(callable)

  fun assertIsDispatchThread() {
    if (!isDispatchThread) throw IllegalStateException("Access is allowed from the event dispatch thread only")
  }

  fun assertIsNonDispatchThread() {
    if (isDispatchThread) throw IllegalStateException("Access from the event dispatch thread is not allowed")
  }

  override fun dispose() {
    pool.shutdownNow()
  }
}

object ApplicationManager {
  private val instance: Application by lazy { Application().apply { loadPlugins() } }

  @JvmStatic
  fun getApplication(): Application = instance
}
