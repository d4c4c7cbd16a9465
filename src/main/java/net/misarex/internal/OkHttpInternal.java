/*
 * Declares an abstract bridge reached through one static field, through which callers reach
 * connection-pool, route, header, response-code, TLS and call-timeout operations on the okhttp3
 * types. No code here assigns the field, so it must be set before any call goes through it.
 */
package net.misarex.internal;

import java.io.IOException;
import java.net.Socket;

import javax.annotation.Nullable;
import javax.net.ssl.SSLSocket;

import okhttp3.a_2;
import okhttp3.b0;
import okhttp3.d0;
import okhttp3.d_2;
import okhttp3.i_2;
import okhttp3.j_2;
import okhttp3.r_2;

import connection.PooledConnection;
import connection.RouteDatabase;
import connection.StreamAllocation;

public abstract class OkHttpInternal {
    /**
     * Starts null; every caller shares this one field.
     */
    public static OkHttpInternal instance;
    public abstract Socket deduplicate(i_2 connectionPool, a_2 address, StreamAllocation streamAllocation);

    public abstract PooledConnection get(i_2 pool, a_2 address, StreamAllocation streamAllocation, d0 route);

    public abstract void put(i_2 pool, PooledConnection connection);

    public abstract RouteDatabase routeDatabase(i_2 connectionPool);

    public abstract boolean equalsNonHost(a_2 a, a_2 b);

    public abstract boolean connectionBecameIdle(i_2 pool, PooledConnection connection);

    public abstract int code(b0.a_2 responseBuilder);

    public abstract void addLenient(r_2.a_2 builder, String value);

    public abstract void addLenientHeader(r_2.a_2 builder, String name, String value);

    /**
     * isFallback is passed alongside the socket and spec when the spec is applied.
     */
    public abstract void applyConnectionSpec(j_2 connectionSpec, SSLSocket sslSocket, boolean isFallback);

    /**
     * Per its annotations, this may return null and accepts a null exception.
     */
    @Nullable
    public abstract IOException timeoutExit(d_2 call, @Nullable IOException e);
}
