/*
 * Contract for a store of byte-array records keyed by an int message id and opened with a name and
 * an id. Every operation except close can fail with PacketParseException, and both getters return
 * arrays of byte arrays.
 */
package cn.bmob.c;

public interface Storage
{
	public void clear() throws PacketParseException;
	public void close();
    public void delete(final int msgId) throws PacketParseException;
    public void insert(final int msgId, final byte[] val) throws PacketParseException;
    public void open(final String name, final String id) throws PacketParseException;
    public void update(final int msgId, final byte[] val) throws PacketParseException;
    public byte[][] getAll() throws PacketParseException;
    public void remove(final int msgId) throws PacketParseException;
    public void write(final int msgId, final byte[] val) throws PacketParseException;
    public byte[][] getAllEx() throws PacketParseException;
}
