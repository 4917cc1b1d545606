package cn.bmob.c;

/**
 * Receives a packet by its type from Packet.accept.
 */
public interface PacketVisitor
{
	public void visit(StatusPacket p);
	public void visit(StringPacket p);
	public void visit(IdPacket p);
	public void visit(NamePacket p);
	public void visit(DigitsPacket p);
	public void visit(CallPacket p);
	public void visit(WordsPacket p);
	public void visit(OtherPacket p);
	public void visit(HeartbeatPacket p);
	/** Asked by StringPacket.accept before it visits. */
	public boolean wantsBeforeAccept();
}
