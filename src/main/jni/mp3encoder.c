/*
 * Native side of com.quararex.tuita.audio.Mp3Encoder (library "mp3lame"): the encoding itself is
 * LAME's (Debian's libmp3lame).
 *
 * Order of use: the constructor calls setup, then the tags may be set, start() fixes the
 * parameters, encode* and flush() give MP3 bytes, close() frees the LAME state and release() (or
 * the finalizer) forgets the encoder.
 *
 * The Java field mNativeMp3Encoder is an int, too small for a pointer on 64-bit machines, so it
 * holds a handle: the index of the encoder in the table below, plus one (0 = none).
 */
#include <jni.h>
#include <stdlib.h>
#include <pthread.h>
#include <lame/lame.h>

static lame_t *sEncoders = NULL;
static int sCount = 0;
static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID handleField(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	return (*env)->GetFieldID(env, cls, "mNativeMp3Encoder", "I");
}

/* The LAME state of the object, or NULL when it has none (not set up, or closed). */
static lame_t get(JNIEnv *env, jobject thiz)
{
	int h = (*env)->GetIntField(env, thiz, handleField(env, thiz));
	lame_t gf = NULL;
	pthread_mutex_lock(&sLock);
	if (h > 0 && h <= sCount)
		gf = sEncoders[h - 1];
	pthread_mutex_unlock(&sLock);
	return gf;
}

/* Takes a free slot for gf; returns the handle, or 0 when out of memory. */
static int put(lame_t gf)
{
	int i;
	lame_t *grown;
	pthread_mutex_lock(&sLock);
	for (i = 0; i < sCount && sEncoders[i] != NULL; i++)
		;
	if (i == sCount) {
		grown = realloc(sEncoders, (sCount + 8) * sizeof(lame_t));
		if (grown == NULL) {
			pthread_mutex_unlock(&sLock);
			return 0;
		}
		sEncoders = grown;
		for (; sCount < i + 8; sCount++)
			sEncoders[sCount] = NULL;
	}
	sEncoders[i] = gf;
	pthread_mutex_unlock(&sLock);
	return i + 1;
}

/* Closes the LAME state of the object and frees its slot; -1 when there was none. */
static int drop(JNIEnv *env, jobject thiz)
{
	jfieldID fid = handleField(env, thiz);
	int h = (*env)->GetIntField(env, thiz, fid);
	lame_t gf = NULL;
	pthread_mutex_lock(&sLock);
	if (h > 0 && h <= sCount) {
		gf = sEncoders[h - 1];
		sEncoders[h - 1] = NULL;
	}
	pthread_mutex_unlock(&sLock);
	(*env)->SetIntField(env, thiz, fid, 0);
	return gf == NULL ? -1 : lame_close(gf);
}

