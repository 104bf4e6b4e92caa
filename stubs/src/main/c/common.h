/*
 * Stand-in for the maker's native sleep algorithm libraries, MilkyAnalys and algorithm, which
 * can't be had here. Plain rules, every value computed from the arguments; this header declares
 * what both libraries share (common.c).
 */
#ifndef STUBS_COMMON_H
#define STUBS_COMMON_H

#include <jni.h>

/* A series of readings, widened to jlong; bytes are read unsigned. */
typedef struct {
    jlong *v;
    jsize n;
} series;

series series_of_bytes(JNIEnv *env, jbyteArray array);
series series_of_ints(JNIEnv *env, jintArray array);
series series_of_longs(JNIEnv *env, jlongArray array);

/* sleepdot: a record is a minute; the first and the third series decide the result. */
jobject sleepdot_result(JNIEnv *env, jcharArray first, jcharArray third);

/* reston, p200A, autoPillow, binatone: means, extremes and counts of the three series, which it frees. */
jobject reston_result(JNIEnv *env, series heart, series breath, series move);

#endif
