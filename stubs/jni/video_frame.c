/* Stand-in for the DVR vendor's native video library (built as both libJni_VideoFrame and
 * libJni_VideoFrame_noNeon) with the natives of viewer.parser. It reads the wire format of
 * stubs/java/stubs/DvrStandIn.java: after the HTTP reply header, packets of payload length
 * (u32 BE), type (u8), client ID (u32 BE) and payload. A video payload is channel (u8),
 * flags (u8, bit 0 = I-picture), time (u32 BE), width and height (u16 BE), then the raw Y, U
 * and V planes of a 4:2:0 picture, which decoding copies out. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_HEADER 10
#define PACKET_HEADER 9

typedef struct {
	int channel, flags, width, height, valid;
	jlong time, size;
	unsigned char *yuv;
} Frame;

typedef struct {
	int channels;
} Decoder;

typedef struct {
	unsigned char *buffer, *result;
	size_t length, capacity, resultLength;
	int headerDone, type;
	uint32_t clientId;
} Parser;

static uint32_t be32(const unsigned char *p)
{
	return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

#define FRAME(instance) ((Frame *)(intptr_t)(instance))
#define PARSER(instance) ((Parser *)(intptr_t)(instance))

JNIEXPORT jlong JNICALL Java_viewer_HttpConnect_VideoFrameInit(JNIEnv *env, jobject self, jint model, jboolean isHashTable)
{
	Decoder *decoder = malloc(sizeof(Decoder));
	decoder->channels = model;
	return (jlong)(intptr_t)decoder;
}

JNIEXPORT jboolean JNICALL Java_viewer_HttpConnect_VideoFrameIsInit(JNIEnv *env, jobject self, jlong instance)
{
	return instance != 0;
}

JNIEXPORT void JNICALL Java_viewer_HttpConnect_VideoFrameDeinit(JNIEnv *env, jobject self, jlong instance)
{
	free((Decoder *)(intptr_t)instance);
}

JNIEXPORT jlong JNICALL Java_viewer_HttpConnect_VideoFrameSetData(JNIEnv *env, jobject self, jbyteArray data)
{
	Frame *frame = calloc(1, sizeof(Frame));
	unsigned char header[FRAME_HEADER];

	frame->size = (*env)->GetArrayLength(env, data);
	if (frame->size < FRAME_HEADER)
		return (jlong)(intptr_t)frame;
	(*env)->GetByteArrayRegion(env, data, 0, FRAME_HEADER, (jbyte *)header);
	frame->channel = header[0];
	frame->flags = header[1];
	frame->time = be32(header + 2);
	frame->width = header[6] << 8 | header[7];
	frame->height = header[8] << 8 | header[9];
	frame->valid = frame->width > 0 && frame->height > 0 && frame->width % 2 == 0 && frame->height % 2 == 0
		&& frame->size >= FRAME_HEADER + (jlong)frame->width * frame->height * 3 / 2;
	return (jlong)(intptr_t)frame;
}

JNIEXPORT jboolean JNICALL Java_viewer_HttpConnect_VideoFrameIsValid(JNIEnv *env, jobject self, jlong instance)
{
	return instance != 0 && FRAME(instance)->valid;
}

JNIEXPORT void JNICALL Java_viewer_HttpConnect_VideoFrameResetData(JNIEnv *env, jobject self, jlong instance)
{
	if (instance != 0) {
		free(FRAME(instance)->yuv);
		free(FRAME(instance));
	}
}

JNIEXPORT jint JNICALL Java_viewer_HttpConnect_VideoFrameGetChannel(JNIEnv *env, jobject self, jlong instance)
{
	return FRAME(instance)->channel;
}

JNIEXPORT jboolean JNICALL Java_viewer_HttpConnect_VideoFrameIsIPicture(JNIEnv *env, jobject self, jlong instance)
{
	return FRAME(instance)->flags & 1;
}

JNIEXPORT jlong JNICALL Java_viewer_HttpConnect_VideoFrameGetTime(JNIEnv *env, jobject self, jlong instance)
{
	return FRAME(instance)->time;
}

JNIEXPORT jint JNICALL Java_viewer_HttpConnect_VideoFrameGetImageWidth(JNIEnv *env, jobject self, jlong instance)
{
	return FRAME(instance)->width;
}

JNIEXPORT jint JNICALL Java_viewer_HttpConnect_VideoFrameGetImageHeight(JNIEnv *env, jobject self, jlong instance)
{
	return FRAME(instance)->height;
}

/* Copies the planes out of the frame bytes given; returns their size, 0 when they are short. */
JNIEXPORT jint JNICALL Java_viewer_HttpConnect_VideoFrameDecodeFrame(JNIEnv *env, jobject self, jlong decoder, jlong instance, jbyteArray mainFrame)
{
	Frame *frame = FRAME(instance);
	jint size = frame->width * frame->height * 3 / 2;

	if (decoder == 0 || !frame->valid || (*env)->GetArrayLength(env, mainFrame) < FRAME_HEADER + size)
		return 0;
	free(frame->yuv);
	frame->yuv = malloc(size);
	(*env)->GetByteArrayRegion(env, mainFrame, FRAME_HEADER, size, (jbyte *)frame->yuv);
	return size;
}

