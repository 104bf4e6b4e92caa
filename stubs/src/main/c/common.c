/*
 * Stand-in for the maker's native sleep algorithm libraries, MilkyAnalys and algorithm, which
 * can't be had here: the part both libraries share, compiled into each. It holds sleepdot's rules,
 * the reston-family report, and the natives that both declare with the same signature: reston,
 * filterInit, filterParse, filterEnd and phone.
 */
#include <stdlib.h>
#include "common.h"

#define RESTON_OUT "com/renledex/xiangshui/jni/reston/RestonAlgorithmOut"
#define SLEEPDOT_OUT "com/renledex/xiangshui/jni/sleepdot/SleepDotAlgorithmOut"
#define PHONE_OUT "com/renledex/xiangshui/jni/phone/PhoneAlgorithmOut"
#define FILTER_WINDOW 4

static jobject new_object(JNIEnv *env, const char *name)
{
    jclass cls = (*env)->FindClass(env, name);
    if (cls == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    return init == NULL ? NULL : (*env)->NewObject(env, cls, init);
}

/* Sets an int ("I") or short ("S") field, where the receiving class has it. */
static void set_field(JNIEnv *env, jobject obj, const char *name, const char *sig, jlong value)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    if (sig[0] == 'S') {
        (*env)->SetShortField(env, obj, id, (jshort) value);
    } else {
        (*env)->SetIntField(env, obj, id, (jint) value);
    }
}

static series series_new(jsize n)
{
    series s = { n > 0 ? calloc((size_t) n, sizeof(jlong)) : NULL, n };
    return s;
}

series series_of_bytes(JNIEnv *env, jbyteArray array)
{
    series s = series_new(array == NULL ? 0 : (*env)->GetArrayLength(env, array));
    if (s.n > 0) {
        jbyte *raw = (*env)->GetByteArrayElements(env, array, NULL);
        for (jsize i = 0; i < s.n; i++) {
            s.v[i] = raw[i] & 0xff;
        }
        (*env)->ReleaseByteArrayElements(env, array, raw, JNI_ABORT);
    }
    return s;
}

series series_of_ints(JNIEnv *env, jintArray array)
{
    series s = series_new(array == NULL ? 0 : (*env)->GetArrayLength(env, array));
    if (s.n > 0) {
        jint *raw = (*env)->GetIntArrayElements(env, array, NULL);
        for (jsize i = 0; i < s.n; i++) {
            s.v[i] = raw[i];
        }
        (*env)->ReleaseIntArrayElements(env, array, raw, JNI_ABORT);
    }
    return s;
}

series series_of_longs(JNIEnv *env, jlongArray array)
{
    series s = series_new(array == NULL ? 0 : (*env)->GetArrayLength(env, array));
    if (s.n > 0) {
        (*env)->GetLongArrayRegion(env, array, 0, s.n, s.v);
    }
    return s;
}

jobject sleepdot_result(JNIEnv *env, jcharArray first, jcharArray third)
{
    jobject out = new_object(env, SLEEPDOT_OUT);
    if (out == NULL) {
        return NULL;
    }
    jsize records = first == NULL ? 0 : (*env)->GetArrayLength(env, first);
    jsize flags = third == NULL ? 0 : (*env)->GetArrayLength(env, third);
    jsize offset = records, latency = flags, getup = 0;
    if (records > 0) {
        jchar *values = (*env)->GetCharArrayElements(env, first, NULL);
        for (jsize i = 0; i < records; i++) {
            if (values[i] != 0) {
                offset = i;
                break;
            }
        }
        (*env)->ReleaseCharArrayElements(env, first, values, JNI_ABORT);
    }
    if (flags > 0) {
        jchar *values = (*env)->GetCharArrayElements(env, third, NULL);
        for (jsize i = 0; i < flags; i++) {
            if (values[i] == 0) {
                latency = i;
                break;
            }
        }
        for (jsize i = flags - 1; i >= 0; i--) {
            if (values[i] == 0) {
                getup = flags - 1 - i;
                break;
            }
        }
        (*env)->ReleaseCharArrayElements(env, third, values, JNI_ABORT);
    }
    set_field(env, out, "monitormins", "I", records);
    set_field(env, out, "offsetMS", "I", offset);
    set_field(env, out, "latencymins", "I", latency);
    set_field(env, out, "getupwakemins", "I", getup);
    return out;
}

