/*
 * Implements a step of the SSH wizard where the user picks the remote project directory and the
 * source of the backend IDE: the suggested list, a custom download link or a local archive,
 * optionally with a custom install path. onEnter takes the SSH config and command executor from
 * the shared context, and these lateinit fields must be set before the path fields' validation,
 * autocompletion or SFTP browser run. When moving forward, onGoingToLeave validates the paths
 * remotely in an IO context and keeps the results in private fields. onLeave then copies those
 * results and the chosen source into the context and records a recent connection. The top-level
 * helpers choose the default IDE and turn observable properties into ComponentPredicates for the
 * UI DSL.
 */
package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.project.DefaultProjectFactory
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.util.launchLongBackground
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.rd.util.withIOBackgroundContext
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsSafe
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.connectionBuilder
import com.intellij.ssh.ui.sftpBrowser.SftpBrowserDialog
import com.intellij.ui.TextFieldWithAutoCompletionWithBrowseButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.util.PlatformUtils
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.FileSystemItem
import com.jetbrains.gateway.ssh.IdeInfo
import com.jetbrains.gateway.ssh.IdeStatus
import com.jetbrains.gateway.ssh.IdeWithStatus
import com.jetbrains.gateway.ssh.InstalledIde
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct
import com.jetbrains.gateway.ssh.SshCommandsExecutor
import com.jetbrains.gateway.ssh.SshDeployFlowUtil
import com.jetbrains.gateway.ssh.SshDownloadMethod
import com.jetbrains.gateway.ssh.SshMultistagePanelContext
import com.jetbrains.gateway.ssh.SshRecentConnectionsManager
import com.jetbrains.gateway.ssh.TerminalFacade
import com.jetbrains.gateway.ssh.homeDir
import com.jetbrains.gateway.ssh.util.PathValidationResult
import com.jetbrains.gateway.ssh.util.SimpleRemoteFSTreeCache
import com.jetbrains.gateway.ssh.util.listFilesAndDirsOnRemote
import com.jetbrains.gateway.ssh.util.validateRemotePath
import com.jetbrains.gateway.statistics.GatewayUsagesCollector
import com.jetbrains.gateway.welcomeScreen.MultistagePanel
import javax.swing.BorderFactory
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

/**
 * Adds an entry to the recent connections only when the context has both an SSH config and a
 * project path. The IDE path is the installed IDE's pathToIde when there is one; otherwise it is
 * computed from the remote home directory and the tar.gz downloader.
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
        ?: SshDeployFlowUtil.getRemoteIdePath(context, sshConfig.copyToCredentials().homeDir, SshDeployFlowUtil.createTarGzDownloader(context))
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
  // Returns -1 when nothing matches. Example: outside Gateway, with the current product IDEA and a
  // list [IDEA DOWNLOAD, GoLand INSTALLED, IDEA INSTALLED], the result is 2; in Gateway the same
  // list gives 1.
  return if (PlatformUtils.isGateway().not() && platform != null) {
    val sameAppInstalledIndex = ides.indexOfFirst { it.product == platform && it.status == IdeStatus.ALREADY_INSTALLED }
    return if (sameAppInstalledIndex != -1) sameAppInstalledIndex else ides.indexOfFirst { it.product == platform }
  }
  else ides.indexOfFirst { it.status == IdeStatus.ALREADY_INSTALLED }
}

/**
 * The listener gets the predicate re-evaluated against the property's current value after every
 * change, so UI visibility follows the property.
 */
fun <T> ObservableMutableProperty<T>.toPredicate(predicate: (T) -> Boolean): ComponentPredicate =
  object : ComponentPredicate() {
    override fun addListener(listener: (Boolean) -> Unit) { this@toPredicate.afterChange { listener(predicate(this@toPredicate.get())) } }

    override fun invoke(): Boolean = predicate(this@toPredicate.get())
  }

/**
 * This is the Boolean case, where the property value itself is the predicate result.
 */
fun ObservableMutableProperty<Boolean>.toPredicate(): ComponentPredicate =
  object : ComponentPredicate() {
    override fun addListener(listener: (Boolean) -> Unit) { this@toPredicate.afterChange { listener(invoke()) } }

    override fun invoke(): Boolean = this@toPredicate.get()
  }

