// Stand-in for the channel's billing and sign-in SDK: a result it hands its listener.
package com.ck.sdk;

public class InitResult {
}
