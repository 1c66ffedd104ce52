/*
 * Reads identifying details from a remote device in two request and reply rounds, then shows them
 * in a dialog. start sends a parameter read for the software name and version, and onParameterRead
 * is then handed incoming packets and matches them against the last transaction id. The step-1
 * reply picks the device generation from the software name, and secondStep then asks for hardware
 * details or, for "CoreSw", only a co-software version. The step-2 reply fills the two shared text
 * builders, which are shown together; start must run before any reply is handled.
 */
package de.brimevex.wipad;

public class RemoteInfoReader {
    private CoreActivity mCoreActivity;
    /**
     * 0 before start, 1 while the software reply is expected, 2 while the second reply is
     * expected.
     */
    private int mStep;
    private boolean mIsWiCore2;
    private StringBuilder mHardwareText, mSoftwareText;
    /**
     * Id of the most recent request; replies carrying any other id are left alone.
     */
    private int mTransactionId;

    public RemoteInfoReader(CoreActivity Parent) {
        mCoreActivity = Parent;
        mStep = 0;
        mIsWiCore2 = false;
        mHardwareText = new StringBuilder();
        mSoftwareText = new StringBuilder();
        mTransactionId = 0;
    }

    public void start() {
        mStep=1;
        IntRef p=new IntRef();
        mTransactionId = mCoreActivity.getNextTransactionId();
        // Eight data bytes hold the two 32-bit parameter ids, written one after another as p
        // advances.
        WiPacket Packet = new WiPacket(mTransactionId, RemoteProtocol.RPDID_PARAM_READ, 8);
        WiPacket.Int32ToStream(RemoteProtocol.RPPID_SOFTWARE_NAME, Packet.Data, p);
        WiPacket.Int32ToStream(RemoteProtocol.RPPID_SOFTWARE_VERSION, Packet.Data, p);
        mCoreActivity.sendPacket(Packet);
    }

    private void secondStep() {
        mStep=2;
        IntRef p=new IntRef();
        mTransactionId = mCoreActivity.getNextTransactionId();
        WiPacket Packet;
        if (mIsWiCore2) {
            // Twelve bytes hold three 32-bit ids.
            Packet = new WiPacket(mTransactionId, RemoteProtocol.RPDID_PARAM_READ, 12);
            WiPacket.Int32ToStream(RemoteProtocol.RPPID_HARDWARE_NAME, Packet.Data, p);
            WiPacket.Int32ToStream(RemoteProtocol.RPPID_HARDWARE_ID, Packet.Data, p);
            WiPacket.Int32ToStream(RemoteProtocol.RPPID_MORE_HW_SW_INFO, Packet.Data, p);
        } else {
            // Four bytes hold the single id.
            Packet = new WiPacket(mTransactionId, RemoteProtocol.RPDID_PARAM_READ, 4);
            WiPacket.Int32ToStream(RemoteProtocol.RPPID_CO_SW_VERSION, Packet.Data, p);
        }
        mCoreActivity.sendPacket(Packet);
    }

    // returns true when the info has been shown or the reader was not started
    public boolean onParameterRead(WiPacket Packet) {
        int key;
        IntRef c = new IntRef();
        boolean result=false;
        if(mStep<1) {
            return true; // reader not started, do nothing
        }
        // A false result here tells the caller the packet belongs to someone else.
        if(mTransactionId!=Packet.TransactionId) {
            return false; // packet is not for us
        }
        if(mStep==1) {
            String Revision = "";
            String DeviceName = "";
            // Reads at most two key and value pairs and stops early once the cursor reaches the
            // end of the data.
            for (int i = 0; (i < 2) && (c.Value < Packet.DataLength()); ++i) {
                key = WiPacket.Int32FromStream(Packet.Data, c);
                // Skips one byte between each key and its string value.
                c.Value++;
                switch (key) {
                    case RemoteProtocol.RPPID_SOFTWARE_NAME:
                        DeviceName = WiPacket.StringFromStream(Packet.Data, c);
                        break;
                    case RemoteProtocol.RPPID_SOFTWARE_VERSION:
                        Revision = WiPacket.StringFromStream(Packet.Data, c);
                        break;
                    default:
                        break;
                }
            }
            // Without a software name the generation can't be chosen, so the reader returns false
            // and stays at step 1.
            if (!DeviceName.isEmpty()) {
                // "CoreSw" selects the first-generation path, which later reports "brimeVexCore (1.
                // generation)".
                if (DeviceName.contentEquals("CoreSw")) {
                    mIsWiCore2 = false;
                } else {
                    mIsWiCore2 = true;
                }
                mSoftwareText.append("Software:\n");
                mSoftwareText.append(DeviceName).append(" ").append(Revision);
                // The step-1 path leaves result false; only a completed step 2 returns true.
                secondStep();
            } else {
                return false; // error, exit reading info
            }
        } else if(mStep==2) {
            if (mIsWiCore2) {
                String Revision = "";
                String DeviceName = "";
                String CoSwVer = "";
                for (int i = 0; (i < 3) && (c.Value < Packet.DataLength()); ++i) {
                    key = WiPacket.Int32FromStream(Packet.Data, c);
                    c.Value++;
                    switch (key) {
                        case RemoteProtocol.RPPID_HARDWARE_NAME:
                            DeviceName = WiPacket.StringFromStream(Packet.Data, c);
                            break;
                        case RemoteProtocol.RPPID_HARDWARE_ID:
                            Revision = WiPacket.StringFromStream(Packet.Data, c);
                            break;
                        case RemoteProtocol.RPPID_MORE_HW_SW_INFO:
                            CoSwVer = WiPacket.StringFromStream(Packet.Data, c);
                            break;
                        default:
                            break;
                    }
                }
                // Fields missing from the reply stay empty, so the text is still built.
                mSoftwareText.append("\n").append(CoSwVer);
                mHardwareText.append("Hardware:\n").append(DeviceName).append(", ").append(Revision);
            }
            else
            {
                String CoSwVer = "";
                for (int i = 0; (i < 1) && (c.Value < Packet.DataLength()); ++i) {
                    key = WiPacket.Int32FromStream(Packet.Data, c);
                    c.Value++;
                    switch (key) {
                        case RemoteProtocol.RPPID_CO_SW_VERSION:
                            CoSwVer = WiPacket.StringFromStream(Packet.Data, c);
                            break;
                        default:
                            break;
                    }
                }
                // For example, name "CoreSw", version "1.2" and co-software "3" give
                // "Software:\nCoreSw 1.2, CoSw 3".
                mSoftwareText.append(", CoSw ").append(CoSwVer);
                mHardwareText.append("Hardware:\nbrimeVexCore (1. generation)");
            }
            // The hardware block comes first, then a blank line, then the software block.
            MyDialog dialog = MyDialog.newInstance("Info about remote hardware", mHardwareText.toString() + "\n\n" + mSoftwareText.toString(), "OK", "", 0, 0);
            dialog.show(mCoreActivity.getSupportFragmentManager(), "wiPad");
            result=true;
        }
        return result;
    }
}
