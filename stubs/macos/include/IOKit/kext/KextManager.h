/*
 * Stand-in for macOS's <IOKit/kext/KextManager.h> on Linux, done in KextManager.c: the loaded
 * kernel extensions are the Linux kernel's modules, listed under /sys/module.
 */
#ifndef MACOS_KEXTMANAGER_H
#define MACOS_KEXTMANAGER_H

#include <CoreFoundation/CoreFoundation.h>

CFDictionaryRef KextManagerCopyLoadedKextInfo(CFArrayRef kextIdentifiers, CFArrayRef infoKeys);

#endif
