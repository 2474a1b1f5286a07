/*
 * macnative.c
 * JNI side of net.norravio.macnative.MacNative: extended attributes, file flags, process ids,
 * inode numbers, kernel extensions, SIP, appearance and Objective-C selectors on macOS.
 */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/xattr.h>
#include <CoreFoundation/CoreFoundation.h>
#include <IOKit/kext/KextManager.h>
#include <objc/runtime.h>
#include <objc/message.h>

// Exported by the system library without a public header
extern int csr_check(uint32_t mask);

static JavaVM *javaVM;
static jclass ioExceptionClass;
static jclass objcSelectorClass;
static jmethodID objcSelectorInit;
static jmethodID runnableRun;
static Class runnableClass;
static Ivar runnableIvar;

/*
 * Throws an IOException with strerror(errno), followed by what failed when it is given
 */
static void throwIOException(JNIEnv *env, const char *what) {
  char message[1024];
  if (what != NULL) {
    snprintf(message, sizeof message, "%s: %s", strerror(errno), what);
  } else {
    snprintf(message, sizeof message, "%s", strerror(errno));
  }
  (*env)->ThrowNew(env, ioExceptionClass, message);
}

/*
 * Copies a byte[] into a NUL-terminated string; the caller frees it
 */
static char *toCString(JNIEnv *env, jbyteArray bytes) {
  jsize length = (*env)->GetArrayLength(env, bytes);
  char *string = malloc(length + 1);
  (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *)string);
  string[length] = '\0';
  return string;
}

/*
 * Selectors: the run method of the class that init() registers
 */
static void runRunnable(id self, SEL cmd) {
  JNIEnv *env;
  int attached = 0;
  if ((*javaVM)->GetEnv(javaVM, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED) {
    (*javaVM)->AttachCurrentThread(javaVM, (void **)&env, NULL);
    attached = 1;
  }
  (*env)->CallVoidMethod(env, (jobject)object_getIvar(self, runnableIvar), runnableRun);
  if (attached) {
    (*javaVM)->DetachCurrentThread(javaVM);
  }
}

JNIEXPORT void JNICALL Java_net_norravio_macnative_MacNative_init(JNIEnv *env, jclass cls) {
  (*env)->GetJavaVM(env, &javaVM);
  ioExceptionClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/io/IOException"));
  objcSelectorClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "net/norravio/macnative/ObjcSelector"));
  objcSelectorInit = (*env)->GetMethodID(env, objcSelectorClass, "<init>", "(JJ)V");
  runnableRun = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Runnable"), "run", "()V");

  // The class is registered once per process, even when MacNative is loaded again
  runnableClass = objc_lookUpClass("MacNativeRunnable");
  if (runnableClass == Nil) {
    runnableClass = objc_allocateClassPair(objc_getClass("NSObject"), "MacNativeRunnable", 0);
    class_addIvar(runnableClass, "runnable", sizeof(jobject), __builtin_ctz(sizeof(jobject)), "^v");
    class_addMethod(runnableClass, sel_registerName("run"), (IMP)runRunnable, "v@:");
    objc_registerClassPair(runnableClass);
  }
  runnableIvar = class_getInstanceVariable(runnableClass, "runnable");
}

/*
 * xattr utilities
 */
JNIEXPORT jbyteArray JNICALL Java_net_norravio_macnative_MacNative__1getxattr(JNIEnv *env, jclass cls,
    jbyteArray jpath, jbyteArray jkey, jint flags) {
  char *path = toCString(env, jpath);
  char *key = toCString(env, jkey);
  jbyteArray result = NULL;
  ssize_t size = getxattr(path, key, NULL, 0, 0, flags);
  char *value = malloc(size > 0 ? size : 1);
  if (size > 0) {
    size = getxattr(path, key, value, size, 0, flags);
  }
  if (size < 0) {
    throwIOException(env, path);
  } else {
    result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *)value);
  }
  free(value);
  free(key);
  free(path);
  return result;
}

