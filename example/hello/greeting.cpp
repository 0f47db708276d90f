#include <string>

static const std::string text = std::string("Hello from C and ") + "C++";

extern "C" const char *greeting(void) { return text.c_str(); }
