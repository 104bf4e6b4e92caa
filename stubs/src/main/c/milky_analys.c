/*
 * Stand-in for the maker's native library MilkyAnalys, which can't be had here: the sleepdot of
 * 001's AlgorithmUtils and of MilkyAlgorithmUtil. The rest of its natives are in common.c.
 */
#include "common.h"

JNIEXPORT jobject JNICALL Java_com_renledex_xiangshui_jni_AlgorithmUtils_sleepdot(JNIEnv *env,
        jclass cls, jint type, jcharArray feature1, jcharArray feature2, jcharArray statusFlag, jint flag)
{
    return sleepdot_result(env, feature1, statusFlag);
}

JNIEXPORT jobject JNICALL Java_com_renledex_milky_jni_MilkyAlgorithmUtil_sleepdot(JNIEnv *env,
        jclass cls, jint startTime, jcharArray feature1, jcharArray feature2, jcharArray statusFlag,
        jint times)
{
    return sleepdot_result(env, feature1, statusFlag);
}