JNIEXPORT void JNICALL Java_net_norravio_macnative_MacNative__1setxattr(JNIEnv *env, jclass cls,
    jbyteArray jpath, jbyteArray jkey, jbyteArray jdata, jint flags) {
  char *path = toCString(env, jpath);
  char *key = toCString(env, jkey);
  jsize size = (*env)->GetArrayLength(env, jdata);
  jbyte *data = (*env)->GetByteArrayElements(env, jdata, NULL);
  if (setxattr(path, key, data, size, 0, flags) != 0) {
    throwIOException(env, path);
  }
  (*env)->ReleaseByteArrayElements(env, jdata, data, JNI_ABORT);
  free(key);
  free(path);
}

JNIEXPORT void JNICALL Java_net_norravio_macnative_MacNative__1removexattr(JNIEnv *env, jclass cls,
    jbyteArray jpath, jbyteArray jkey, jint flags) {
  char *path = toCString(env, jpath);
  char *key = toCString(env, jkey);
  if (removexattr(path, key, flags) != 0) {
    throwIOException(env, path);
  }
  free(key);
  free(path);
}

JNIEXPORT jobjectArray JNICALL Java_net_norravio_macnative_MacNative__1listxattr(JNIEnv *env, jclass cls,
    jbyteArray jpath, jint flags) {
  char *path = toCString(env, jpath);
  jobjectArray result = NULL;
  ssize_t size = listxattr(path, NULL, 0, flags);
  char *names = malloc(size > 0 ? size : 1);
  if (size > 0) {
    size = listxattr(path, names, size, flags);
  }
  if (size < 0) {
    throwIOException(env, path);
  } else {
    // The names follow each other, each ending in NUL
    jsize count = 0;
    for (ssize_t i = 0; i < size; i++) {
      count += names[i] == '\0';
    }
    result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    char *name = names;
    for (jsize i = 0; i < count; i++) {
      jstring string = (*env)->NewStringUTF(env, name);
      (*env)->SetObjectArrayElement(env, result, i, string);
      (*env)->DeleteLocalRef(env, string);
      name += strlen(name) + 1;
    }
  }
  free(names);
  free(path);
  return result;
}

JNIEXPORT jlong JNICALL Java_net_norravio_macnative_MacNative__1sizexattr(JNIEnv *env, jclass cls,
    jbyteArray jpath, jbyteArray jkey, jint flags) {
  char *path = toCString(env, jpath);
  char *key = toCString(env, jkey);
  ssize_t size = getxattr(path, key, NULL, 0, 0, flags);
  if (size < 0) {
    throwIOException(env, path);
  }
  free(key);
  free(path);
  return size;
}

/*
 * Get PIDS
 */
JNIEXPORT jint JNICALL Java_net_norravio_macnative_MacNative__1getpid(JNIEnv *env, jclass cls) {
  return getpid();
}

JNIEXPORT jint JNICALL Java_net_norravio_macnative_MacNative__1getppid(JNIEnv *env, jclass cls) {
  return getppid();
}

/*
 * Kernel Extensions
 */
JNIEXPORT jboolean JNICALL Java_net_norravio_macnative_MacNative__1kextstat(JNIEnv *env, jclass cls,
    jbyteArray jbundleid) {
  char *bundleid = toCString(env, jbundleid);
  CFStringRef identifier = CFStringCreateWithCString(kCFAllocatorDefault, bundleid, kCFStringEncodingUTF8);
  CFArrayRef identifiers = CFArrayCreate(kCFAllocatorDefault, (const void **)&identifier, 1,
      &kCFTypeArrayCallBacks);
  CFDictionaryRef info = KextManagerCopyLoadedKextInfo(identifiers, NULL);
  jboolean loaded = JNI_FALSE;
  if (info == NULL) {
    throwIOException(env, bundleid);
  } else {
    loaded = CFDictionaryGetCount(info) > 0;
    CFRelease(info);
  }
  CFRelease(identifiers);
  CFRelease(identifier);
  free(bundleid);
  return loaded;
}

/*
 * File flags (chflags) and inode numbers
 */
