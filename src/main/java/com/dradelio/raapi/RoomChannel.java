/*
 * A room and channel address as boxed integers; Device extends it.
 */
package com.dradelio.raapi;

public interface RoomChannel {

    Integer getRoom();

    Integer getChannel();
}
