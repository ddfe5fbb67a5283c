/*
 * Keeps a link to one of the session's node servers for a CCID: it ranks the nodes by hashing the
 * CCID with each node address, sends a connect request and tracks whether the link and its peer
 * are up. open() picks the node and sends the request. Incoming datagrams pass through
 * notifyReceived and onDatagram, then either to forwardData, which hands payloads to onData, or to
 * handlePeerStatus, which sets open and peerConnected and calls the onOpened, onPeerStatus and
 * onDisconnected hooks. A single LookupTimer carries much of the state: an interval of exactly 10
 * s means an open is pending, about 60 s means the link is up, and 0 means idle. Each tick calls
 * open again, which usually sends to a node twice before moving to the next and pauses once every
 * node has been tried.
 */
package com.cyritro.iot;

import com.cyritro.enc.EncryptUtil;
import com.cyritro.iot.message.ConduitHeaderBlock;
import com.cyritro.iot.message.ConduitMessage;
import com.cyritro.iot.message.ConduitPacket;
import com.cyritro.iot.message.CredentialHeader;
import com.cyritro.iot.message.Message;
import com.cyritro.iot.protocol.BinaryData;
import com.cyritro.iot.util.ByteUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class Conduit extends IotConnection
{
	/**
	 * Set when a status reply arrives in handlePeerStatus; cleared by resetState or, on a
	 * controller, when the peer goes away.
	 */
	private boolean open;
	/**
	 * True while the last status said the peer is present or a data packet forced it; data is
	 * forwarded only when both this and open are set.
	 */
	boolean peerConnected;
	/**
	 * Fallback rank for selectNode: 0 is the best-ranked node for this CCID, 1 the next, and so
	 * on; open keeps it below the session size.
	 */
	private short nodeIndex;
	private long timestamp;
	/**
	 * Sends made to the current node inside the retry window; reaching 2 moves on to the next
	 * node.
	 */
	private short attempts;
	/**
	 * Null means no conduit is held; open stores its argument here only on a fresh start or when
	 * none is held.
	 */
	private Ccid ccid;
	private LookupTimer connectionTimer;
	private IotCore logger;
	
	public Conduit(IotDevice device, BinaryData cipherContext)
	{
		super(device, cipherContext);
		
		initState();
	}

	// region handlers
	private void initState()
	{
		// The timer's interval doubles as the flag read by isOpening, so each interval change
		// below also changes whether open() is accepted.
		connectionTimer = new LookupTimer(new TimerCallback()
		{
			@Override public void onTick(long elapsed)
			{
				onConnectionTimeout(elapsed);
			}
		});
		
		open = false;
		peerConnected = false;
		nodeIndex = 0;
		timestamp = 0;
		attempts = 0;
		ccid = null;
		logger = IotCore.getInstance();
		
		IotLog.logDebug("IotConduit", String.format("Conduit initialized [conduit=%s]", this));
	}
	
	@Override void notifyConnected()
	{
		super.notifyConnected();
		
		// A new underlying connection drops all conduit state and reports a disconnect through the
		// hook.
		resetAll();
	}
	
	@Override void notifyReceived(DatagramPacket data)
	{
		super.notifyReceived(data);
		
		onDatagram(data);
	}
	
	private void onConnectionTimeout(long elapsed)
	{
		IotLog.logVerbose("IotConduit", String.format("Connection timer expired [conduit=%s]", this));
		
		// Clearing the interval first lets open() pass its isOpening() check. On failure the 10 s
		// interval is restored so the timer fires again, unless no CCID is left to retry with.
		connectionTimer.setInterval(0);
		
		if( open(ccid) != IotResult.SUCCESS )
		{
			if( hasCcid() )  connectionTimer.setInterval(10*1000);
			else  connectionTimer.stop();
		}
	}
	
	// endregion
	
	// region API
	public IotResult open(Ccid ccid)
	{
		// selectNode fills this with the chosen node's address and port; when neither branch below
		// runs, it stays as created.
		HostAddress address = new HostAddress();
		NodeList session = getSession();
		
		if( ccid == null || ccid.getBytes() == null )
		{
			logger.report("IotConduit", IotResult.CONDUIT_OPEN_NULL_CCID, "Unable to open conduit, as the CCID is null.");
			return IotResult.NULL;
		}
		
		// A pending open, marked by an interval of exactly 10 s, blocks any new one.
		if( isOpening() )
		{
			logger.report("IotConduit", IotResult.CONDUIT_OPEN_OPENING, "Conduit is in the process of opening.");
			return IotResult.NOT_READY;
		}
		
		if( session.size() == 0 )
		{
			logger.report("IotConduit", IotResult.CONDUIT_OPEN_NODE_LIST_EMPTY, "Unable to open conduit, as the Node list is empty.");
			return IotResult.NOT_FOUND;
		}
		
		// Retry path, for timer elapsed times in [10 s, 60 s). With 3 nodes: the first retry
		// raises attempts to 1 and resends to the same node; the next makes it 2, resets it to 0
		// and moves nodeIndex from 0 to 1; moving on from 2 wraps to 0, which pauses instead of
		// sending.
		if( isRetryWindow() )
		{
			timestamp = 0;
			
			++attempts;
			
			if( attempts >= 2 )
			{
				attempts = 0;
				
				nodeIndex = (short) ((nodeIndex+1) % session.size());
				
				// Wrapping to 0 means every node was tried: the timer is armed for 10 s, which
				// also makes isOpening true, and SUCCESS is returned though nothing was sent.
				if( nodeIndex == 0 )
				{
					connectionTimer.setInterval(10*1000);
					connectionTimer.start();
					
					IotLog.logVerbose("IotConduit", String.format("Node servers exhausted, pausing [conduit=%s]", this));
					
					return IotResult.SUCCESS;
				}
			}
			else
			{
				// Keeps the index in range if the session has shrunk since the index was set.
				nodeIndex %= session.size();
			}
			
			// During retries the held CCID takes precedence; the argument is used only when none
			// is held.
			if( this.ccid == null )
			{
				this.ccid = ccid;
			}
			
			Node node = selectNode(this, address);
			
			if( node == null )  return IotResult.EXIST;
			
			connect(node, address);
		}
		else if( isPrimaryNode() == false && peerConnected == false)
		{
			attempts = 0;
			nodeIndex = 0;
			timestamp = 0;
			this.ccid = ccid;
			
			Node node = selectNode(this, address);
			
			if( node == null )
			{
				this.ccid = null;
				
				return IotResult.EXIST;
			}
			
			connect(node, address);
		}
		
		// Also reached when neither branch ran, for example when already open on the primary node,
		// in which case the connect request is sent again without choosing a node.
		ConduitPacket outbound = buildConnectPacket(this);
		
		IotResult result = IotResult.SUCCESS;
		
		try
		{
			result = send(outbound);
		}
		catch (Exception e)
		{
			IotLog.logError("IotConduit", "Got a " + e.getClass().getSimpleName() + " when trying to send connect packet, with error message of " + e.getMessage());
			
			// Clearing the CCID on any send failure makes onConnectionTimeout stop the timer
			// instead of retrying.
			this.ccid = null;
			
			logger.report("IotConduit", IotResult.CONDUIT_OPEN_SEND_FAIL, "Failed to send (re)open request.");
			
			return IotResult.INTERNAL;
		}
		
		if( result != IotResult.SUCCESS )
		{
			IotLog.logError("IotConduit", String.format("Failed to send (re)open request [conduit=%s].", this));
			
			this.ccid = null;
			
			logger.report("IotConduit", IotResult.CONDUIT_OPEN_SEND_FAIL, "Failed to send (re)open request.");
			
			return IotResult.INTERNAL;
		}
		
		// Enters the 10 s pending state: isOpening turns true and the count restarts from zero
		// until a status reply sets a new interval.
		connectionTimer.setInterval(10*1000);
		connectionTimer.elapsed = 0L;
		connectionTimer.start();		
		
		if(address.getAddressType() == null) {
			IotLog.logError("IotConduit", "Host type is null because this is a keep alive ack.");
		} else if( address.getAddressType().ordinal() > 0)
		{
			IotLog.logVerbose("IotConduit", String.format("(re)opening conduit with host @ %s ... [bias=%d][conduit=%s]", address.getSocketAddress().toString(), nodeIndex, this));
		}
		
		return IotResult.SUCCESS;
	}
	
	public void close()
	{
		IotLog.logVerbose("IotConduit", String.format("Closing conduit [conduit=%s].", this));

		// Clears the conduit fields and stops the timer before the base reset() runs.
		resetState();
		reset();
	}
		
	// endregion
	// region conduit
	
	private boolean isRetryWindow()
	{
		// Outside this window open either starts fresh or only resends the request.
		return connectionTimer.getElapsed() >= (10*1000) && connectionTimer.getElapsed() < (60*1000);
	}
	
	/**
	 * Returns to idle with no CCID, not open, all counters at zero and an interval of 0, so
	 * isOpening is false.
	 */
	void resetState()
	{
		ccid = null;
		open = false;
		peerConnected = false;
		nodeIndex = 0;
		timestamp = 0;
		attempts = 0;
		
		connectionTimer.stop();
		connectionTimer.setInterval(0);
	}
	
	void sendData(ConduitPacket packet)
	{
		if( packet == null ) IotCore.getInstance().report("IotConduit", IotResult.CONDUIT_SEND_NULL_PACKET, "Unable to send because the packet is null!");
		
		// Undefined packet types are dropped, and nothing is sent until a CCID is held and a
		// status reply has opened the conduit.
		if( packet.getConduit() == ConduitPacket.MessageType.REQ_UNDEFINED )
		{
			IotCore.getInstance().report("IotConduit", IotResult.CONDUIT_SEND_UNDEFINED_PACKET, "Packet type is undefined. Not sending.");
			return;
		}
		
		if( hasCcid() == false || isOpen() == false )
		{
			IotCore.getInstance().report("IotConduit", IotResult.CONDUIT_SEND_NOT_READY, "Conduit is not yet ready to send.");
			return;
		}
		
		// Data packets carry header type 1, while the connect request uses 0.
		ConduitPacket outbound = stampPacket(this, packet);
		
		IotLog.logVerbose("IotConduit", String.format("Sending data packet of %d bytes [conduit=%s].", 34+outbound.getMessage().toBytes().length, this));
		
		send(outbound);
	}
	
	/**
	 * A ConduitMessage keeps its body and has its headers overwritten; any other message is
	 * replaced by a new ConduitHeaderBlock. Either way the data header's serial, key, version and
	 * pad are zeroed, and the same packet is changed in place and returned.
	 */
	private static ConduitPacket stampPacket(Conduit conduit, ConduitPacket packet)
	{
		Message message = packet.getMessage();
		
		if( message instanceof ConduitMessage )
		{
			ConduitMessage header = (ConduitMessage)message;
			
			header.getConduitHeader().setCcid(conduit.ccid);
			header.getConduitHeader().setType((short) 1);
			
			header.getDataHeader().setSerialNumber(0);
			header.getDataHeader().setKey28500(0);
			header.getDataHeader().setVersion((short) 0);
			header.getDataHeader().setPad(new byte[] { 0, 0, 0 });
		}
		else
		{
			ConduitHeaderBlock header = new ConduitHeaderBlock();
			
			header.getConduitHeader().setCcid(conduit.ccid);
			header.getConduitHeader().setType((short) 1);
			
			header.getDataHeader().setSerialNumber(0);
			header.getDataHeader().setKey28500(0);
			header.getDataHeader().setVersion((short) 0);
			header.getDataHeader().setPad(new byte[] { 0, 0, 0 });
			
			packet.setMessage(header);
		}
		
		return packet;
	}
	
	/**
	 * Hashes the CCID's first 12 bytes, prefix included, with the node's raw address bytes, giving
	 * each node a score that is fixed for a given CCID and address.
	 */
	static byte[] encryptWithCcid(Ccid ccid, InetAddress address)
	{
		byte[] arrayOfBytes = new byte[12];
		
		System.arraycopy(ccid.getBytes(), 0, arrayOfBytes, 0, arrayOfBytes.length);
		
		return EncryptUtil.sha256(arrayOfBytes, address.getAddress());
	}
	
	// Each pass picks the node whose hash with the CCID ranks highest, skipping nodes picked in
	// earlier passes, so the node index selects a fallback; a port not used by the device is reserved.
	synchronized static Node selectNode(Conduit conduit, HostAddress outHost)
	{
		byte[] previous = new byte[32];
		NodeList session = conduit.getSession();
		
		int node = 0;
		Node localNode = null;
		
		long nodeIndex = conduit.nodeIndex;
		
		// Set up front, so the caller still gets this placeholder when the session is empty or no
		// node wins.
		outHost.setSocketAddress(InetSocketAddress.createUnresolved("0", 0));
		
		if( session.size() == 0 )  return null;
		
		int nodesLeft = session.size();
		// Sized to at least 10 entries; only the first session.size() entries are read.
		boolean[] ignoreNodes = new boolean[Math.max(10, nodesLeft)];
			
		// Runs nodeIndex + 1 passes, and pass k finds the best node not already picked. With nodes
		// ranked B > A > C and nodeIndex 1, pass 0 picks B, then pass 1 skips B and picks A, which
		// is returned.
		for( int epoch=0; epoch <= nodeIndex; ++epoch )
		{
			for( int i=0; i < nodesLeft; ++i )
			{
				Node otherNode = session.getNode(i);
				
				if( ignoreNodes[i] )  continue;
				
				byte[] hashed = encryptWithCcid(conduit.ccid, otherNode.getAddress());
				
				IotLog.logVerbose("CPT", "Conduit " + ByteUtils.toHex(conduit.ccid.getBytes()) + " and ip " + otherNode.getAddress() + " hashed to " + ByteUtils.toHex(hashed));
				
				if( ByteUtils.compareUnsigned(hashed, previous, 4) > 0 )
				{
					previous = java.util.Arrays.copyOf(hashed, hashed.length);
					
					// The winner's last hash byte selects one of 64 ports from defaultPort: a byte
					// of 0xC5 masks to 0x05, giving port 29979 + 5 = 29984 with the default
					// config.
					outHost.setAddress(otherNode.getAddress(), IotCore.getSharedConfig().defaultPort + (previous[31] & 0x3F));
					
					node = i;
					localNode = otherNode;
					
					// Steps past ports already used by any of the device's connections, wrapping
					// from defaultPort + 63 back to defaultPort; after 64 steps the port reached
					// is kept.
					for( int j=0; j < 64; ++j )
					{
						if( hasNodeWithId(conduit.getDevice(), outHost.getPort()) == false )  break;
						
						outHost.incrementPort();
						
						if( outHost.getPort() > IotCore.getSharedConfig().defaultPort + 63 )
						{
							outHost.setPort(IotCore.getSharedConfig().defaultPort);
						}
					}
				}
			}
			
			ignoreNodes[node] = true;
			
			previous = new byte[32];
		}
		
		return localNode;
	}
	
	/**
	 * True if any connection of the device has an endpoint on this port, whatever its address;
	 * connections without an endpoint are skipped.
	 */
	static boolean hasNodeWithId(IotDevice device, int port)
	{
		ArrayList<IotConnection> connections = device.getConnections();
		
		boolean foundPort = false;
		
		for( int i=0; i < connections.size(); ++i )
		{
			IotConnection connection = connections.get(i);

			if( connection.getEndpoint() == null )  continue;
			
			if( connection.getEndpoint().getPort() == port )
			{
				foundPort = true;
				
				break;
			}
		}
		

		return foundPort;
	}
	
	boolean isOpen()
	{
		return open;
	}
	
	boolean isPrimaryNode()
	{
		// Being open on the best-ranked node makes open() skip a fresh start.
		return isOpen() && nodeIndex == 0;
	}
	
	boolean isOpening()
	{
		// Only an interval of exactly 10,000 ms counts; scheduleRetry's intervals and 0 both read
		// as not opening.
		return connectionTimer.getInterval() == (10*1000);
	}
	
	boolean hasCcid()
	{
		return ccid != null;
	}
	
	boolean isController()
	{
		// A cipher context with 13 bytes of data marks a controller, which decides the connect
		// request type and how peer status is handled.
		return getCipherContext().getData().length == 13;
	}
	
	static boolean isPeerPresent(byte[] data)
	{
		// Byte 17 holds the peer flag, and packets of 17 bytes or fewer read as peer not present.
		return data.length > 17 && data[17] != 0;
	}
	
	private void resetAll()
	{
		resetState();
		
		// State is cleared before the hook runs, so the hook sees a closed conduit.
		onDisconnected();
	}
	
	/**
	 * A controller becomes open only when the peer is present and closes again once the peer is
	 * gone; an accessory becomes open on any status and only tracks the peer flag. forceOpen
	 * treats the packet as peer present whatever byte 17 holds.
	 */
	private void handlePeerStatus(DatagramPacket data, boolean forceOpen)
	{
		if( isController() )
		{
			if( isOpen() && !forceOpen )
			{
				if( isPeerPresent(data.getData()) )
				{
					IotLog.logVerbose("IotConduit", String.format("Received 'peer_present' on connected controller conduit [conduit=%s].", this));
					
					scheduleRetry();
				}
				else
				{
					IotLog.logVerbose("IotConduit", String.format("Received 'peer_not_present' on connected controller conduit, closing. [conduit=%s]", this));
					
					peerConnected = false;
					open = false;
					
					onPeerStatus(PeerStatus.PEER_NOT_PRESENT.getCode());
					onDisconnected();
					
					// The 10 s interval puts the conduit back into the pending state, so the next
					// tick retries through onConnectionTimeout.
					connectionTimer.setInterval(10 * 1000);
				}
			}
			else if( !isPeerPresent(data.getData()) && !forceOpen )
			{
				IotLog.logVerbose("IotConduit", String.format("Received 'peer_not_present' on unconnected controller conduit. [conduit=%s]", this));
				
				onPeerStatus(PeerStatus.PEER_NOT_PRESENT.getCode());
				
				// With attempts at 2, the next retry raises it to 3 and moves straight to the next
				// node; the early return skips the reset below.
				attempts = 2;				
				connectionTimer.reset();
				
				return;
			}
			else {
				IotLog.logVerbose("IotConduit", String.format("Received 'peer_present' on unconnected controller conduit. [forced=%b][conduit=%s]", forceOpen, this));
				
				IotLog.logDebug("IotConduit", String.format("Conduit opened. [conduit=%s]", this));
				
				open = true;
				peerConnected = true;
				
				onOpened();
				onPeerStatus(PeerStatus.PEER_PRESENT.getCode());
				
				scheduleRetry();
			}
		}
		else
		{
			if( isOpen() )
			{
				if( !isPeerPresent(data.getData()) && !forceOpen )
				{
					IotLog.logVerbose("IotConduit", String.format("Received 'peer_not_present' on connected accessory conduit. [conduit=%s]", this));
					peerConnected = false;
					
					onPeerStatus(PeerStatus.PEER_NOT_PRESENT.getCode());
				}
				else {
					IotLog.logVerbose("IotConduit", String.format("Received 'peer_present' on connected accessory conduit. [forced=%b][conduit=%s]", forceOpen, this));
					
					peerConnected = true;
					
					onPeerStatus(PeerStatus.PEER_PRESENT.getCode());
				}
			}
			else
			{
				IotLog.logDebug("IotConduit", String.format("Conduit opened. [conduit=%s]", this));
				
				open = true;
				
				onOpened();
				
				if( !isPeerPresent(data.getData()) && !forceOpen )
				{
					IotLog.logVerbose("IotConduit", String.format("Received 'peer_not_present' on unconnected accessory conduit. [conduit=%s", this));
					
					peerConnected = false;
					
					onPeerStatus(PeerStatus.PEER_NOT_PRESENT.getCode());
				}
				else {
					IotLog.logVerbose("IotConduit", String.format("Received 'peer_present' on unconnected accessory conduit. [conduit=%s]", this));
					
					peerConnected = true;
					
					onPeerStatus(PeerStatus.PEER_PRESENT.getCode());
				}
			}
			
			// Accessory conduits refresh the interval whatever the peer flag says.
			scheduleRetry();
		}
		
		// All other status packets clear the per-node attempt count.
		attempts = 0;
	}
	
	private void scheduleRetry()
	{		
		// Either 60,000 or 59,961 ms, chosen at random; neither equals 10,000, so the conduit no
		// longer counts as opening.
		int interval = (60*1000) - (39 * new Random().nextInt(2));
		
		connectionTimer.setInterval(interval);
	}
	
	/**
	 * Empty hooks called on state changes; a subclass can override them to react.
	 */
	void onDisconnected() {}
	
	void onPeerStatus(int status) {}
	
	void onOpened() {}
	
	void onData(DatagramPacket data) {}

	/**
	 * Request type follows the role; the header carries the CCID with type 0, and the credential
	 * is the cipher context data.
	 */
	private static ConduitPacket buildConnectPacket(Conduit conduit)
	{
		ConduitPacket packet;
		
		if( conduit.isController() )
		{
			packet = new ConduitPacket(ConduitPacket.MessageType.REQ_CONTROLLER_CONDUIT_CONNECT);
		}
		else
		{
			packet = new ConduitPacket(ConduitPacket.MessageType.REQ_ACCESSORY_CONDUIT_CONNECT);
		}
		
		CredentialHeader message = new CredentialHeader();
		
		message.getConduitHeader().setCcid(conduit.ccid);
		message.getConduitHeader().setType((short) 0);
		message.setCredential(BinaryData.wrap(conduit.getCipherContext().getData()));
		
		packet.setMessage(message);
		
		return packet;
	}
	
	private void forwardData(DatagramPacket data)
	{
		byte[] buffer = data.getData();
		
		// The payload runs from byte 25 to the end of the backing array and keeps the sender's
		// address and port.
		if( buffer == null || buffer.length < 25 )
		{
			IotLog.logError("IotConduit", String.format("Dropping data packet shorter than the conduit header [conduit=%s].", this));
			
			return;
		}
		
		// Strips the 25-byte conduit header
		byte[] payload = Arrays.copyOfRange(buffer, 25, buffer.length);
		
		DatagramPacket payloadPacket = new DatagramPacket(payload, payload.length, data.getAddress(), data.getPort());
		
		onData(payloadPacket);
	}
	
	private IotResult onDatagram(DatagramPacket data)
	{
		byte[] buffer = data.getData();
		
		if( buffer == null || buffer.length == 0 )
		{
			IotLog.logError("IotConduit", String.format("Dropping empty packet [conduit=%s].", this));
			
			return IotResult.NULL;
		}
		
		// A first byte of 8 marks a data packet; any other value is a status packet.
		int command = buffer[0];
		
		if( command == 8 )
		{
			IotLog.logVerbose("IotConduit", String.format("Received %d bytes of data on conduit [conduit=%s].", buffer.length, this));
			
			// Data that arrives before the conduit is open with a connected peer runs
			// handlePeerStatus forced, which marks it open with the peer present; that data itself
			// is not forwarded.
			if( isOpen() && peerConnected )
			{
				forwardData(data);
			}
			else
			{
				handlePeerStatus(data, true);
			}
		}
		else
		{
			IotLog.logVerbose("IotConduit", String.format("Received control nugget [conduit=%s]", this));
			
			handlePeerStatus(data, false);
		}
		
		// Any non-empty datagram reports SUCCESS, whichever path it took.
		return IotResult.SUCCESS;
	}

	// endregion
	// region datatypes
	
	public enum PeerStatus
	{
		SERVER_DISCONNECT(0),
		PEER_DISCONNECT(1),
		PEER_NOT_PRESENT(2),
		PEER_PRESENT(3),
		UNDEFINED(-1);
		
		private final int code;
		
		private PeerStatus(int code)
		{
			this.code = code;
		}
		
		public int getCode()
		{
			return code;
		}
		
		/**
		 * Linear scan; unknown codes map to UNDEFINED, as -1 does.
		 */
		public static PeerStatus fromCode(int code)
		{
			for( PeerStatus status : PeerStatus.values() )
			{
				if( status.getCode() == code )  return status;
			}
			
			return UNDEFINED;
		}
	}
	
	// endregion
}
