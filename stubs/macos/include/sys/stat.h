/*
 * Stand-in for macOS's <sys/stat.h> on Linux: stat, lstat and fstat whose struct also carries
 * st_flags, and chflags and fchflags, done in stat.c with the file's Linux inode flags.
 */
#ifndef MACOS_SYS_STAT_H
#define MACOS_SYS_STAT_H

#include_next <sys/stat.h>
#include <stdint.h>

// The file flags that Linux has too
#define UF_NODUMP 0x00000001
#define UF_IMMUTABLE 0x00000002
#define UF_APPEND 0x00000004
#define UF_COMPRESSED 0x00000020

// glibc exports these names too (its chflags and fchflags only fail), so macOS's are bound
// under others
#define stat mac_stat
#define lstat mac_lstat
#define fstat mac_fstat
#define chflags mac_chflags
#define fchflags mac_fchflags

struct stat {
  ino_t st_ino;
  uint32_t st_flags;
};

int stat(const char *path, struct stat *buf);
int lstat(const char *path, struct stat *buf);
int fstat(int fd, struct stat *buf);
int chflags(const char *path, unsigned int flags);
int fchflags(int fd, unsigned int flags);

#endif