class LocateRemoteProjectPanel : MultistagePanel<SshMultistagePanelContext> {
  companion object {
    internal val LOG = Logger.getInstance(LocateRemoteProjectPanel::class.java)
  }

  /**
   * The selected source decides which fields the builder shows, which validator onGoingToLeave
   * checks and what onLeave writes into the context.
   */
  internal val installationSource = AtomicProperty(IdeInstallationSource.SuggestionList)
  /**
   * The validators, the typing queue and every coroutine lifetime created here are tied to this
   * disposable, which has the application as its parent.
   */
  internal val disposable = Disposer.newDisposable(ApplicationManager.getApplication(), LocateRemoteProjectPanel::class.java.simpleName)

  /**
   * With SuggestionList as the source, this flag alone decides whether the IDE source counts as
   * valid in onGoingToLeave.
   */
  internal val ideVersionsLoaded = AtomicBooleanProperty(false)

  /**
   * A placeholder so the combo box model is never empty before versions are loaded.
   */
  internal val defaultIde = IdeWithStatus(IntelliJPlatformProduct.IDEA, "default", IdeStatus.DOWNLOAD, "default_link", "")
  internal val comboBoxModel = DefaultComboBoxModel<IdeWithStatus>(arrayOf(defaultIde))


  /**
   * Set in onGoingToLeave; null when the custom path is off or failed remote validation.
   */
  private var customInstallPath: String? = null

  internal val useCustomInstallPath = AtomicBooleanProperty(false)

  override fun init(context: SshMultistagePanelContext, canGoBackAndForthConsumer: (goingForward: Boolean, canGoBackAndForth: Boolean) -> Unit) {}

  override fun getComponent(context: SshMultistagePanelContext): JComponent {
    return panel(LocateRemoteProjectPanelBuilder(this, context)).also {
      it.setBorder(BorderFactory.createEmptyBorder(20, 24, 24, 24))
    }
  }

  /**
   * The project path field lists both files and directories, while the install path field lists
   * folders only.
   */
  internal val projectPathTextField: TextFieldWithAutoCompletionWithBrowseButton = createRemotePathTextField(false)

  internal val installPathTextField: TextFieldWithAutoCompletionWithBrowseButton = createRemotePathTextField(true)

  /**
   * Waits 1000 ms; updates with the same identity merge, so a burst of keystrokes leads to one
   * remote validation for the last text. The final false keeps updates off the event dispatch
   * thread.
   */
  internal val typingUpdates = MergingUpdateQueue(
    javaClass.name,
    1000,
    true,
    MergingUpdateQueue.ANY_COMPONENT,
    disposable,
    null,
    false,
  )

  /**
   * onGoingToLeave reads this validator's current info, and triggerValidators re-runs it.
   */
  internal val downloadLinkTextField = JBTextField().apply {
    ComponentValidator(disposable)
      .withValidator(DownloadLinkValidator(this))
      .installOn(this)
  }

  /**
   * The validator is installed on the inner textField, which is the component onGoingToLeave and
   * triggerValidators look it up by.
   */
  internal val localTarGzTextField = TextFieldWithBrowseButton().apply {
    ComponentValidator(disposable)
      .withValidator(LocalTarGzValidator(this))
      .installOn(textField)
    addActionListener(LocalTarGzBrowseListener(this))
    textField.isOpaque = false
    isOpaque = false
  }

  /**
   * Offers the two sources not currently selected, then a toggle whose title names the opposite of
   * the current install path mode.
   */
  internal fun createOtherOptionsActions() = DefaultActionGroup().apply {
    IdeInstallationSource.values().forEach {
      if (it != installationSource.get()) {
        add(InstallationSourceAction(this@LocateRemoteProjectPanel, it, sourceToActionMessage(it)))
      }
    }
    addSeparator()
    val installPathTitle = GatewayBundle.message("ssh.use.default.install.path").takeIf { useCustomInstallPath.get() }
                           ?: GatewayBundle.message("ssh.customize.install.path")
    add(object : DumbAwareAction(installPathTitle) {
      override fun actionPerformed(event: AnActionEvent) {
        useCustomInstallPath.set(!useCustomInstallPath.get())
      }
    })
  }

