/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: a received message. */
package com.google.android.gms.wearable;

/**
 * Class : MessageEvent
 * <p>
 * Description : A message sent by a node: its path, its bytes and its sender
 */
public interface MessageEvent {

    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
