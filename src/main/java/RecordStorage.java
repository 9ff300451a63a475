/*
 * Wraps one record store named "data31" behind static zero-based record indexes. openStore must
 * run before any other call; it creates the store if it does not exist yet. Each method passes
 * exceptions on to its caller, and readRecord also prints the failing index first.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage
{

    private static RecordStore recordStore = null;

    public static final void openStore()
        throws Exception
    {
        try
        {
            recordStore = RecordStore.openRecordStore("data31", true);
        }
        catch(RecordStoreException e)
        {
            throw e;
        }
    }

    public static final int recordCount()
        throws Exception
    {
        try
        {
            return recordStore.getNumRecords();
        }
        catch(Exception e)
        {
            throw e;
        }
    }

    public static final void addRecord(byte data[])
        throws Exception
    {
        try
        {
            recordStore.addRecord(data, 0, data.length);
        }
        catch(Exception e)
        {
            throw e;
        }
    }

    public static final void writeRecord(int recordIndex, byte data[])
        throws Exception
    {
        try
        {
            // Record store IDs start at 1, so index 0 maps to ID 1. In a freshly created store
            // this matches the order in which addRecord appended the records.
            recordStore.setRecord(recordIndex + 1, data, 0, data.length);
        }
        catch(Exception e)
        {
            throw e;
        }
    }

    public static final byte[] readRecord(int recordIndex)
        throws Exception
    {
        try
        {
            return recordStore.getRecord(recordIndex + 1);
        }
        catch(Exception e)
        {
            System.out.println("recordIndex " + recordIndex + " error " + e);
            throw e;
        }
    }
}