  private fun sourceToActionMessage(source: IdeInstallationSource): @Nls String = when (source) {
    IdeInstallationSource.CustomLink -> GatewayBundle.message("ssh.use.download.link")
    IdeInstallationSource.LocalArchive -> GatewayBundle.message("ssh.upload.installer")
    IdeInstallationSource.SuggestionList -> GatewayBundle.message("ssh.jetbrains.installer")
  }

  internal fun ideSourceStatistics(source: IdeInstallationSource) {
    when (source) {
      IdeInstallationSource.CustomLink -> GatewayUsagesCollector.onUseDownloadLinkClick()
      IdeInstallationSource.LocalArchive -> GatewayUsagesCollector.onUploadInstallerClick()
      IdeInstallationSource.SuggestionList -> GatewayUsagesCollector.onJetbrainsInstallerClick()
    }
  }

  /**
   * Example: with SuggestionList and the default path, the result is the JetBrains source
   * sentence, a space, the default path sentence, ". " and the other options link; with a custom
   * path the default path sentence is left out.
   */
  internal fun getInstallationHelp(): @Nls String {
    val ideSourceStatement = when (installationSource.get()) {
      IdeInstallationSource.CustomLink -> GatewayBundle.message("ssh.ide.from.custom")
      IdeInstallationSource.LocalArchive -> GatewayBundle.message("ssh.ide.from.local")
      IdeInstallationSource.SuggestionList -> GatewayBundle.message("ssh.ide.from.jetbrains")
    }

    val ideSourceAndInstallPathStatement =
      ideSourceStatement.takeIf { useCustomInstallPath.get() }
      ?: (ideSourceStatement + " " + GatewayBundle.message("ssh.ide.default.install.path"))
    return ideSourceAndInstallPathStatement + ". " + GatewayBundle.message("ssh.other.options.link")
  }

  /**
   * When a terminal is supported, the comment becomes a link that opens a terminal for sshConfig,
   * which needs onEnter to have run; otherwise it shows plain text.
   */
  internal fun decorateWithTerminalLink(cell: Cell<TextFieldWithAutoCompletionWithBrowseButton>): Cell<TextFieldWithAutoCompletionWithBrowseButton> {
    return if (TerminalFacade.getInstance().isTerminalSupported) {
      cell.comment(GatewayBundle.message("ssh.use.terminal.link")) {
        GatewayUsagesCollector.onOpenSshTerminalClick()

        TerminalFacade.getInstance().showDialog(sshConfig, sshConfig.name)
      }
    }
    else {
      cell.comment(GatewayBundle.message("ssh.use.terminal.text"))
    }
  }

  override fun shouldSkip(context: SshMultistagePanelContext, isForward: Boolean) = false

  /**
   * Going back is always allowed, without any validation.
   */
  override suspend fun onGoingToLeave(context: SshMultistagePanelContext, isForward: Boolean): Boolean {
    if (!isForward) {
      return true
    }

    // Validation runs commands over SSH, so it is moved to an IO background context rather than
    // the caller's thread.
    val projectPathValidation = withIOBackgroundContext {
      validateRemotePath(projectPathTextField.text, sshCommandsExecutor)
    }
    resolvedRemoteProjectPath = projectPathValidation.pathOrNull

    val installPathValidation = withIOBackgroundContext {
      if (useCustomInstallPath.get()) {
        validateRemotePath(installPathTextField.text, sshCommandsExecutor)
      }
      else {
        null
      }
    }
    // installPathValidation is null when the custom path is off, so customInstallPath is then
    // reset to null.
    customInstallPath = installPathValidation?.pathOrNull

    val ideSourceValid = when (installationSource.get()) {
      // This reads the validator's last result; null means no error was recorded, and these
      // validators are re-run only through triggerValidators when the step is not ready.
      IdeInstallationSource.LocalArchive -> ComponentValidator.getInstance(localTarGzTextField.textField).get().validationInfo == null
      IdeInstallationSource.CustomLink -> ComponentValidator.getInstance(downloadLinkTextField).get().validationInfo == null
      IdeInstallationSource.SuggestionList -> ideVersionsLoaded.get()
    }
    // Valid when custom is on and a path resolved (true xor false), or custom is off with no path
    // (false xor true); custom on without a resolved path gives true xor true, which is false.
    val installPathValid = useCustomInstallPath.get() xor (customInstallPath == null)
    val ready = ideSourceValid
                && (resolvedRemoteProjectPath != null)
                && installPathValid

    // Errors are shown on the fields only when the step refuses to advance.
    if (!ready) {
      triggerValidators(projectPathValidation, installPathValidation)
    }

    return ready
  }

