package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.util.PlatformUtils
import com.jetbrains.gateway.ssh.IdeStatus
import com.jetbrains.gateway.ssh.IdeWithStatus
import com.jetbrains.gateway.ssh.InstalledIde
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct
import com.jetbrains.gateway.ssh.SshDeployFlowUtil
import com.jetbrains.gateway.ssh.SshMultistagePanelContext
import com.jetbrains.gateway.ssh.SshRecentConnectionsManager
import com.jetbrains.gateway.ssh.getHomeDir

/**
 * Records nothing when either the SSH config or the remote project path is missing.
 */
internal fun addToRecent(context: SshMultistagePanelContext, ide: IdeWithStatus) {
  context.sshConfig?.let { sshConfig ->
    val projectPath = context.remoteProjectPath ?: return@let
    SshRecentConnectionsManager.getInstance().add(
      sshConfig,
      InstalledIde(
        ide.product,
        ide.buildNumber,
        (context.ide as? InstalledIde)?.pathToIde
        ?: SshDeployFlowUtil.getRemoteIdePath(context, sshConfig.copyToCredentials().getHomeDir(), SshDeployFlowUtil.createTarGzDownloader(context))
      ),
      projectPath
    )
  }
}

/**
 * Finds IDE to select by default
 * Has the same platform and is installed -> has the same platform and not installed -> first installed IDE in list (for JetBrains Gateway)
 */
internal fun getIdeIndexToSelect(ides: List<IdeWithStatus>): Int {
  val platform = IntelliJPlatformProduct.getProduct()
  // Returns -1 when nothing matches. For example, [other product installed, same product not
  // installed] gives 1 outside Gateway and 0 in Gateway.
  return if (PlatformUtils.isGateway().not() && platform != null) {
    val sameAppInstalledIndex = ides.indexOfFirst { it.product == platform && it.status == IdeStatus.ALREADY_INSTALLED }
    return if (sameAppInstalledIndex != -1) sameAppInstalledIndex else ides.indexOfFirst { it.product == platform }
  }
  else ides.indexOfFirst { it.status == IdeStatus.ALREADY_INSTALLED }
}

fun <T> ObservableMutableProperty<T>.toPredicate(predicate: (T) -> Boolean): ComponentPredicate =
  object : ComponentPredicate() {
    // Every change re-runs the predicate on the new value, so listeners receive a Boolean rather
    // than T.
    override fun addListener(listener: (Boolean) -> Unit) { this@toPredicate.afterChange { listener(predicate(this@toPredicate.get())) } }

    override fun invoke(): Boolean = predicate(this@toPredicate.get())
  }

/**
 * For Boolean properties the value itself is the predicate result.
 */
fun ObservableMutableProperty<Boolean>.toPredicate(): ComponentPredicate =
  object : ComponentPredicate() {
    override fun addListener(listener: (Boolean) -> Unit) { this@toPredicate.afterChange { listener(invoke()) } }

    override fun invoke(): Boolean = this@toPredicate.get()
  }
