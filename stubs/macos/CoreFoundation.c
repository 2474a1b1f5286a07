/*
 * Stand-in for macOS's CoreFoundation on Linux: strings, arrays, the dictionary count,
 * CFRelease and CFPreferencesCopyAppValue, which reads the environment.
 */
#include <stdlib.h>
#include <string.h>
#include <CoreFoundation/CoreFoundation.h>

const CFArrayCallBacks kCFTypeArrayCallBacks = {0};
const CFStringRef kCFPreferencesAnyApplication = CFSTR("kCFPreferencesAnyApplication");

CFStringRef CFStringCreateWithCString(CFAllocatorRef alloc, const char *cStr, CFStringEncoding encoding) {
  return (CFStringRef)strdup(cStr);
}

Boolean CFStringGetCString(CFStringRef theString, char *buffer, CFIndex bufferSize, CFStringEncoding encoding) {
  const char *string = (const char *)theString;
  if ((CFIndex)strlen(string) >= bufferSize) {
    return 0;
  }
  strcpy(buffer, string);
  return 1;
}

// The array does not own its values
CFArrayRef CFArrayCreate(CFAllocatorRef allocator, const void **values, CFIndex numValues,
    const CFArrayCallBacks *callBacks) {
  struct __CFArray *array = malloc(sizeof *array + numValues * sizeof *values);
  array->count = numValues;
  memcpy(array->values, values, numValues * sizeof *values);
  return array;
}

CFIndex CFDictionaryGetCount(CFDictionaryRef theDict) {
  return theDict->count;
}

void CFRelease(CFTypeRef cf) {
  free((void *)cf);
}

CFPropertyListRef CFPreferencesCopyAppValue(CFStringRef key, CFStringRef applicationID) {
  const char *value = getenv((const char *)key);
  return value == NULL ? NULL : CFStringCreateWithCString(kCFAllocatorDefault, value, kCFStringEncodingUTF8);
}
