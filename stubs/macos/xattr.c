/*
 * Stand-in for macOS's extended attribute calls on Linux: each name is kept in Linux's user.
 * namespace; position and XATTR_SHOWCOMPRESSION are ignored.
 */
#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <sys/xattr.h>

// Linux's own calls
#undef getxattr
#undef setxattr
#undef removexattr
#undef listxattr

#define USER "user."

ssize_t mac_getxattr(const char *path, const char *name, void *value, size_t size, uint32_t position,
    int options) {
  char linuxName[sizeof USER + strlen(name)];
  strcat(strcpy(linuxName, USER), name);
  if (options & XATTR_NOFOLLOW) {
    return lgetxattr(path, linuxName, value, size);
  }
  return getxattr(path, linuxName, value, size);
}

int mac_setxattr(const char *path, const char *name, const void *value, size_t size, uint32_t position,
    int options) {
  char linuxName[sizeof USER + strlen(name)];
  strcat(strcpy(linuxName, USER), name);
  int flags = (options & XATTR_CREATE ? LINUX_XATTR_CREATE : 0)
      | (options & XATTR_REPLACE ? LINUX_XATTR_REPLACE : 0);
  if (options & XATTR_NOFOLLOW) {
    return lsetxattr(path, linuxName, value, size, flags);
  }
  return setxattr(path, linuxName, value, size, flags);
}

int mac_removexattr(const char *path, const char *name, int options) {
  char linuxName[sizeof USER + strlen(name)];
  strcat(strcpy(linuxName, USER), name);
  if (options & XATTR_NOFOLLOW) {
    return lremovexattr(path, linuxName);
  }
  return removexattr(path, linuxName);
}

/*
 * Gives only the user. names, without the prefix; with no buffer, the size they need
 */
ssize_t mac_listxattr(const char *path, char *namebuf, size_t size, int options) {
  ssize_t (*list)(const char *, char *, size_t) = options & XATTR_NOFOLLOW ? llistxattr : listxattr;
  ssize_t linuxSize = list(path, NULL, 0);
  if (linuxSize <= 0) {
    return linuxSize;
  }
  char *names = malloc(linuxSize);
  linuxSize = list(path, names, linuxSize);
  size_t length = 0;
  for (ssize_t i = 0; i < linuxSize; i += strlen(names + i) + 1) {
    if (strncmp(names + i, USER, strlen(USER)) != 0) {
      continue;
    }
    const char *name = names + i + strlen(USER);
    if (namebuf != NULL && length + strlen(name) + 1 > size) {
      free(names);
      errno = ERANGE;
      return -1;
    }
    if (namebuf != NULL) {
      strcpy(namebuf + length, name);
    }
    length += strlen(name) + 1;
  }
  free(names);
  return linuxSize < 0 ? -1 : (ssize_t)length;
}
