package com.evriria.shared.tor

import io.matthewnelson.topl_service_base.ApplicationDefaultTorSettings

/***
 *
 * Custom Tor settings for the app
 *
 */
class MyTorSettings : ApplicationDefaultTorSettings() {


    // Disable Network Setting
    override val disableNetwork: Boolean get() {
        // With true, tor starts with its network off, and traffic flows only after it is enabled
        // at runtime.
        return true; // If we want Tor running all the time, we can set this to false.
    }

    // SOCKS Port Setting
    override val socksPort: String get() {
        // Because the port is chosen per session, callers must read it from the broadcast port
        // info rather than assume a fixed number.
        return "auto"; // this assures a new socks port will be assigned per session and available.
    }

    // SOCKS isolation flags setting
    override val socksPortIsolationFlags: MutableList<String>? get() {
        // KeepAliveIsolateSOCKSAuth keeps streams with different SOCKS credentials on separate
        // circuits.
        return arrayListOf("KeepAliveIsolateSOCKSAuth", "IPv6Traffic", "PreferIPv6", "IsolateClientProtocol")
    }

    // Client Only Setting
    override val isRelay: Boolean get() {
        return false;
    }

    // Log setting
    override val hasDebugLogs: Boolean get() {
        return false;
    }

    // Connection Padding setting
    override val connectionPadding: String get() {
        // "0" turns connection padding off.
        return "0";
    }

    // Reduced Connection Padding Setting
    override val hasReducedConnectionPadding: Boolean get() {
        return true;
    }


    // DNS Port Setting;
    override val dnsPort: String get() {
        // A port of "0" disables that listener, as for the HTTP tunnel, transparent and relay
        // ports below. Their isolation flags then have no listener to apply to.
        return "0";
    }

    // DNS isolation flags settings
    override val dnsPortIsolationFlags: MutableList<String>? get() {
        return arrayListOf("IsolateClientProtocol");
    }

    // Use Socks5 Setting
    override val useSocks5: Boolean get() {
        return false;
    }


    // Proxy type setting
    override val proxyType: String get() {
        // Empty strings here and in the settings below, together with null ports, leave no
        // upstream proxy configured.
        return "";
    }

    // Proxy host setting
    override val proxyHost: String? get() {
        return "";
    }

    // Proxy port setting
    override val proxyPort: Int? get() {
        return null;
    }

    // Proxy socks5 username setting
    override val proxyUser: String? get() {
        return "";
    }

    // Proxy socks5 Password Setting
    override val proxyPassword: String? get() {
        return "";
    }

    // Bridges setting
    override val hasBridges: Boolean get() {
        return false;
    }

    // Use Bridge default bridges setting
    override val listOfSupportedBridges: List<String> get() {
        return arrayListOf("meek", "obfs4");
    }

    // Virtual address network setting
    override val virtualAddressNetwork: String? get() {
        // Addresses handed out from this range when hostnames are automapped on resolve.
        return "10.192.0.2/10";
    }

    // DNS Auto-mapping
    override val isAutoMapHostsOnResolve: Boolean get() {
        return true;
    }

    // Test SOCKS setting
    override val hasTestSocks: Boolean get() {
        return false;
    }

    // HTTP tunnel port setting
    override val httpTunnelPort: String get() {
        return "0";
    }

    // HTTP tunnel isolation flags setting
    override val httpTunnelPortIsolationFlags: MutableList<String>? get() {
        return arrayListOf("IsolateClientProtocol");
    }

    // Listen Address setting
    override val hasOpenProxyOnAllInterfaces: Boolean get() {
        return false;
    }

    // Torrc custom lines
    override val customTorrc: String? get() {
        // null adds no extra torrc lines.
        return null;
    }


    //Transparent Port
    override val transPort: String get() {
        return "0";
    }

    //Transparent Port Isolation
    override val transPortIsolationFlags: MutableList<String>? get() {
        return arrayListOf("IsolateClientProtocol");
    }

    //DormantCanceledByStartup
    override val hasDormantCanceledByStartup: Boolean get() {
        return true
    }

    //DormantTimeout
    override val dormantClientTimeout: Int? get() {
        return 10;
    }


    // CookieAuthentication
    override val hasCookieAuthentication: Boolean get() {
        // The control port is guarded by a cookie file rather than left open.
        return true
    }

    // Strict Nodes
    override val hasStrictNodes: Boolean get() {
        return false
    }

    // Entry Nodes
    override val entryNodes: String? get() {
        // Empty node lists leave tor's path selection unrestricted.
        return "";
    }

    // Exit nodes setting
    override val exitNodes: String? get() {
        return "";
    }

    // Exclude Nodes setting
    override val excludeNodes: String? get() {
        return "";
    }

    // Socks5 Proxy Setting
    override val proxySocks5Host: String? get() {
        return "";
    }

    // Socks5 Proxy Port Setting
    override val proxySocks5ServerPort: Int? get() {
        return null;
    }

    //Reachable Address
    override val hasReachableAddress: Boolean get() {
        return false
    }

    //Reachable address port
    override val reachableAddressPorts: String get() {
        return ""
    }

    //Relay nickname
    override val relayNickname: String get() {
        return ""
    }


    //Relay port
    override val relayPort: String get() {
        return "0"
    }

    //Safesocks
    override val hasSafeSocks: Boolean get() {
        return false
    }

    //Run as Daemon
    override val runAsDaemon: Boolean get() {
        return true;
    }

}
