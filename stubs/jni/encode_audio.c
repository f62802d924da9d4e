/* Stand-in for the DVR vendor's native audio encoder: 16-bit little-endian PCM to G.711 mu-law,
 * one byte per sample, for viewer.Mic. */
#include <jni.h>
#include <stdlib.h>

static unsigned char mulaw(int sample)
{
	int sign = sample < 0 ? 0x80 : 0;
	int exponent = 7;
	int mask;

	if (sign)
		sample = -sample;
	if (sample > 32635)
		sample = 32635;
	sample += 0x84;
	for (mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
		exponent--;
	return ~(sign | exponent << 4 | ((sample >> (exponent + 3)) & 0x0F));
}

JNIEXPORT jbyteArray JNICALL Java_viewer_Mic_encodeAudio(JNIEnv *env, jobject self, jbyteArray buffer)
{
	jsize length = (*env)->GetArrayLength(env, buffer);
	jsize count = length / 2;
	jbyteArray result = (*env)->NewByteArray(env, count);
	jbyte *pcm = (*env)->GetByteArrayElements(env, buffer, NULL);
	unsigned char *encoded = malloc(count + 1);
	jsize i;

	for (i = 0; i < count; i++)
		encoded[i] = mulaw((short)((pcm[2 * i] & 0xFF) | pcm[2 * i + 1] << 8));
	(*env)->SetByteArrayRegion(env, result, 0, count, (jbyte *)encoded);
	(*env)->ReleaseByteArrayElements(env, buffer, pcm, JNI_ABORT);
	free(encoded);
	return result;
}
