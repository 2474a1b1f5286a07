/*
 * Stand-in for macOS's KextManagerCopyLoadedKextInfo on Linux: a bundle id counts as loaded
 * when /sys/module/<id> exists. The dictionary holds only the count of loaded ids.
 */
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <IOKit/kext/KextManager.h>

CFDictionaryRef KextManagerCopyLoadedKextInfo(CFArrayRef kextIdentifiers, CFArrayRef infoKeys) {
  struct __CFDictionary *info = malloc(sizeof *info);
  info->count = 0;
  for (CFIndex i = 0; i < kextIdentifiers->count; i++) {
    char path[4096];
    snprintf(path, sizeof path, "/sys/module/%s", (const char *)kextIdentifiers->values[i]);
    info->count += access(path, F_OK) == 0;
  }
  return info;
}