  /**
   * Runs on the EDT because it updates Swing validators; it pushes remote path errors into the
   * field validators and forces a re-check of the active source field.
   */
  private suspend fun triggerValidators(
    projectPathValidation: PathValidationResult,
    installPathValidation: PathValidationResult?,
  ) {
    withContext(Dispatchers.EDT) {
      if (projectPathValidation.errorOrNull != null) {
        ComponentValidator.getInstance(projectPathTextField.childComponent).get().updateInfo(
          projectPathValidation.errorOrNull?.let { ValidationInfo(it, projectPathTextField.childComponent) })
      }
      if (installPathValidation?.errorOrNull != null) {
        ComponentValidator.getInstance(installPathTextField.childComponent).get().updateInfo(
          installPathValidation.errorOrNull?.let { ValidationInfo(it, installPathTextField.childComponent) })
      }
      when (installationSource.get()) {
        IdeInstallationSource.LocalArchive -> ComponentValidator.getInstance(localTarGzTextField.textField).get().revalidate()
        IdeInstallationSource.CustomLink -> ComponentValidator.getInstance(downloadLinkTextField).get().revalidate()
        else -> {}
      }
    }
  }

  /**
   * Holds the path resolved by the latest forward validation; onLeave requires it to be non-null.
   */
  private var resolvedRemoteProjectPath: @NlsSafe String? = null

  /**
   * Depends on onGoingToLeave having returned true first; otherwise the project path is null and
   * error() throws.
   */
  override fun onLeave(context: SshMultistagePanelContext, isForward: Boolean) {
    if (isForward) {
      context.remoteProjectPath = resolvedRemoteProjectPath ?: error("Invariant is broken: resolvedRemotePath is null")
      if (useCustomInstallPath.get()) {
        val customInstallPath = customInstallPath
        if (customInstallPath == null) {
          LOG.warn("We somehow get 'customInstallPath == null' after validation")
        }
        else {
          LOG.info("Use custom installation path: '${customInstallPath}'")
          context.downloadLocation = customInstallPath
        }
      }
      else {
        LOG.info("Using default installation path")
        // A null downloadLocation leaves the install location to the default.
        context.downloadLocation = null
      }
      when (installationSource.get()) {
        IdeInstallationSource.LocalArchive -> {
          context.downloadMethod = SshDownloadMethod.SftpUpload
          context.pathToLocalTarGzToUpload = localTarGzTextField.text.trim()
          LOG.info("Download backend via sftp, file location: '${context.pathToLocalTarGzToUpload}'")
        }
        IdeInstallationSource.CustomLink -> {
          context.downloadMethod = SshDownloadMethod.CustomizedLink
          context.customDownloadLink = downloadLinkTextField.text.trim()
          LOG.info("Download backend with custom link: '${context.customDownloadLink}'")
        }
        IdeInstallationSource.SuggestionList -> {
          // The cast accepts null, so with nothing selected error() throws.
          val ideInfo = comboBoxModel.selectedItem as IdeWithStatus?
                        ?: error("An IDE should be chosen")

          // For DOWNLOAD, the item's source is used as the download link; for ALREADY_INSTALLED,
          // it is the IDE path and deploy is turned off. Any other status leaves these context
          // fields unchanged.
          when (ideInfo.status) {
            IdeStatus.DOWNLOAD -> {
              context.downloadMethod = SshDownloadMethod.CustomizedLink
              context.customDownloadLink = ideInfo.source
              context.ide = IdeInfo(ideInfo.product, ideInfo.buildNumber)
            }
            IdeStatus.ALREADY_INSTALLED -> {
              context.deploy = false
              context.ide = InstalledIde(ideInfo.product, ideInfo.buildNumber, ideInfo.source)
              LOG.info("Using installed IDE: '${context.ide}'")
            }
            else -> Unit
          }
          LOG.info("Download backend with custom link: '${context.customDownloadLink}'")
          // A failure while recording the recent connection is logged and does not stop the step.
          try {
            addToRecent(context, ideInfo)
          }
          catch (e: Throwable) {
            LOG.error("Failed to add recent project", e)
          }
        }
      }
    }
  }