JNIEXPORT void JNICALL Java_net_norravio_macnative_MacNative__1chflags(JNIEnv *env, jclass cls,
    jbyteArray jpath, jint mask) {
  char *path = toCString(env, jpath);
  if (chflags(path, mask) != 0) {
    throwIOException(env, path);
  }
  free(path);
}

JNIEXPORT void JNICALL Java_net_norravio_macnative_MacNative__1fchflags(JNIEnv *env, jclass cls,
    jint fd, jint mask) {
  if (fchflags(fd, mask) != 0) {
    throwIOException(env, NULL);
  }
}

JNIEXPORT jint JNICALL Java_net_norravio_macnative_MacNative__1rdflags(JNIEnv *env, jclass cls,
    jbyteArray jpath) {
  char *path = toCString(env, jpath);
  struct stat st;
  st.st_flags = 0;
  if (stat(path, &st) != 0) {
    throwIOException(env, path);
  }
  free(path);
  return st.st_flags;
}

JNIEXPORT jint JNICALL Java_net_norravio_macnative_MacNative__1frdflags(JNIEnv *env, jclass cls, jint fd) {
  struct stat st;
  st.st_flags = 0;
  if (fstat(fd, &st) != 0) {
    throwIOException(env, NULL);
  }
  return st.st_flags;
}

JNIEXPORT jlong JNICALL Java_net_norravio_macnative_MacNative__1readInodeNumber(JNIEnv *env, jclass cls,
    jbyteArray jpath, jboolean followLinks) {
  char *path = toCString(env, jpath);
  struct stat st;
  st.st_ino = 0;
  if ((followLinks ? stat(path, &st) : lstat(path, &st)) != 0) {
    throwIOException(env, path);
  }
  free(path);
  return st.st_ino;
}

/*
 * Theme
 */
JNIEXPORT jstring JNICALL Java_net_norravio_macnative_MacNative__1appleInterfaceStyle(JNIEnv *env, jclass cls) {
  CFStringRef style = CFPreferencesCopyAppValue(CFSTR("AppleInterfaceStyle"), kCFPreferencesAnyApplication);
  if (style == NULL) {
    return NULL;
  }
  char buffer[256];
  jstring result = NULL;
  if (CFStringGetCString(style, buffer, sizeof buffer, kCFStringEncodingUTF8)) {
    result = (*env)->NewStringUTF(env, buffer);
  }
  CFRelease(style);
  return result;
}

/*
 * Selectors
 */
JNIEXPORT jobject JNICALL Java_net_norravio_macnative_MacNative__1runnableToSelector(JNIEnv *env, jclass cls,
    jobject runnable) {
  id instance = class_createInstance(runnableClass, 0);
  object_setIvar(instance, runnableIvar, (id)(*env)->NewGlobalRef(env, runnable));
  return (*env)->NewObject(env, objcSelectorClass, objcSelectorInit, (jlong)(intptr_t)instance,
      (jlong)(intptr_t)sel_registerName("run"));
}

JNIEXPORT void JNICALL Java_net_norravio_macnative_MacNative__1objcSelectorTest(JNIEnv *env, jclass cls,
    jlong instance, jlong sel) {
  // objc_msgSend takes the type of the method it sends: run has no arguments and no result
  void (*send)(id, SEL) = (void (*)(id, SEL))objc_msgSend;
  send((id)(intptr_t)instance, (SEL)(intptr_t)sel);
}

JNIEXPORT void JNICALL Java_net_norravio_macnative_MacNative__1release(JNIEnv *env, jclass cls, jlong jinstance) {
  id instance = (id)(intptr_t)jinstance;
  (*env)->DeleteGlobalRef(env, (jobject)object_getIvar(instance, runnableIvar));
  object_dispose(instance);
}

/*
 * CSR Check
 */
JNIEXPORT jboolean JNICALL Java_net_norravio_macnative_MacNative__1csrCheck(JNIEnv *env, jclass cls, jint mask) {
  if (csr_check(mask) == 0) {
    return JNI_TRUE;
  }
  if (errno != EPERM) {
    throwIOException(env, NULL);
  }
  return JNI_FALSE;
}