JNIEXPORT jint JNICALL Java_viewer_HttpConnect_VideoFrameGetYUVLinesize(JNIEnv *env, jobject self, jlong decoder, jlong instance, jint index)
{
	return index == 0 ? FRAME(instance)->width : FRAME(instance)->width / 2;
}

JNIEXPORT jbyteArray JNICALL Java_viewer_HttpConnect_VideoFrameGetYUVData(JNIEnv *env, jobject self, jlong decoder, jlong instance, jint index)
{
	Frame *frame = FRAME(instance);
	jint lumaSize = frame->width * frame->height;
	jint size = index == 0 ? lumaSize : lumaSize / 4;
	jint offset = index == 0 ? 0 : lumaSize + (index - 1) * size;
	jbyteArray plane = (*env)->NewByteArray(env, frame->yuv ? size : 0);

	if (frame->yuv)
		(*env)->SetByteArrayRegion(env, plane, 0, size, (jbyte *)frame->yuv + offset);
	return plane;
}

JNIEXPORT jlong JNICALL Java_viewer_parser_ParserInit(JNIEnv *env, jobject self)
{
	return (jlong)(intptr_t)calloc(1, sizeof(Parser));
}

JNIEXPORT void JNICALL Java_viewer_parser_ParserClear(JNIEnv *env, jobject self, jlong instance)
{
	PARSER(instance)->length = 0;
	PARSER(instance)->headerDone = 0;
}

JNIEXPORT void JNICALL Java_viewer_parser_ParserDeinit(JNIEnv *env, jobject self, jlong instance)
{
	free(PARSER(instance)->buffer);
	free(PARSER(instance)->result);
	free(PARSER(instance));
}

/* Appends the bytes given and takes one whole packet off the front when there is one. */
JNIEXPORT jboolean JNICALL Java_viewer_parser_ParserSetReceivedData(JNIEnv *env, jobject self, jlong instance, jbyteArray data, jint size)
{
	Parser *parser = PARSER(instance);
	size_t used = 0, payload;

	if (data != NULL && size > 0) {
		if (parser->length + size > parser->capacity) {
			parser->capacity = (parser->length + size) * 2;
			parser->buffer = realloc(parser->buffer, parser->capacity);
		}
		(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)parser->buffer + parser->length);
		parser->length += size;
	}
	if (!parser->headerDone) {
		for (used = 4; used <= parser->length && memcmp(parser->buffer + used - 4, "\r\n\r\n", 4) != 0; used++)
			;
		if (used > parser->length)
			return JNI_FALSE;
		parser->headerDone = 1;
	}
	if (parser->length - used < PACKET_HEADER || parser->length - used < PACKET_HEADER + (payload = be32(parser->buffer + used))) {
		memmove(parser->buffer, parser->buffer + used, parser->length - used);
		parser->length -= used;
		return JNI_FALSE;
	}
	parser->type = parser->buffer[used + 4];
	parser->clientId = be32(parser->buffer + used + 5);
	free(parser->result);
	parser->result = malloc(payload + 1);
	parser->resultLength = payload;
	memcpy(parser->result, parser->buffer + used + PACKET_HEADER, payload);
	used += PACKET_HEADER + payload;
	memmove(parser->buffer, parser->buffer + used, parser->length - used);
	parser->length -= used;
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_viewer_parser_ParserGetDataType(JNIEnv *env, jobject self, jlong instance)
{
	return PARSER(instance)->type;
}

JNIEXPORT jint JNICALL Java_viewer_parser_ParserGetClientID(JNIEnv *env, jobject self, jlong instance)
{
	return (jint)PARSER(instance)->clientId;
}

JNIEXPORT jbyteArray JNICALL Java_viewer_parser_ParserGetResultData(JNIEnv *env, jobject self, jlong instance)
{
	Parser *parser = PARSER(instance);
	jbyteArray result = (*env)->NewByteArray(env, parser->resultLength);

	(*env)->SetByteArrayRegion(env, result, 0, parser->resultLength, (jbyte *)parser->result);
	return result;
}
