/*
 * Stand-in for macOS's <sys/xattr.h> on Linux: macOS's signatures and option values, done in
 * xattr.c with Linux's extended attributes, each name kept in Linux's user. namespace.
 */
#ifndef MACOS_SYS_XATTR_H
#define MACOS_SYS_XATTR_H

#include_next <sys/xattr.h>
#include <stdint.h>

// Linux's flags of the same names, kept for xattr.c
enum { LINUX_XATTR_CREATE = XATTR_CREATE, LINUX_XATTR_REPLACE = XATTR_REPLACE };
#undef XATTR_CREATE
#undef XATTR_REPLACE

#define XATTR_NOFOLLOW 0x0001
#define XATTR_CREATE 0x0002
#define XATTR_REPLACE 0x0004
#define XATTR_SHOWCOMPRESSION 0x0020

// glibc exports Linux's calls under these names, so macOS's are bound under others
#define getxattr mac_getxattr
#define setxattr mac_setxattr
#define removexattr mac_removexattr
#define listxattr mac_listxattr

ssize_t getxattr(const char *path, const char *name, void *value, size_t size, uint32_t position, int options);
int setxattr(const char *path, const char *name, const void *value, size_t size, uint32_t position, int options);
int removexattr(const char *path, const char *name, int options);
ssize_t listxattr(const char *path, char *namebuf, size_t size, int options);

#endif
