// Stand-in for the obfuscated name of the lifecycle library's ViewModel type.
package androidx.lifecycle

typealias l = ViewModel
