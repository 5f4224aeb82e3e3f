// Stand-in for the obfuscated support library's ContextCompat: the real one under its name.
package unnamed

typealias mp = androidx.core.content.ContextCompat
