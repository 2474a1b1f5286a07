/*
 * Stand-in for macOS's <objc/message.h> on Linux: GNU's own, and objc_msgSend, done in objc.c,
 * which GNU's runtime lacks.
 */
#ifndef MACOS_OBJC_MESSAGE_H
#define MACOS_OBJC_MESSAGE_H

#include_next <objc/message.h>

// Sends op to self with no arguments; callers cast it to the method's type, as on macOS
id objc_msgSend(id self, SEL op, ...);

#endif
