/*
 * The native side of com.solvalio.ocr.TessJNI: runs the Tesseract engine (its C API) on an
 * 8-bit gray image, one byte a pixel, rows without padding, and returns its hOCR or plain text.
 *
 * Build (Debian: libtesseract-dev, a JDK):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       -o libsolvalioocr.so tessjni.c $(pkg-config --cflags --libs tesseract)
 * and load it with -Dsolvalio.ocr.library=/path/to/libsolvalioocr.so or put it on
 * java.library.path.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

static void throwOCRException(JNIEnv *env, const char *message) {
	jclass cls = (*env)->FindClass(env, "com/solvalio/ocr/OCRException");
	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, message);
	}
}

/*
 * Copies a Java string into a new C string; NULL for a null string or when out of memory (an
 * exception is then pending).
 */
static char *copyString(JNIEnv *env, jstring s) {
	const char *chars;
	char *copy;
	if (s == NULL) {
		return NULL;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars == NULL) {
		return NULL;
	}
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

/*
 * Runs the engine and returns the hOCR (hocr != 0) or the UTF-8 text, as a new Java string;
 * NULL with an OCRException pending when it fails.
 */
static jstring runOCR(JNIEnv *env, jstring tessdataDir, jstring language, jbyteArray bytes, jint width, jint height, jint xpi,
		int hocr, int pageNum) {
	TessBaseAPI *api;
	char *dataPath;
	char *lang;
	jbyte *pixels;
	char *text;
	jstring result = NULL;

	if (bytes == NULL || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, bytes) < (jsize) width * height) {
		throwOCRException(env, "The image does not hold width x height gray bytes.");
		return NULL;
	}

	dataPath = copyString(env, tessdataDir);
	lang = copyString(env, language);
	if ((*env)->ExceptionCheck(env)) {
		free(dataPath);
		free(lang);
		return NULL;
	}

	api = TessBaseAPICreate();
	if (TessBaseAPIInit3(api, dataPath, lang != NULL ? lang : "eng") != 0) {
		TessBaseAPIDelete(api);
		free(dataPath);
		free(lang);
		throwOCRException(env, "Unable to initialize the OCR engine: check the language and its data folder.");
		return NULL;
	}
	free(dataPath);
	free(lang);

	pixels = (*env)->GetByteArrayElements(env, bytes, NULL);
	if (pixels == NULL) {
		TessBaseAPIEnd(api);
		TessBaseAPIDelete(api);
		return NULL;
	}
	TessBaseAPISetImage(api, (const unsigned char *) pixels, width, height, 1, width);
	if (xpi > 0) {
		TessBaseAPISetSourceResolution(api, xpi);
	}

	/* The page number arrives one-based; the engine counts from 0. */
	text = hocr ? TessBaseAPIGetHOCRText(api, pageNum > 0 ? pageNum - 1 : 0) : TessBaseAPIGetUTF8Text(api);
	(*env)->ReleaseByteArrayElements(env, bytes, pixels, JNI_ABORT);

	if (text == NULL) {
		throwOCRException(env, "The OCR engine failed to recognize the image.");
	} else {
		result = (*env)->NewStringUTF(env, text);
		TessDeleteText(text);
	}

	TessBaseAPIEnd(api);
	TessBaseAPIDelete(api);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_solvalio_ocr_TessJNI_doOCRhOCR(JNIEnv *env, jobject self, jstring tessdataDir, jstring language,
		jbyteArray bytes, jint width, jint height, jint xpi, jint pageNum) {
	return runOCR(env, tessdataDir, language, bytes, width, height, xpi, 1, pageNum);
}

JNIEXPORT jstring JNICALL Java_com_solvalio_ocr_TessJNI_doOCRText(JNIEnv *env, jobject self, jstring tessdataDir, jstring language,
		jbyteArray bytes, jint width, jint height, jint xpi) {
	return runOCR(env, tessdataDir, language, bytes, width, height, xpi, 0, 0);
}
