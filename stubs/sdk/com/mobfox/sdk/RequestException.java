// Stand-in for the MobFox SDK's request failure.
package com.mobfox.sdk;

public class RequestException extends Exception {
}