/* The whole-number mean and the extremes of the readings that are not 0; all 0 where none is. */
static void readings(series s, jlong *mean, jlong *min, jlong *max)
{
    jlong sum = 0, count = 0;
    *min = 0;
    *max = 0;
    for (jsize i = 0; i < s.n; i++) {
        if (s.v[i] == 0) {
            continue;
        }
        if (count == 0 || s.v[i] < *min) {
            *min = s.v[i];
        }
        if (count == 0 || s.v[i] > *max) {
            *max = s.v[i];
        }
        sum += s.v[i];
        count++;
    }
    *mean = count == 0 ? 0 : sum / count;
}

static jobject reston_fields(JNIEnv *env, series heart, series breath, series move)
{
    jobject out = new_object(env, RESTON_OUT);
    if (out == NULL) {
        return NULL;
    }
    jlong mean, min, max, moves = 0;
    readings(heart, &mean, &min, &max);
    set_field(env, out, "MdAverHeartRate", "S", mean);
    set_field(env, out, "hrate_mean", "S", mean);
    set_field(env, out, "MdHeartRateMin", "S", min);
    set_field(env, out, "MdHeartRateMax", "S", max);
    readings(breath, &mean, &min, &max);
    set_field(env, out, "MdAverBreathRate", "S", mean);
    set_field(env, out, "brate_mean", "S", mean);
    set_field(env, out, "MdBreathRateMin", "S", min);
    set_field(env, out, "MdBreathRateMax", "S", max);
    for (jsize i = 0; i < move.n; i++) {
        moves += move.v[i] != 0;
    }
    set_field(env, out, "MdBodyMoveCnt", "S", moves);
    return out;
}

jobject reston_result(JNIEnv *env, series heart, series breath, series move)
{
    jobject out = reston_fields(env, heart, breath, move);
    free(heart.v);
    free(breath.v);
    free(move.v);
    return out;
}

JNIEXPORT jobject JNICALL Java_com_renledex_xiangshui_jni_AlgorithmUtils_reston(JNIEnv *env,
        jclass cls, jint a, jint b, jint c, jint d, jint e, jbyteArray heart, jbyteArray breath,
        jbyteArray move, jbyteArray fourth, jbyte flag)
{
    return reston_result(env, series_of_bytes(env, heart), series_of_bytes(env, breath),
            series_of_bytes(env, move));
}

/* The filter's samples, carried from call to call. */
static jint filter_samples[FILTER_WINDOW];
static int filter_held, filter_next;

JNIEXPORT void JNICALL Java_com_renledex_xiangshui_jni_AlgorithmUtils_filterInit(JNIEnv *env, jclass cls)
{
    filter_held = 0;
    filter_next = 0;
}

JNIEXPORT void JNICALL Java_com_renledex_xiangshui_jni_AlgorithmUtils_filterEnd(JNIEnv *env, jclass cls)
{
    filter_held = 0;
    filter_next = 0;
}

/* Each output is the mean of the latest four samples, or of fewer while fewer are held. */
JNIEXPORT jfloatArray JNICALL Java_com_renledex_xiangshui_jni_AlgorithmUtils_filterParse(JNIEnv *env,
        jclass cls, jintArray data, jint length)
{
    jint *in = malloc(sizeof(jint) * (length > 0 ? length : 1));
    jfloat *filtered = malloc(sizeof(jfloat) * (length > 0 ? length : 1));
    jfloatArray out = NULL;
    (*env)->GetIntArrayRegion(env, data, 0, length, in);
    if (!(*env)->ExceptionCheck(env)) {
        for (jint i = 0; i < length; i++) {
            filter_samples[filter_next] = in[i];
            filter_next = (filter_next + 1) % FILTER_WINDOW;
            if (filter_held < FILTER_WINDOW) {
                filter_held++;
            }
            jlong sum = 0;
            for (int k = 0; k < filter_held; k++) {
                sum += filter_samples[k];
            }
            filtered[i] = (jfloat) sum / filter_held;
        }
        out = (*env)->NewFloatArray(env, length);
        if (out != NULL) {
            (*env)->SetFloatArrayRegion(env, out, 0, length, filtered);
        }
    }
    free(in);
    free(filtered);
    return out;
}

JNIEXPORT jobject JNICALL Java_com_renledex_xiangshui_jni_AlgorithmUtils_phone(JNIEnv *env, jclass cls,
        jobject in)
{
    return new_object(env, PHONE_OUT);
}
