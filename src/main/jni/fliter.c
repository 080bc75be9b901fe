/*
 * fliter: the native picture effects of PhotoActivity.
 *
 * Lomo: a plain lomography look applied in place to ARGB_8888 pixels (one jint per pixel, as
 * Bitmap.getPixels gives them): an S-shaped contrast curve, stronger saturation and a vignette
 * that darkens towards the corners. strength (0..1, larger values are taken as 1) sets how far
 * each of the three goes; 0 leaves the pixels as they are. Alpha is kept.
 * Returns 0, or -1 when the array is missing or shorter than width * height.
 */
#include <jni.h>
#include <math.h>

static int clamp255(float v)
{
	if (v < 0.0f)
		return 0;
	if (v > 255.0f)
		return 255;
	return (int) (v + 0.5f);
}

/* The S-curve: smoothstep on 0..1, mixed in by amount. */
static float curve(float c, float amount)
{
	float x = c / 255.0f;
	float s = x * x * (3.0f - 2.0f * x);
	return 255.0f * (x + amount * (s - x));
}

JNIEXPORT jint JNICALL Java_com_quararex_tuita_activity_PhotoActivity_Lomo(JNIEnv *env, jclass clazz,
		jintArray pixels, jint width, jint height, jfloat strength)
{
	jint *p;
	float s, amount, cx, cy, maxd2;
	int x, y;

	if (pixels == NULL || width <= 0 || height <= 0
			|| (*env)->GetArrayLength(env, pixels) < (jsize) width * height)
		return -1;
	s = strength < 0.0f ? 0.0f : (strength > 1.0f ? 1.0f : strength);
	if (s == 0.0f)
		return 0;
	amount = s * 2.0f > 1.0f ? 1.0f : s * 2.0f;
	cx = (width - 1) / 2.0f;
	cy = (height - 1) / 2.0f;
	maxd2 = cx * cx + cy * cy;
	if (maxd2 <= 0.0f)
		maxd2 = 1.0f;

	p = (*env)->GetIntArrayElements(env, pixels, NULL);
	if (p == NULL)
		return -1;
	for (y = 0; y < height; y++) {
		for (x = 0; x < width; x++) {
			jint c = p[y * width + x];
			float r = (float) ((c >> 16) & 0xff);
			float g = (float) ((c >> 8) & 0xff);
			float b = (float) (c & 0xff);
			float gray, vignette, d2;

			r = curve(r, amount);
			g = curve(g, amount);
			b = curve(b, amount);

			gray = 0.299f * r + 0.587f * g + 0.114f * b;
			r = gray + (r - gray) * (1.0f + s);
			g = gray + (g - gray) * (1.0f + s);
			b = gray + (b - gray) * (1.0f + s);

			/* 1 in the centre, 1 - 2s in the corners */
			d2 = ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / maxd2;
			vignette = 1.0f - 2.0f * s * d2;
			if (vignette < 0.0f)
				vignette = 0.0f;

			p[y * width + x] = (jint) (((unsigned int) c & 0xff000000u)
					| ((unsigned int) clamp255(r * vignette) << 16)
					| ((unsigned int) clamp255(g * vignette) << 8)
					| (unsigned int) clamp255(b * vignette));
		}
	}
	(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
	return 0;
}
