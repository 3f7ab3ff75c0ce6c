// Stand-in for an outside class that no registry serves, known here only by its obfuscated
// name. GenericIntent uses it as the type of its data and no file calls a member of it, so it
// has none. It is not the real class.
package com.c.a

class f
