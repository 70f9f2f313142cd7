package com.stream;

/**
 * The ECG room client: sends the recording's data packs as STREAM_PACK commands.
 */
public class EcgMessageClient extends MessageClient {

    public EcgMessageClient(String token, String clientId) {
        super(token, clientId);
    }

    /**
     * Queued with an ack; packIndex is the pack number within the record (the time index).
     */
    public boolean sendEcgDataPack(long recordId, int packIndex, byte[] data,
            WebCommand.Callback<WebCommand.WebDataPack> cb) {
        return sendData(new WebCommand.StreamCommand(recordId, packIndex, data, true), cb);
    }
}
