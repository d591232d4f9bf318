// Stand-in for the Tencent Open SDK HTTP status error (only named by IRequestListener).
package com.tencent.open;

public class HttpStatusException extends Exception {
}
