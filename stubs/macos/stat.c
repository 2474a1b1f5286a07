/*
 * Stand-in for macOS's stat, lstat, fstat, chflags and fchflags on Linux: the file flags are the
 * file's Linux inode flags (FS_IOC_GETFLAGS / FS_IOC_SETFLAGS); st_flags is 0 where they cannot
 * be read.
 */
#include <errno.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/fs.h>
#include <sys/stat.h>

// Linux's own struct and calls
#undef stat
#undef lstat
#undef fstat

static const struct {
  uint32_t macFlag;
  int linuxFlag;
} flagNames[] = {
  {UF_NODUMP, FS_NODUMP_FL},
  {UF_IMMUTABLE, FS_IMMUTABLE_FL},
  {UF_APPEND, FS_APPEND_FL},
  {UF_COMPRESSED, FS_COMPR_FL},
};

#define FLAG_COUNT (sizeof flagNames / sizeof flagNames[0])

static uint32_t readFlags(int fd) {
  int linuxFlags;
  uint32_t flags = 0;
  if (ioctl(fd, FS_IOC_GETFLAGS, &linuxFlags) != 0) {
    return 0;
  }
  for (size_t i = 0; i < FLAG_COUNT; i++) {
    if (linuxFlags & flagNames[i].linuxFlag) {
      flags |= flagNames[i].macFlag;
    }
  }
  return flags;
}

static int statPath(const char *path, struct mac_stat *buf, int openFlags) {
  struct stat st;
  if ((openFlags & O_NOFOLLOW ? lstat(path, &st) : stat(path, &st)) != 0) {
    return -1;
  }
  buf->st_ino = st.st_ino;
  buf->st_flags = 0;
  int fd = open(path, O_RDONLY | O_NONBLOCK | openFlags);
  if (fd >= 0) {
    buf->st_flags = readFlags(fd);
    close(fd);
  }
  return 0;
}

int mac_stat(const char *path, struct mac_stat *buf) {
  return statPath(path, buf, 0);
}

// A link itself cannot be opened, so its flags are 0
int mac_lstat(const char *path, struct mac_stat *buf) {
  return statPath(path, buf, O_NOFOLLOW);
}

int mac_fstat(int fd, struct mac_stat *buf) {
  struct stat st;
  if (fstat(fd, &st) != 0) {
    return -1;
  }
  buf->st_ino = st.st_ino;
  buf->st_flags = readFlags(fd);
  return 0;
}

/*
 * The file's other Linux flags are kept; a flag that Linux lacks fails with EOPNOTSUPP
 */
int mac_fchflags(int fd, unsigned int flags) {
  int linuxFlags;
  if (ioctl(fd, FS_IOC_GETFLAGS, &linuxFlags) != 0) {
    return -1;
  }
  for (size_t i = 0; i < FLAG_COUNT; i++) {
    linuxFlags &= ~flagNames[i].linuxFlag;
    if (flags & flagNames[i].macFlag) {
      linuxFlags |= flagNames[i].linuxFlag;
      flags &= ~flagNames[i].macFlag;
    }
  }
  if (flags != 0) {
    errno = EOPNOTSUPP;
    return -1;
  }
  return ioctl(fd, FS_IOC_SETFLAGS, &linuxFlags);
}

int mac_chflags(const char *path, unsigned int flags) {
  int fd = open(path, O_RDONLY | O_NONBLOCK);
  if (fd < 0) {
    return -1;
  }
  int result = mac_fchflags(fd, flags);
  close(fd);
  return result;
}
