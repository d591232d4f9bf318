// Stand-in for the Tencent Open SDK network error (only named by IRequestListener).
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
}
