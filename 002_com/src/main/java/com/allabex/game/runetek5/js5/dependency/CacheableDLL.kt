/*
 * Installs a named native library from the cache and reports its progress as a Loader. Each poll
 * of completePercentage calls installNativeLibrary, which first checks signing and skips libraries
 * that are already registered. It then finds the library's cache group and, while that group is
 * still downloading, returns the group's percentage. Once the group is ready, it copies the bytes
 * to a file in the cache directory, writing only when the file on disk differs, and registers that
 * file with NativeLibraryOwner. A result of -1 is reported as 100 and sets doneLoading.
 */
package com.allabex.game.runetek5.js5.dependency

import com.allabex.game.runetek5.CacheFileLocator
import com.allabex.game.runetek5.NativeLibraryOwner
import com.allabex.game.runetek5.client.loading.loader.Loader
import com.allabex.game.runetek5.client.loading.loader.LoadingRequirementType
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.sign.SignLink
import java.io.File
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!cf")
public class CacheableDLL @OriginalMember(owner = "client!cf", name = "<init>", descriptor = "(Ljava/lang/String;)V") constructor(
        @field:OriginalMember(owner = "client!cf", name = "b", descriptor = "Ljava/lang/String;")
        @OriginalArg(0) private val nativeName: String?
) : Loader {
    /**
     * Set only when installNativeLibrary returns a value outside 0..100, which is -1. A successful
     * 100 leaves it false.
     */
    @OriginalMember(owner = "client!cf", name = "s", descriptor = "Z")
    private var doneLoading = false

    @OriginalMember(owner = "client!cf", name = "a", descriptor = "(I)I")
    override fun completePercentage(): Int {
        val percentage = installNativeLibrary(nativeName);
        // Values from 0 to 100 pass through unchanged, including 100 on success. For example, a
        // group at 40% gives 40.
        if (percentage in 0..100) {
            return percentage
        } else {
            // A failure is turned into 100, so a caller polling the percentage sees this step as
            // finished, and isDone then returns true.
            doneLoading = true
            return 100
        }
    }

    @OriginalMember(owner = "client!cf", name = "b", descriptor = "(I)Lclient!kea;")
    override fun getRequirementType(): LoadingRequirementType? {
        return LoadingRequirementType.NATIVE_LIBRARY;
    }

    @OriginalMember(owner = "client!cf", name = "c", descriptor = "(I)Z")
    public fun isDone(): Boolean {
        return doneLoading
    }

    public companion object {
        // Returns 100 once installed, the group's load percentage while pending, or -1 on failure.
        @JvmStatic
        @OriginalMember(owner = "client!jp", name = "a", descriptor = "(Ljava/lang/String;I)I")
        public fun installNativeLibrary(@OriginalArg(0) name: String?): Int {
            // If the sign link is not signed, the library cannot be installed, so the call fails
            // at once.
            if (!NativeLibraryOwner.signLink!!.signed) {
                return -1
            }
            // A library already registered under this name needs no fetch or write, so the early
            // return makes repeated polls cheap.
            if (NativeLibraryOwner.nativeLibraryFiles.containsKey(name)) {
                return 100
            }
            // A null file name for this library name is reported as failure.
            val fileName = NativeLibraryOwner.getNativeLibraryFileName(name) ?: return -1
            // This one path is the key for the existence check, the readiness check, the data
            // fetch and the percentage.
            val path = NativeLibraryOwner.nativeLibraryPathPrefix + fileName
            if (!Resource.aClass157_219!!.fileExists("", path)) {
                return -1
            }
            // A group that is not ready skips the install block and returns its download
            // percentage at the end.
            if (Resource.aClass157_219!!.isGroupReady(path)) {
                val data = Resource.aClass157_219!!.getFile(path, "")
                // A RuntimeException while resolving the target file becomes -1 instead of
                // propagating to the caller.
                val file: File? = try {
                    CacheFileLocator.loadFromCacheDir(fileName)
                } catch (ex: RuntimeException) {
                    return -1
                }
                if (data != null && file != null) {
                    // Only rewrite the cached copy when its contents differ.
                    var identical = true
                    val existingData = SignLink.readFile(file)
                    // A missing existing file or a size mismatch counts as different. Equal sizes
                    // are compared byte by byte, stopping at the first mismatch.
                    if (existingData != null && data.size == existingData.size) {
                        for (i in existingData.indices) {
                            if (existingData[i] != data[i]) {
                                identical = false
                                break
                            }
                        }
                    } else {
                        identical = false
                    }
                    // Any Throwable from the write, Errors included, returns -1 before
                    // registration, so the next poll tries again.
                    try {
                        if (!identical) {
                            NativeLibraryOwner.signLink!!.writeFile(data, file)
                        }
                    } catch (ex: Throwable) {
                        return -1
                    }
                    // Registering the file is what makes later calls take the early return of 100.
                    NativeLibraryOwner.registerNativeLibraryFile(file, name)
                    return 100
                }
                // Reached when the group was ready but the data or the target file came back null.
                return -1
            }
            return Resource.aClass157_219!!.getGroupCompletePercentage(path)
        }
    }
}
