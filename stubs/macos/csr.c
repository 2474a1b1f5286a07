/*
 * Stand-in for macOS's csr_check on Linux: the active SIP configuration is the number in the
 * environment variable CSR_ACTIVE_CONFIG (unset is 0, SIP fully on). A mask is allowed when all
 * its bits are set there, else the check fails with EPERM.
 */
#include <errno.h>
#include <stdint.h>
#include <stdlib.h>

int csr_check(uint32_t mask) {
  const char *config = getenv("CSR_ACTIVE_CONFIG");
  uint32_t active = config == NULL ? 0 : strtoul(config, NULL, 0);
  if ((active & mask) == mask) {
    return 0;
  }
  errno = EPERM;
  return -1;
}
