#include <jni.h>

// NativePageActivity.stringFromJNI: the string onCreate logs.
JNIEXPORT jstring JNICALL
Java_io_dcloud_uniplugin_NativePageActivity_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "wecodeim ready");
}
