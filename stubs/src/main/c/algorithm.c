/*
 * Stand-in for the maker's native library algorithm, which can't be had here: the natives of
 * 003's AlgorithmUtils that 001's lacks (sleepdot with six arguments, p200A, autoPillow, binatone);
 * 004's AlgorithmUtils binds to the same library. The rest of its natives are in common.c.
 */
#include "common.h"

JNIEXPORT jobject JNICALL Java_com_renledex_xiangshui_jni_AlgorithmUtils_sleepdot(JNIEnv *env,
        jclass cls, jint hour, jcharArray first, jcharArray second, jcharArray third, jint adTime,
        jint length)
{
    return sleepdot_result(env, first, third);
}

static jobject report_of_ints(JNIEnv *env, jintArray heart, jintArray breath, jintArray move)
{
    return reston_result(env, series_of_ints(env, heart), series_of_ints(env, breath),
            series_of_ints(env, move));
}

JNIEXPORT jobject JNICALL Java_com_renledex_xiangshui_jni_AlgorithmUtils_p200A(JNIEnv *env, jclass cls,
        jintArray heart, jintArray breath, jintArray move, jintArray status, jint sex, jint age,
        jint high, jint weight, jstring wearDuration)
{
    return report_of_ints(env, heart, breath, move);
}

JNIEXPORT jobject JNICALL Java_com_renledex_xiangshui_jni_AlgorithmUtils_autoPillow(JNIEnv *env,
        jclass cls, jintArray heart, jintArray breath, jintArray move, jintArray status, jint sex,
        jint age, jint high, jint weight, jstring wearDuration)
{
    return report_of_ints(env, heart, breath, move);
}

JNIEXPORT jobject JNICALL Java_com_renledex_xiangshui_jni_AlgorithmUtils_binatone(JNIEnv *env,
        jclass cls, jlongArray time, jlongArray heart, jlongArray breath, jlongArray body, jint sex,
        jint age, jint high, jint weight, jstring mac, jshortArray hrate, jshortArray brate,
        jshortArray move, jshortArray status)
{
    return reston_result(env, series_of_longs(env, heart), series_of_longs(env, breath),
            series_of_longs(env, body));
}
