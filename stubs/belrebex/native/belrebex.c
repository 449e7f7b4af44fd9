/*
 * Stand-in for the belrebex native library, which no registry serves. It holds only the native
 * methods the client calls (belrebex.memory.Stream, NativeBuffer, DirectBufferHelper,
 * belrebex.ping.Ping and belrebex.nanotime.QueryPerformanceCounter), each doing the work its
 * Kotlin callers expect of it. The stand-in server (stubs/server) serves the built library in the
 * native library archive, from where NativeLibraryLoader writes it to disk and loads it.
 */
#include <jni.h>
#include <string.h>
#include <stdint.h>
#include <time.h>

/* The first byte in memory of i: 0xff for 0xffff0000 only on a big-endian host. */
JNIEXPORT jbyte JNICALL Java_belrebex_memory_Stream_getLSB(JNIEnv *env, jclass cls, jint i)
{
    return *(jbyte *)&i;
}

/* Copies count bytes of value from off to the native memory at address + dest. */
JNIEXPORT void JNICALL Java_belrebex_memory_NativeBuffer_put(JNIEnv *env, jobject self, jlong address,
    jbyteArray value, jint off, jint dest, jint count)
{
    (*env)->GetByteArrayRegion(env, value, off, count, (jbyte *)(intptr_t)(address + dest));
}

JNIEXPORT jlong JNICALL Java_belrebex_memory_DirectBufferHelper_getDirectBufferAddress(JNIEnv *env, jclass cls,
    jobject buffer)
{
    return (jlong)(intptr_t)(*env)->GetDirectBufferAddress(env, buffer);
}

/* The pings themselves are measured by Ping.ping in Kotlin; there is nothing to start or stop. */
JNIEXPORT jboolean JNICALL Java_belrebex_ping_Ping_init(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_belrebex_ping_Ping_quit(JNIEnv *env, jclass cls)
{
}

/* A monotonic clock in nanoseconds, as BelrebexCycleManager reads it. */
JNIEXPORT jboolean JNICALL Java_belrebex_nanotime_QueryPerformanceCounter_init(JNIEnv *env, jclass cls)
{
    struct timespec ts;
    return clock_gettime(CLOCK_MONOTONIC, &ts) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_belrebex_nanotime_QueryPerformanceCounter_nanoTime(JNIEnv *env, jclass cls)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong)ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

JNIEXPORT void JNICALL Java_belrebex_nanotime_QueryPerformanceCounter_quit(JNIEnv *env, jclass cls)
{
}
