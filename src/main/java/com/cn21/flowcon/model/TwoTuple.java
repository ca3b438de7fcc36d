package com.cn21.flowcon.model;

/**
 * A pair of values, e.g. the SOCKS5 user name and password.
 */
public class TwoTuple<A, B> {
    public A one;
    public B two;
}
