/*
 * Reassembles packets from a byte stream with a state machine that reads a two-byte length, a
 * two-byte transaction id and a two-byte data id, all little-endian, followed by the payload. The
 * state and the packet being built live in fields, so a packet may be split across any number of
 * processBytes calls. Each call returns only the packets completed during it. clear() drops any
 * half-read packet and waits for a new length.
 */
package de.brimevex.wipad;

import java.util.ArrayList;

public class WiPacketReceiver {

    private enum RxStates {
        RX_Length1, RX_Length2, RX_TransactionId1, RX_TransactionId2, RX_DataId1, RX_DataId2, RX_Data
    }

    private RxStates mState;
    private WiPacket mRxPacket;
    private int rxDataIndex;
    /**
     * Collects the two bytes of whichever 16-bit field is being read, so that Uint16FromStream can
     * decode it from offset 0.
     */
    private byte[] tmpBuf = new byte[2];

    public WiPacketReceiver(){
        clear();
    }

    public void clear(){
        mState = RxStates.RX_Length1;
        mRxPacket = null;
    }

    /**
     * Only the first bytesRead bytes of data are consumed. Example: 0A 00 gives length 10, a
     * packet whose payload is 10 minus the header length.
     */
    public ArrayList<WiPacket> processBytes(byte[] data, int bytesRead){
        ArrayList<WiPacket> packets = new ArrayList<WiPacket>();

        IntRef Index = new IntRef();

        for(int i = 0; i < bytesRead; i++){
            switch(mState){
                case RX_Length1:
                    tmpBuf[0] = data[i];
                    mState = RxStates.RX_Length2;
                    break;

                case RX_Length2:
                    tmpBuf[1] = data[i];
                    Index.Value = 0;
                    int l = WiPacket.Uint16FromStream( tmpBuf, Index );
                    if( l < RemoteProtocol.RP_HEADER_LENGTH){
                        // Invalid packet length, start over with the next length.
                        mState = RxStates.RX_Length1;
                    } else {
                        mRxPacket = new WiPacket( l );
                        mState = RxStates.RX_TransactionId1;
                    }
                    break;

                case RX_TransactionId1:
                    tmpBuf[0] = data[i];
                    mState = RxStates.RX_TransactionId2;
                    break;

                case RX_TransactionId2:
                    tmpBuf[1] = data[i];
                    Index.Value = 0;
                    mRxPacket.TransactionId = WiPacket.Uint16FromStream( tmpBuf, Index );
                    mState = RxStates.RX_DataId1;
                    break;

                case RX_DataId1:
                    tmpBuf[0] = data[i];
                    mState = RxStates.RX_DataId2;
                    break;

                case RX_DataId2:
                    tmpBuf[1] = data[i];
                    Index.Value = 0;
                    mRxPacket.DataId = WiPacket.Uint16FromStream( tmpBuf, Index );
                    mState = RxStates.RX_Data;
                    // rxDataIndex counts the payload bytes stored so far and is the next write
                    // position in Data.
                    rxDataIndex = 0;

                    // There may be no data
                    if( mRxPacket.Length == RemoteProtocol.RP_HEADER_LENGTH ) // Length + TransactionId + DataId
                    {
                        packets.add( mRxPacket );
                        mRxPacket = null;
                        mState = RxStates.RX_Length1;
                    }
                    break;

                case RX_Data:
                    mRxPacket.Data[rxDataIndex++] = data[i];

                    // Completes once the stored payload bytes plus the header equal Length, that
                    // is, when Data is full.
                    if( (rxDataIndex + RemoteProtocol.RP_HEADER_LENGTH) == mRxPacket.Length ) // Data + Length + TransactionId + DataId
                    {

                        packets.add( mRxPacket );
                        mRxPacket = null;
                        mState = RxStates.RX_Length1;
                    }
                    break;
            }
        }

        return packets;
    }
}
