package storage

import java.io.FileNotFoundException
import java.io.IOException

/**
 * A file that could not be opened while the user is locked, around the original failure.
 */
class WrappedFileException(cause: FileNotFoundException) : IOException(cause)
