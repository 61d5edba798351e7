// Stand-in for the P2P tunnel SDK's RDT module (com.tutk.IOTC): the SDK, its service and the
// device can't be had here. Only the member that the project calls; it writes no log.
package com.tutk.IOTC;

public class RDTAPIs {
    public static void RDT_Set_Log_Path(String path, int maxSize) {
    }
}
