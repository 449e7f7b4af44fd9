/*
 * Stand-in for the prinevio native library, which no registry serves. The client's prinevio
 * classes declare no native methods (prinevio.OpenGL hands its GL calls to LWJGL), so the library
 * only has to load: the OpenGL toolkit refuses to start unless NativeLibraryLoader loads it. The
 * stand-in server (stubs/server) serves the built library in the native library archive.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
