/*
 * Resolves file names under a preference directory and reads whole files into byte arrays.
 * setPreferenceFile must run first with an existing directory. loadFromCacheDir then joins a
 * relative name onto it, checks that the parent exists and that the file opens read-write, and
 * memoizes the result in a Hashtable keyed by that name. The getDataFromFile overloads read a file
 * into a new array and return null on I/O failure.
 */
package com.allabex.game.runetek5.utils

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Hashtable

object FileOperations {

    @JvmField
    val cachedFileTable = Hashtable<String, File>(16)

    @JvmField
    var currentPreferenceFile: File? = null

    @JvmField
    var preferenceFilePresent = false

    /**
     * The field is assigned before the existence check, so a failed call still replaces
     * currentPreferenceFile but leaves preferenceFilePresent as it was.
     */
    @JvmStatic
    fun setPreferenceFile(file: File) {
        currentPreferenceFile = file

        if (!currentPreferenceFile!!.exists())
            throw RuntimeException("")

        preferenceFilePresent = true
    }

    @JvmStatic
    fun loadFromCacheDir(location: String): File {
        if (!preferenceFilePresent)
            throw RuntimeException("")

        val cachedFile = cachedFileTable[location]
        if (cachedFile != null) {
            return cachedFile
        } else {
            // location is relative, so "a/b.dat" resolves to a/b.dat inside the preference
            // directory.
            var destinationFile = File(currentPreferenceFile, location)
            var randomAccessFile: RandomAccessFile ?= null
            try {
                val parentDirectory = File(destinationFile.parent)
                if (!parentDirectory.exists()) {
                    throw RuntimeException("")
                }

                // Read and write back the first byte to verify the file is accessible
                randomAccessFile = RandomAccessFile(destinationFile, "rw")
                val readChar = randomAccessFile.read()
                randomAccessFile.seek(0)
                randomAccessFile.write(readChar)
                randomAccessFile.seek(0)
                randomAccessFile.close()

                // Only successful lookups are cached, so a failed name is tried again on the next
                // call.
                cachedFileTable[location] = destinationFile
                return destinationFile
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    randomAccessFile?.close()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            // Every failure above ends here, after its stack trace, as a RuntimeException with no
            // message.
            throw RuntimeException()
        }
    }

    /**
     * The array has exactly fileSize bytes; if the file is shorter, decodeFile prints the EOF and
     * the bytes that were not filled stay zero.
     */
    @JvmStatic
    fun getDataFromFile(file: File, fileSize: Int): ByteArray? {
        try {
            val fileData = ByteArray(fileSize)
            decodeFile(file, fileData, fileSize)
            return fileData
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        }

        return null
    }

    @JvmStatic
    fun getDataFromFile(file: File): ByteArray? {
        return getDataFromFile(file, file.length().toInt())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun decodeFile(file: File, readInto: ByteArray, fileSize: Int) {
        val dataInputStream = DataInputStream(
            BufferedInputStream(
                FileInputStream(file)
            )
        )
        try {
            dataInputStream.readFully(readInto, 0, fileSize)
        } catch (eof: EOFException) {
            eof.printStackTrace()
        }

        dataInputStream.close()
    }
}
