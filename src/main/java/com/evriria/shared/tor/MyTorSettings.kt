package com.evriria.shared.tor

import io.matthewnelson.topl_core_base.TorSettings

/***
 *
 * Custom Tor settings for the app
 *
 */
class MyTorSettings : TorSettings() {


    // Disable Network Setting
    override fun getDisableNetwork(): Boolean {
        // With true, tor starts with its network off, and traffic flows only after it is enabled
        // at runtime.
        return true; // If we want Tor running all the time, we can set this to false.
    }

    // SOCKS Port Setting
    override fun getSocksPort(): String? {
        // Because the port is chosen per session, callers must read it from the broadcast port
        // info rather than assume a fixed number.
        return "auto"; // this assures a new socks port will be assigned per session and available.
    }

    // SOCKS isolation flags setting
    override fun getSocksPortIsolationFlags(): MutableList<String>? {
        // KeepAliveIsolateSOCKSAuth keeps streams with different SOCKS credentials on separate
        // circuits.
        return arrayListOf("KeepAliveIsolateSOCKSAuth", "IPv6Traffic", "PreferIPv6", "IsolateClientProtocol")
    }

    // Client Only Setting
    override fun isRelay(): Boolean {
        return false;
    }

    // Log setting
    override fun getHasDebugLogs(): Boolean {
        return false;
    }

    // Connection Padding setting
    override fun getConnectionPadding(): String? {
        // "0" turns connection padding off.
        return "0";
    }

    // Reduced Connection Padding Setting
    override fun getHasReducedConnectionPadding(): Boolean {
        return true;
    }


    // DNS Port Setting;
    override fun getDnsPort(): String? {
        // A port of "0" disables that listener, as for the HTTP tunnel, transparent and relay
        // ports below. Their isolation flags then have no listener to apply to.
        return "0";
    }

    // DNS isolation flags settings
    override fun getDnsPortIsolationFlags(): MutableList<String>? {
        return arrayListOf("IsolateClientProtocol");
    }

    // Use Socks5 Setting
    override fun getUseSocks5(): Boolean {
        return false;
    }


    // Proxy type setting
    override fun getProxyType(): String? {
        // Empty strings here and in the settings below, together with null ports, leave no
        // upstream proxy configured.
        return "";
    }

    // Proxy host setting
    override fun getProxyHost(): String? {
        return "";
    }

    // Proxy port setting
    override fun getProxyPort(): Int? {
        return null;
    }

    // Proxy socks5 username setting
    override fun getProxyUser(): String? {
        return "";
    }

    // Proxy socks5 Password Setting
    override fun getProxyPassword(): String? {
        return "";
    }

    // Bridges setting
    override fun getHasBridges(): Boolean {
        return false;
    }

    // Use Bridge default bridges setting
    override fun getListOfSupportedBridges(): MutableList<String>? {
        return arrayListOf("meek", "obfs4");
    }

    // Virtual address network setting
    override fun getVirtualAddressNetwork(): String? {
        // Addresses handed out from this range when hostnames are automapped on resolve.
        return "10.192.0.2/10";
    }

    // DNS Auto-mapping
    override fun isAutoMapHostsOnResolve(): Boolean {
        return true;
    }

    // Test SOCKS setting
    override fun getHasTestSocks(): Boolean {
        return false;
    }

    // HTTP tunnel port setting
    override fun getHttpTunnelPort(): String? {
        return "0";
    }

    // HTTP tunnel isolation flags setting
    override fun getHttpTunnelPortIsolationFlags(): MutableList<String>? {
        return arrayListOf("IsolateClientProtocol");
    }

    // Listen Address setting
    override fun getHasOpenProxyOnAllInterfaces(): Boolean {
        return false;
    }

    // Torrc custom lines
    override fun getCustomTorrc(): String? {
        // null adds no extra torrc lines.
        return null;
    }


    //Transparent Port
    override fun getTransPort(): String? {
        return "0";
    }

    //Transparent Port Isolation
    override fun getTransPortIsolationFlags(): MutableList<String>? {
        return arrayListOf("IsolateClientProtocol");
    }

    //DormantCanceledByStartup
    override fun getHasDormantCanceledByStartup(): Boolean {
        return true
    }

    //DormantTimeout
    override fun getDormantClientTimeout(): Int? {
        return 10;
    }


    // CookieAuthentication
    override fun getHasCookieAuthentication(): Boolean {
        // The control port is guarded by a cookie file rather than left open.
        return true
    }

    // Strict Nodes
    override fun getHasStrictNodes(): Boolean {
        return false
    }

    // Entry Nodes
    override fun getEntryNodes(): String? {
        // Empty node lists leave tor's path selection unrestricted.
        return "";
    }

    // Exit nodes setting
    override fun getExitNodes(): String? {
        return "";
    }

    // Exclude Nodes setting
    override fun getExcludeNodes(): String? {
        return "";
    }

    // Socks5 Proxy Setting
    override fun getProxySocks5Host(): String? {
        return "";
    }

    // Socks5 Proxy Port Setting
    override fun getProxySocks5ServerPort(): Int? {
        return null;
    }

    //Reachable Address
    override fun getHasReachableAddress(): Boolean {
        return false
    }

    //Reachable address port
    override fun getReachableAddressPorts(): String {
        return ""
    }

    //Relay nickname
    override fun getRelayNickname(): String {
        return ""
    }


    //Relay port
    override fun getRelayPort(): String {
        return "0"
    }

    //Safesocks
    override fun getHasSafeSocks(): Boolean {
        return false
    }

    //Run as Daemon
    override fun getRunAsDaemon(): Boolean {
        return true;
    }

}
