/*
 * Stand-in for what macOS's Objective-C runtime has and GNU's lacks: objc_msgSend, and the root
 * class NSObject, registered when the library loads as a subclass of GNU's root class Object.
 */
#include <objc/runtime.h>
#include <objc/message.h>

// GNU's runtime dispatches through objc_msg_lookup
id objc_msgSend(id self, SEL op, ...) {
  return objc_msg_lookup(self, op)(self, op);
}

__attribute__((constructor)) static void registerNSObject(void) {
  if (objc_lookUpClass("NSObject") == Nil) {
    objc_registerClassPair(objc_allocateClassPair(objc_getClass("Object"), "NSObject", 0));
  }
}
