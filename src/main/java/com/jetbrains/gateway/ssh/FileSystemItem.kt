package com.jetbrains.gateway.ssh

/** Which kind of remote path a check, creation or listing is about. */
enum class FileSystemItem { File, Directory, Any }
