/*
 * Stand-in for the phone's frame buffer (/dev/graphics/fb0) and for libscreencapture, the native
 * reader that com.melsavio.copyandpaste.ScreenCapture loads. The screen it reads is a binary PPM
 * (P6) image whose path the Java system property screencapture.framebuffer gives, read at each
 * call. No property, no file, a bad header or short pixel data means there is no screen.
 */
#include <ctype.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define MAX_SIDE 16384

typedef struct {
	int width, height;
	jint *pixels; /* ARGB, row by row; NULL when only the header was read */
} Screen;

/* Reads a decimal number after whitespace and comments, and the one whitespace after it. */
static int read_number(FILE *f, int *value) {
	int c = fgetc(f);
	while (c == '#' || isspace(c)) {
		if (c == '#')
			while (c != '\n' && c != EOF)
				c = fgetc(f);
		c = fgetc(f);
	}
	if (!isdigit(c))
		return 0;
	for (*value = 0; isdigit(c) && *value <= MAX_SIDE; c = fgetc(f))
		*value = *value * 10 + (c - '0');
	return isspace(c);
}

/* Opens the PPM named by screencapture.framebuffer; reads its pixels too when with_pixels. */
static int read_screen(JNIEnv *env, Screen *screen, int with_pixels) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get_property = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, "screencapture.framebuffer");
	jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, get_property, key);
	if (path == NULL)
		return 0;
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (f == NULL)
		return 0;

	int maxval, ok = fgetc(f) == 'P' && fgetc(f) == '6'
			&& read_number(f, &screen->width) && read_number(f, &screen->height) && read_number(f, &maxval)
			&& screen->width > 0 && screen->width <= MAX_SIDE && screen->height > 0 && screen->height <= MAX_SIDE
			&& maxval > 0 && maxval <= 255;
	screen->pixels = NULL;
	if (ok && with_pixels) {
		size_t count = (size_t) screen->width * screen->height;
		unsigned char *rgb = malloc(count * 3);
		screen->pixels = malloc(count * sizeof(jint));
		ok = rgb != NULL && screen->pixels != NULL && fread(rgb, 3, count, f) == count;
		for (size_t i = 0; ok && i < count; i++) {
			const unsigned char *p = rgb + 3 * i;
			screen->pixels[i] = (jint) (0xFF000000u | (p[0] * 255 / maxval) << 16
					| (p[1] * 255 / maxval) << 8 | (p[2] * 255 / maxval));
		}
		free(rgb);
		if (!ok) {
			free(screen->pixels);
			screen->pixels = NULL;
		}
	}
	fclose(f);
	return ok;
}

static void set_int(JNIEnv *env, jobject info, const char *field, jint value) {
	jclass type = (*env)->GetObjectClass(env, info);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, type, field, "I"), value);
}

static void fill_info(JNIEnv *env, jclass clazz, jobject info, int width, int height) {
	jint truecolor = (*env)->GetStaticIntField(env, clazz,
			(*env)->GetStaticFieldID(env, clazz, "TYPE_TRUECOLOR", "I"));
	set_int(env, info, "xres", width);
	set_int(env, info, "yres", height);
	set_int(env, info, "xresv", width);
	set_int(env, info, "yresv", height);
	set_int(env, info, "xoff", 0);
	set_int(env, info, "yoff", 0);
	set_int(env, info, "bpp", 32);
	set_int(env, info, "stride", width * 4);
	set_int(env, info, "type", truecolor);
}

JNIEXPORT jboolean JNICALL Java_com_melsavio_copyandpaste_ScreenCapture_classInitNative(JNIEnv *env, jclass clazz) {
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_melsavio_copyandpaste_ScreenCapture_getDisplayInfoNative(JNIEnv *env, jclass clazz,
		jobject info) {
	Screen screen;
	if (!read_screen(env, &screen, 0))
		return JNI_FALSE;
	fill_info(env, clazz, info, screen.width, screen.height);
	return JNI_TRUE;
}

/* Returns the screen turned clockwise by info.rotate quarter turns; xres and yres are the turned sizes. */
JNIEXPORT jintArray JNICALL Java_com_melsavio_copyandpaste_ScreenCapture_getScreenshotNative(JNIEnv *env, jclass clazz,
		jobject info) {
	Screen screen;
	if (!read_screen(env, &screen, 1))
		return NULL;
	jint rotate = (*env)->GetIntField(env, info,
			(*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "rotate", "I")) & 3;
	int w = screen.width, h = screen.height, out_w = rotate % 2 ? h : w;
	jint *turned = malloc((size_t) w * h * sizeof(jint));
	if (turned == NULL) {
		free(screen.pixels);
		return NULL;
	}
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			int tx = x, ty = y;
			switch (rotate) {
				case 1: tx = h - 1 - y; ty = x; break;
				case 2: tx = w - 1 - x; ty = h - 1 - y; break;
				case 3: tx = y; ty = w - 1 - x; break;
			}
			turned[(size_t) ty * out_w + tx] = screen.pixels[(size_t) y * w + x];
		}
	}
	free(screen.pixels);
	fill_info(env, clazz, info, out_w, rotate % 2 ? w : h);
	jintArray result = (*env)->NewIntArray(env, w * h);
	if (result != NULL)
		(*env)->SetIntArrayRegion(env, result, 0, w * h, turned);
	free(turned);
	return result;
}
