// Stand-in for the remote-config client's fetch failure.
package org.xms.f.remoteconfig

class ExtensionRemoteConfigClientException(message: String) : Exception(message)