  internal lateinit var sshConfig: SshConfig
  internal lateinit var sshCommandsExecutor: SshCommandsExecutor

  /**
   * The !! throws if no SSH config was set on earlier steps.
   */
  override fun onEnter(context: SshMultistagePanelContext, isForward: Boolean) {
    sshConfig = context.sshConfig!!
    sshCommandsExecutor = context.remoteCommandsExecutor ?: error("No executor was defined on previous steps")
  }

  /**
   * Each field gets its own validator and autocompletion backed by a remote file tree cache.
   */
  private fun createRemotePathTextField(foldersOnly: Boolean) =
    TextFieldWithAutoCompletionWithBrowseButton(
      DefaultProjectFactory.getInstance().defaultProject,
      SimpleRemoteFSTreeCache(RemoteFsLoader(this@LocateRemoteProjectPanel), foldersOnly),
      true,
      false,
      true,
      true,
    ).also { tf ->
      val validator = ComponentValidator(disposable)
      tf.childComponent.document.addDocumentListener(object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
          super.documentChanged(event)
          // Every edit queues the same "validation" update, so the queue keeps only the latest one
          // within its delay.
          typingUpdates.queue(Update.create("validation") {
            // The lifetime comes from the panel's disposable, so pending remote checks end with
            // the panel.
            disposable.createLifetime().launchLongBackground {
              // Reads tf.text when the update runs, not when it was queued, so it validates the
              // newest text.
              val validation = validateRemotePath(tf.text, sshCommandsExecutor)
              val info = validation.errorOrNull?.let { ValidationInfo(it, tf.childComponent) }
              // The validator is a Swing component helper, so its info is set on the EDT.
              withContext(Dispatchers.EDT) {
                validator.updateInfo(info)
              }
            }
          })
        }
      })

      // The SFTP channel and home directory are fetched in the background, then the browser dialog
      // is shown on the EDT starting at the remote home.
      tf.addActionListener {
        val lifetime = disposable.createLifetime()
        lifetime.launchLongBackground {
          val remoteCredentials = sshConfig.copyToCredentials()
          val sftpChannel = remoteCredentials.connectionBuilder()
            .openSftpChannel()
          val home = remoteCredentials.homeDir
          withContext(Dispatchers.EDT) {
            @Suppress("DialogTitleCapitalization") val dialog = SftpBrowserDialog(sftpChannel, null, foldersOnly, null, home)
            if (dialog.showAndGet()) {
              val selectedPath = dialog.result
              // The old error is cleared at once; setting the text then fires the document
              // listener, which queues a fresh validation.
              validator.updateInfo(null)
              lifetime.launchOnUi {
                tf.text = selectedPath
              }
            }
          }
        }
      }

      tf.isOpaque = false
      tf.apply {
        isOpaque = false
        // Installed on childComponent, the same component triggerValidators looks the validator up
        // by.
        validator.installOn(childComponent)
      }
    }


  /**
   * Example: base "/home/u" lists "/home/u/" to depth 2, skipping entries that match "\.idea",
   * with only directories when foldersOnly is set.
   */
  internal suspend fun listFilesAndDirsOnRemote(base: String, foldersOnly: Boolean): List<String> =
    listFilesAndDirsOnRemote(
      path = base + "/",
      excludePattern = "\\.idea",
      maxDepth = 2,
      dirOrFile = if (foldersOnly) FileSystemItem.Directory else FileSystemItem.Any,
      executor = sshCommandsExecutor,
    )

  override fun forwardButtonText(): String = GatewayBundle.message("ssh.download.and.start")

  override fun backButtonText(): String = super.backButtonText()

  /**
   * The declaration order sets the order of the source actions built in createOtherOptionsActions.
   */
  enum class IdeInstallationSource {
    CustomLink,
    LocalArchive,
    SuggestionList
  }
}
