/*
 * Stand-in for macOS's CoreFoundation on Linux, done in CoreFoundation.c, with only what
 * macnative.c calls: a string is its NUL-terminated UTF-8 bytes, an array and a dictionary hold
 * only what is asked of them, and CFRelease frees an object at once.
 */
#ifndef MACOS_COREFOUNDATION_H
#define MACOS_COREFOUNDATION_H

#include <stdint.h>

typedef unsigned char Boolean;
typedef long CFIndex;
typedef uint32_t CFStringEncoding;
typedef const void *CFTypeRef;
typedef CFTypeRef CFPropertyListRef;
typedef const struct __CFAllocator *CFAllocatorRef;
typedef const struct __CFString *CFStringRef;
typedef const struct __CFArray *CFArrayRef;
typedef const struct __CFDictionary *CFDictionaryRef;

struct __CFArray {
  CFIndex count;
  const void *values[];
};

struct __CFDictionary {
  CFIndex count;
};

typedef struct {
  CFIndex version;
} CFArrayCallBacks;

#define kCFAllocatorDefault ((CFAllocatorRef)NULL)
#define kCFStringEncodingUTF8 0x08000100
#define CFSTR(cStr) ((CFStringRef)"" cStr "")

extern const CFArrayCallBacks kCFTypeArrayCallBacks;
extern const CFStringRef kCFPreferencesAnyApplication;

CFStringRef CFStringCreateWithCString(CFAllocatorRef alloc, const char *cStr, CFStringEncoding encoding);
Boolean CFStringGetCString(CFStringRef theString, char *buffer, CFIndex bufferSize, CFStringEncoding encoding);
CFArrayRef CFArrayCreate(CFAllocatorRef allocator, const void **values, CFIndex numValues,
    const CFArrayCallBacks *callBacks);
CFIndex CFDictionaryGetCount(CFDictionaryRef theDict);
void CFRelease(CFTypeRef cf);

// A preference is read from the environment variable of its name
CFPropertyListRef CFPreferencesCopyAppValue(CFStringRef key, CFStringRef applicationID);

#endif