JNIEXPORT jint JNICALL Java_com_quararex_tuita_audio_Mp3Encoder_setup(JNIEnv *env, jobject thiz,
		jobject weak_this, jint mpegMode, jint inNumChannels, jint inSampleRate, jint outBitRate,
		jint outQuality, jint vbrMode)
{
	int h;
	lame_t gf = lame_init();
	if (gf == NULL)
		return -1;
	lame_set_num_channels(gf, inNumChannels);
	lame_set_in_samplerate(gf, inSampleRate);
	lame_set_mode(gf, (MPEG_mode) mpegMode);
	lame_set_quality(gf, outQuality);
	lame_set_VBR(gf, (vbr_mode) vbrMode);
	if (vbrMode == vbr_abr)
		lame_set_VBR_mean_bitrate_kbps(gf, outBitRate);
	else
		lame_set_brate(gf, outBitRate);
	/* The output is streamed, so the first frame cannot be rewritten afterwards with a VBR tag. */
	lame_set_bWriteVbrTag(gf, 0);
	id3tag_init(gf);
	h = put(gf);
	if (h == 0) {
		lame_close(gf);
		return -1;
	}
	(*env)->SetIntField(env, thiz, handleField(env, thiz), h);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quararex_tuita_audio_Mp3Encoder_start(JNIEnv *env, jobject thiz)
{
	lame_t gf = get(env, thiz);
	return gf == NULL ? -1 : lame_init_params(gf);
}

/* pcmLen counts samples; stereo samples are interleaved. */
JNIEXPORT jint JNICALL Java_com_quararex_tuita_audio_Mp3Encoder_encodeShort(JNIEnv *env, jobject thiz,
		jshortArray pcm, jint pcmLen, jbyteArray mp3, jint mp3Len)
{
	lame_t gf = get(env, thiz);
	jshort *in;
	jbyte *out;
	int ret;
	if (gf == NULL)
		return -1;
	in = (*env)->GetShortArrayElements(env, pcm, NULL);
	out = (*env)->GetByteArrayElements(env, mp3, NULL);
	if (lame_get_num_channels(gf) == 2)
		ret = lame_encode_buffer_interleaved(gf, in, pcmLen / 2, (unsigned char *) out, mp3Len);
	else
		ret = lame_encode_buffer(gf, in, in, pcmLen, (unsigned char *) out, mp3Len);
	(*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, mp3, out, 0);
	return ret;
}

/* pcmLen counts bytes of 16-bit little-endian PCM, as AudioRecord writes it; an odd last byte is
 * dropped. */
JNIEXPORT jint JNICALL Java_com_quararex_tuita_audio_Mp3Encoder_encodeByte(JNIEnv *env, jobject thiz,
		jbyteArray pcm, jint pcmLen, jbyteArray mp3, jint mp3Len)
{
	lame_t gf = get(env, thiz);
	int samples = pcmLen / 2;
	short *buf;
	jbyte *in;
	jbyte *out;
	int i, ret;
	if (gf == NULL)
		return -1;
	buf = malloc((samples + 1) * sizeof(short));
	if (buf == NULL)
		return -1;
	in = (*env)->GetByteArrayElements(env, pcm, NULL);
	for (i = 0; i < samples; i++)
		buf[i] = (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
	(*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
	out = (*env)->GetByteArrayElements(env, mp3, NULL);
	if (lame_get_num_channels(gf) == 2)
		ret = lame_encode_buffer_interleaved(gf, buf, samples / 2, (unsigned char *) out, mp3Len);
	else
		ret = lame_encode_buffer(gf, buf, buf, samples, (unsigned char *) out, mp3Len);
	(*env)->ReleaseByteArrayElements(env, mp3, out, 0);
	free(buf);
	return ret;
}

/* The last frames, and the ID3v1 tag when tags were set. */
JNIEXPORT jint JNICALL Java_com_quararex_tuita_audio_Mp3Encoder_flush(JNIEnv *env, jobject thiz,
		jbyteArray mp3, jint mp3Len)
{
	lame_t gf = get(env, thiz);
	jbyte *out;
	int ret;
	if (gf == NULL)
		return -1;
	out = (*env)->GetByteArrayElements(env, mp3, NULL);
	ret = lame_encode_flush(gf, (unsigned char *) out, mp3Len);
	(*env)->ReleaseByteArrayElements(env, mp3, out, 0);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_quararex_tuita_audio_Mp3Encoder_close(JNIEnv *env, jobject thiz)
{
	return drop(env, thiz);
}

JNIEXPORT void JNICALL Java_com_quararex_tuita_audio_Mp3Encoder_release(JNIEnv *env, jobject thiz)
{
	drop(env, thiz);
}

JNIEXPORT void JNICALL Java_com_quararex_tuita_audio_Mp3Encoder_finalize(JNIEnv *env, jobject thiz)
{
	drop(env, thiz);
}

/* The tags go in before start(); a null text leaves the tag unset. */
static jint setTag(JNIEnv *env, jobject thiz, jbyteArray text, void (*set)(lame_t, const char *))
{
	lame_t gf = get(env, thiz);
	jsize len;
	char *s;
	if (gf == NULL)
		return -1;
	if (text == NULL)
		return 0;
	len = (*env)->GetArrayLength(env, text);
	s = malloc(len + 1);
	if (s == NULL)
		return -1;
	(*env)->GetByteArrayRegion(env, text, 0, len, (jbyte *) s);
	s[len] = 0;
	set(gf, s);
	free(s);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quararex_tuita_audio_Mp3Encoder_setTitle(JNIEnv *env, jobject thiz, jbyteArray b)
{
	return setTag(env, thiz, b, id3tag_set_title);
}

JNIEXPORT jint JNICALL Java_com_quararex_tuita_audio_Mp3Encoder_setArtist(JNIEnv *env, jobject thiz, jbyteArray b)
{
	return setTag(env, thiz, b, id3tag_set_artist);
}

JNIEXPORT jint JNICALL Java_com_quararex_tuita_audio_Mp3Encoder_setAlbum(JNIEnv *env, jobject thiz, jbyteArray b)
{
	return setTag(env, thiz, b, id3tag_set_album);
}

JNIEXPORT jint JNICALL Java_com_quararex_tuita_audio_Mp3Encoder_setYear(JNIEnv *env, jobject thiz, jbyteArray b)
{
	return setTag(env, thiz, b, id3tag_set_year);
}

JNIEXPORT jint JNICALL Java_com_quararex_tuita_audio_Mp3Encoder_setComment(JNIEnv *env, jobject thiz, jbyteArray b)
{
	return setTag(env, thiz, b, id3tag_set_comment);
}
