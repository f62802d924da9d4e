/* Stand-in for the DVR vendor's native check library: tells HttpConnect whether the NEON build
 * of the video library applies, which it does on arm64. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_viewer_HttpConnect_isSupportedNeon(JNIEnv *env, jclass cls)
{
#ifdef __aarch64__
	return JNI_TRUE;
#else
	return JNI_FALSE;
#endif
}
