/*
 * Holds one connection route: the target address, the proxy used to reach it and the socket
 * address to connect to. The three values are fixed at construction and must be non-null. Together
 * they define equality and the hash code, so routes can be used as keys in sets and maps.
 */
package net.jalvovia;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.Address;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class Route {
    private final Proxy proxy;
    private final InetSocketAddress socketAddress;
    private final Address address;

    public Route(Address address, Proxy proxy, InetSocketAddress socketAddress) {
        super();
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(proxy, "proxy");
        Intrinsics.checkNotNullParameter(socketAddress, "socketAddress");
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = socketAddress;
    }

    public final Address getAddress() {
        return this.address;
    }

    public final Proxy getProxy() {
        return this.proxy;
    }

    /** Returns true if the address has an SSL socket factory and the proxy is an HTTP proxy. */
    public final boolean requiresTunnel() {
        // A direct or SOCKS proxy gives false even when the address has an SSL socket factory.
        return this.address.sslSocketFactory() != null && this.proxy.type() == Proxy.Type.HTTP;
    }

    public final InetSocketAddress getSocketAddress() {
        return this.socketAddress;
    }

    @Override public boolean equals(Object obj) {
        if (obj instanceof Route) {
            Route other = (Route) obj;
            if (Intrinsics.areEqual(other.address, this.address) && Intrinsics.areEqual(other.proxy, this.proxy)
                    && Intrinsics.areEqual(other.socketAddress, this.socketAddress)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines all three fields, the same ones equals compares, so equal routes always hash
        // alike.
        int result = 17;
        result = 31 * result + this.address.hashCode();
        result = 31 * result + this.proxy.hashCode();
        result = 31 * result + this.socketAddress.hashCode();
        return result;
    }

    @Override public String toString() {
        // Only the socket address is printed, so routes that differ in address or proxy can print
        // the same.
        return "Route{" + this.socketAddress + '}';
    }
}
