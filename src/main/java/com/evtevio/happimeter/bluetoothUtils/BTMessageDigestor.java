/*
 * Splits an outgoing HMBluetoothMessage into a sequence of packets and reassembles incoming
 * packets into one message. On the write side, setMessage loads the message. The caller then
 * alternates nowArray, which returns the packet for the current state, with moveWriting, which
 * steps from reset to header to body blocks of BLOCK_SIZE bytes until it returns true. On the read
 * side, read takes packets in order: the first packet after a reset gives the header and the
 * expected size, and later packets are appended to the buffer until its length equals that size,
 * after which getMessage decodes it. Both sides share the message field, and clearDigestor resets
 * all state.
 */
package com.evtevio.happimeter.bluetoothUtils;

import com.evtevio.core.utils.LogUtils;
import com.evtevio.happimeter.utils.BluetoothUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage the Digestor....
 *
 *     1 - Send *empty* message.
 *     2 - Send *header messsage*; when reading, receive the source title and size to get it completed
 *     3 - Send *body manessage* in blocks; when reading, receive bytes untill the size is completed.
 */
public class BTMessageDigestor {

    /**
     * Write states stepped by moveWriting; nowArray chooses the packet to send from the current
     * state.
     */
    static final int PROCESS_RESET = 0;
    static final int PROCESS_HEADER = 1;
    static final int PROCESS_MESSAGE = 2;
    static final int PROCESS_FINISHED = 3;
    /**
     * Largest body packet in bytes; the last block carries whatever remains.
     */
    private static final int BLOCK_SIZE = 20;

    private int process;
    private byte[] messageArray;
    private HMBluetoothMessage message;
    /**
     * Index of the body block being sent; that block starts at messsageBlock * BLOCK_SIZE in
     * messageArray.
     */
    private int messsageBlock;

    private ArrayList<Byte> buffer = new ArrayList<Byte>();
    private String header;
    /**
     * Expected body length in bytes, taken from the header packet; clearDigestor sets it to -1.
     */
    private int size;

    public BTMessageDigestor(){
        this.process = PROCESS_RESET;
    }

    public boolean read(byte[] value) {

        if(value == null || value.length == 0)
            return false;

        // An empty packet drops any partial read and any loaded outgoing message, so the next
        // packet is taken as a header.
        if(BluetoothUtils.isEmpty(value)) {
            clearDigestor();
            return false;
        }

        // Header and size stay set until clearDigestor runs, so after a full message every later
        // packet is appended to the same buffer until an empty packet or setMessage resets it.
        if(header == null){
            header = BluetoothUtils.decodeHeader(value);
            size = BluetoothUtils.decodeSize(value);
            return false;
        }

        addBuffer(value);
        return isCompleted();
    }

    public void setMessage(HMBluetoothMessage m){
        this.clearDigestor();
        this.message = m;
        try {
            // The message is serialised once here; on IOException or JSONException the digestor is
            // cleared, which leaves message null so nowArray returns null.
            this.messageArray = BluetoothUtils.getMessageJsonArray(message.toJson());
            this.process = PROCESS_RESET;
        } catch (IOException e) {
            e.printStackTrace();
            this.clearDigestor();
        } catch (JSONException e) {
            e.printStackTrace();
            this.clearDigestor();
        }
    }

    public byte[] nowArray(){
        if(message == null)
            return null;

        switch (this.process){
            case PROCESS_HEADER:
                return getHeaderArray();

            case PROCESS_MESSAGE:
                return getNextMessageBlock();

            default:
                // The reset state and the finished state both fall here and send this fixed
                // three-byte array.
                return new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00 };
        }
    }

    private byte[] getNextMessageBlock(){
        // For a 45-byte body, block 2 starts at 40 and takes min(20, 45 - 40) = 5 bytes, while
        // blocks 0 and 1 take 20 each.
        int blockSize = Math.min(BLOCK_SIZE, this.messageArray.length - this.messsageBlock * BLOCK_SIZE);
        byte[] newBlock = new byte[blockSize];
        LogUtils.log("BTMessageDigestor", " =BLOCK= " + this.messsageBlock + " : " + (this.messsageBlock * BLOCK_SIZE + blockSize) + "/" + this.messageArray.length);
        for(int i = this.messsageBlock * BLOCK_SIZE; i < this.messsageBlock * BLOCK_SIZE + blockSize; i++){
            int ni = i - this.messsageBlock * BLOCK_SIZE;
            newBlock[ni] = this.messageArray[i];
        }
        return newBlock;
    }

    /**
     * Called after each packet is sent; returns true once the whole message is out. With a 45-byte
     * body, blocks 0, 1 and 2 are sent, and the step to block 3 gives 60 >= 45, so the state
     * becomes finished.
     */
    public boolean moveWriting(){
        switch (this.process){
            case PROCESS_RESET:
                this.process = PROCESS_HEADER;
                break;
            case PROCESS_HEADER:
                this.process = PROCESS_MESSAGE;
                this.messsageBlock = 0;
                return false;
            case PROCESS_MESSAGE:
                this.messsageBlock++;
                // An empty body still sends one zero-length block first.
                if(messsageBlock * BLOCK_SIZE >= this.messageArray.length){
                    this.process = PROCESS_FINISHED;
                    return true;
                }
                return false;
            case PROCESS_FINISHED:
                this.process = PROCESS_FINISHED;
                return true;
        }
        return false;
    }

    public void clearDigestor(){
        this.message = null;
        this.buffer.clear();
        this.size = -1;
        this.header = null;
        this.process = PROCESS_RESET;
        this.messageArray = null;
    }

    public boolean isCompleted(){
        return  this.buffer.size() == this.size;
    }

    private int addBuffer(byte[] bytes){
        for(int i = 0; i < bytes.length; i++){
            this.buffer.add(bytes[i]);
        }
        return this.buffer.size();
    }

    public HMBluetoothMessage getMessage(){
        // Decodes only once: a message loaded by setMessage or decoded earlier is returned
        // unchanged, and a failed decode leaves null.
        if(this.message == null && this.isCompleted()) {
            try {
                JSONObject messageObj = BluetoothUtils.decodeMessage(this.buffer);
                this.message = new HMBluetoothMessage(messageObj);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this.message;
    }

    public byte[] getHeaderArray(){
        try {
            // Requires a loaded message; the header is built from its title and full JSON, and
            // null is returned if building it throws.
            return BluetoothUtils.getHeader(this.message.getTitle(), this.message.toJson());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
