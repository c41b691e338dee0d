/*
 * One digestor splits a message into packets, and a second digestor reassembles them. The test
 * checks that every packet is at most 20 bytes and that the title and JSON data come back
 * unchanged.
 */
package com.evtevio.happimeter.bluetoothUtils;

import com.evtevio.happimeter.AppTestCase;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BTMessageDigestorTest extends AppTestCase {

    @Test
    public void readsBackAMessageSentIn20ByteBlocks() throws Exception {
        JSONObject data = new JSONObject().put("HappimeterUserId", 42).put("Password", "0f8e1c2a-5b7d-4e3f-9a10-62c4d8e7b195");
        BTMessageDigestor writer = new BTMessageDigestor();
        writer.setMessage(new HMBluetoothMessage("AUSecond", "AUSecond", data));
        BTMessageDigestor reader = new BTMessageDigestor();

        boolean finished = false;
        boolean read = false;
        // Each pass reads the current packet with nowArray and feeds it to the reader. moveWriting
        // then advances and returns true after the last packet.
        while (!finished) {
            byte[] packet = writer.nowArray();
            assertTrue(packet.length <= 20);
            // read must stay false until the final packet; a true on any earlier packet fails here
            // on the next pass.
            assertFalse(read);
            read = reader.read(packet);
            finished = writer.moveWriting();
        }

        assertTrue(read);
        HMBluetoothMessage message = reader.getMessage();
        assertEquals("AUSecond", message.getTitle());
        assertEquals(data.toString(), message.getData().toString());
    }
}
