// Stand-in for the P2P tunnel SDK's session info record (com.tutk.IOTC): the SDK can't be had
// here. The project only creates it.
package com.tutk.IOTC;

public class St_SInfo {
}
