/* Stand-in for the game's native library libcocos2dcpp: it defines only MainActivity.getKey(),
 * which returns the environment variable GAME_KEY (the key in its Base64 form), or "" where unset. */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_com_pelvidor_release_MainActivity_getKey(JNIEnv *env, jobject self) {
	const char *key = getenv("GAME_KEY");
	return (*env)->NewStringUTF(env, key ? key : "");
}
