/*
 * The app's native checks (library "ndk-build", loaded by org.dalnoza.app.disastersafety.JNI).
 * Each returns true when the device is fine to run on.
 *
 * checkDebugTool:  false while a debugger or tracer is attached (TracerPid in /proc/self/status).
 * checkForRooting: false when an su binary or a superuser app lies under the system root
 *                  (ANDROID_ROOT, "/system" on a device) or the data root (ANDROID_DATA, "/data").
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int tracer_attached(void) {
    FILE *status = fopen("/proc/self/status", "r");
    char line[256];
    int attached = 0;
    if (status == NULL) {
        return 0;
    }
    while (fgets(line, sizeof line, status) != NULL) {
        if (strncmp(line, "TracerPid:", 10) == 0) {
            attached = atoi(line + 10) != 0;
            break;
        }
    }
    fclose(status);
    return attached;
}

static int exists_under(const char *root, const char *path) {
    char full[1024];
    snprintf(full, sizeof full, "%s%s", root, path);
    return access(full, F_OK) == 0;
}

static int rooted(void) {
    static const char *system_paths[] = {"/bin/su", "/xbin/su", "/sbin/su", "/app/Superuser.apk", NULL};
    static const char *data_paths[] = {"/local/bin/su", "/local/xbin/su", "/local/su", NULL};
    const char *system_root = getenv("ANDROID_ROOT");
    const char *data_root = getenv("ANDROID_DATA");
    int i;
    if (system_root == NULL) {
        system_root = "/system";
    }
    if (data_root == NULL) {
        data_root = "/data";
    }
    for (i = 0; system_paths[i] != NULL; i++) {
        if (exists_under(system_root, system_paths[i])) {
            return 1;
        }
    }
    for (i = 0; data_paths[i] != NULL; i++) {
        if (exists_under(data_root, data_paths[i])) {
            return 1;
        }
    }
    return 0;
}

JNIEXPORT jboolean JNICALL Java_org_dalnoza_app_disastersafety_JNI_checkDebugTool(JNIEnv *env, jobject self) {
    return tracer_attached() ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_org_dalnoza_app_disastersafety_JNI_checkForRooting(JNIEnv *env, jobject self) {
    return rooted() ? JNI_FALSE : JNI_TRUE;
}
