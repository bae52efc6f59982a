/*
 * Tests remote path helpers through an SshCommandsExecutor: validateRemotePath's checks of form
 * and existence, completion through a SimpleRemoteFSTreeCache fed by listFilesAndDirsOnRemote, and
 * the executor's file commands. Because the remote home is the local RemoteHost.home, setup and
 * checks use java.io.File on the same paths.
 */
package com.jetbrains.gateway.ssh

import com.jetbrains.gateway.ssh.util.PathValidationError
import com.jetbrains.gateway.ssh.util.ResolvedPath
import com.jetbrains.gateway.ssh.util.SimpleRemoteFSTreeCache
import com.jetbrains.gateway.ssh.util.listFilesAndDirsOnRemote
import com.jetbrains.gateway.ssh.util.validateRemotePath
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RemotePathsTest {
  private val executor = SshCommandsExecutor.create(RemoteHost.credentials())
  private val home = RemoteHost.home.path

  @Test
  fun `validateRemotePath checks form and presence`() = runBlocking {
    File(RemoteHost.home, "present").mkdirs()
    // A path of only blanks is treated as empty.
    assertEquals(PathValidationError("Specify the path"), validateRemotePath("  ", executor))
    assertEquals(PathValidationError("The path should start with / or ~"), validateRemotePath("rel/path", executor))
    assertEquals(ResolvedPath(home), validateRemotePath("~", executor))
    // The error names the path with ~ expanded to the home.
    assertEquals(PathValidationError("The directory $home/missing does not exist"), validateRemotePath("~/missing", executor))
    assertEquals(ResolvedPath("$home/present"), validateRemotePath("$home/present", executor))
  }

  @Test
  fun `completion lists the folders below a typed folder`() {
    listOf("proj/src/main", "proj/docs", "proj/.idea").forEach { File(RemoteHost.home, it).mkdirs() }
    File(RemoteHost.home, "proj/README").writeText("")
    // The loader lists below the path with "/" added, excludes names matching the .idea pattern,
    // and lists only directories when the cache asks for folders only.
    val cache = SimpleRemoteFSTreeCache({ path, foldersOnly ->
      listFilesAndDirsOnRemote("$path/", "\\.idea", 2, if (foldersOnly) FileSystemItem.Directory else FileSystemItem.Any, executor)
    }, foldersOnly = true)
    cache.updateCache("$home/proj", null)
    // Typing proj/s gives both loaded folders of proj, src/ and docs/; README is left out as a
    // file and .idea by the pattern.
    assertEquals(setOf("$home/proj/src/", "$home/proj/docs/"), cache.getItems("$home/proj/s", null).toSet())
    cache.updateCache("$home/proj/src", null)
    // After src is loaded, its one folder, main/, is listed.
    assertEquals(listOf("$home/proj/src/main/"), cache.getItems("$home/proj/src/m", null).toList())
  }

  @Test
  fun `the executor's file commands act on the remote host`() {
    val ide = "$home/ide"
    executor.removePathOnRemote(ide)
    executor.createPathOnRemote("$ide/pack/top/bin")
    executor.createPathOnRemote("$ide/pack/top/bin/remote-dev-server.sh", FileSystemItem.File)
    // Written locally, since this remote path is also a local one.
    File("$ide/pack/top/product-info.json").writeText("""{"name": "Some IDE", "productCode": "IU"}""")
    // The archive holds a single top folder containing bin and product-info.json.
    executor.rawCredentials.execCmdAssertSucceed("tar -czf $ide/pack.tar.gz -C $ide/pack top")
    executor.createPathOnRemote("$ide/dist")
    // bin is expected directly under dist, so expansion drops the single top folder; 10,000 is the
    // time limit.
    executor.expandArchive("$ide/pack.tar.gz", "$ide/dist", 10_000)
    assertTrue(executor.isPathPresentOnRemote("$ide/dist/bin/remote-dev-server.sh", FileSystemItem.File))
    // bin is a directory, so asking for a File there gives false.
    assertFalse(executor.isPathPresentOnRemote("$ide/dist/bin", FileSystemItem.File))
    assertEquals("IU", executor.getProductCode("$ide/dist"))
    // realpath resolves .. to the same path as the local canonicalPath.
    assertEquals(File("$ide/dist").canonicalPath, executor.realpath("$ide/pack/../dist"))
    assertTrue(executor.getAvailableSpace(ide) > 0)
    assertTrue("HOME=$home" in executor.getEnv().lines())
    executor.removePathOnRemote(ide)
    assertFalse(File(ide).exists())
  }
}
