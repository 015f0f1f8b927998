package storage

import java.io.IOException

/**
 * An I/O failure the storage layer has already described; runFileOperation rethrows it as it is.
 */
class StorageIOException(message: String) : IOException(message)
