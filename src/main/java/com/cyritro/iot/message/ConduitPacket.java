package com.cyritro.iot.message;

import com.cyritro.iot.DirectoryList;
import com.cyritro.iot.HostAddress;
import com.cyritro.iot.Node;
import com.cyritro.iot.NodeList;
import com.cyritro.iot.ServerList;
import com.cyritro.iot.ServerList.ServerListType;
import com.cyritro.iot.protocol.PublicKey2;

import lombok.Getter;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Top-level node packet.
 */
public final class ConduitPacket {

  /**
   * The message type.
   */
  private MessageType conduit;

  /**
   * The node header.
   */
  private NodeHeader header;

  /**
   * The main payload of the packet.
   */
  private RawPayload payload;

  /**
   * The message.
   */
  private Message message;

  /**
   * Constructor.
   *
   * @param conduit the message type
   */
  public ConduitPacket(MessageType conduit) {
    this.conduit = conduit;
    payload = new RawPayload();
    header = new NodeHeader();
  }

  /**
   * Gets the message.
   *
   * @return the message
   */
  public Message getMessage() {
    return message;
  }

  /**
   * Sets the message.
   * @param message the message
   */
  public void setMessage(Message message) {
    this.message = message;
  }

  /**
   * Gets the payload.
   *
   * @return the payload
   */
  public RawPayload getPayload() {
    return payload;
  }

  /**
   * Gets the node header.
   *
   * @return the node header
   */
  public NodeHeader getHeader() {
    return header;
  }

  /**
   * Sets the second index of the node.
   *
   * @param node the node index
   */
  public void setNodeFirst(short node) {
    getHeader().getNode().setSecondIndex(node);
  }

  /**
   * Sets the first index of the node.
   *
   * @param node the node index
   */
  public void setNodeSecond(short node) {
    getHeader().getNode().setFirstIndex(node);
  }

  /**
   * Sets the public key.
   *
   * @param pubkey the public key
   */
  public void setPubkey(PublicKey2 pubkey) {
    getHeader().setPubkey(pubkey);
  }

  /**
   * Sets the node sequence and public key.
   *
   * @param first the first index
   * @param second the second index
   * @param pubkey the public key
   */
  public void setNodeAndPubkey(short first, short second, PublicKey2 pubkey) {
    setNodeFirst(first);
    setNodeSecond(second);
    setPubkey(pubkey);
  }

  /**
   * Sets the payload.
   *
   * @param payload the payload
   */
  public void setPayload(byte[] payload) {
    getPayload().setData(payload);
  }

  /**
   * Gets the message type.
   *
   * @return the message type
   */
  public MessageType getConduit() {
    return conduit;
  }

  /**
   * Creates a datagram packet.
   *
   * @param address the host address this packet is headed to
   * @return the packet
   */
  public DatagramPacket toPacket(HostAddress address) {
    // The datagram is the node header followed by the raw payload. The message type and message
    // are not written here.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      os.write(header.toBytes());
      os.write(payload.getData());
    }
    catch (Exception e) {
      // A failed write is only printed. If payload data is null, the datagram carries just the
      // header.
      e.printStackTrace();
    }
    byte[] bytes = os.toByteArray();
    // The destination is the host's socket address together with the HostAddress port.
    return new DatagramPacket(bytes, bytes.length, address.getSocketAddress().getAddress(), address.getPort());
  }

  /**
   * The MessageType enumeration provides the types and their codes for requests and responses.
   */
  public enum MessageType {
    /**
     * Undefined request.
     */
    REQ_UNDEFINED(-1),
    /**
     * Conduit kind acknowledgement.
     */
    COND_KIND_ACK(0),
    /**
     * Request for accessory lookup.
     */
    REQ_ACCESSORY_LOOKUP(1),
    /**
     * Request for controller lookup.
     */
    REQ_CONTROLLER_LOOKUP(2),
    /**
     * Request for an accessory conduit connect.
     */
    REQ_ACCESSORY_CONDUIT_CONNECT(3),
    /**
     * Request for a controller conduit connect.
     */
    REQ_CONTROLLER_CONDUIT_CONNECT(4),
    /**
     * Undefined response.
     */
    RESP_UNDEFINED(100),
    /**
     * Lookup acknowledgement response.
     */
    RESP_LOOKUP_ACK(101),
    /**
     * Conduit connect acknowledgement response.
     */
    RESP_CONDUIT_CONNECT_ACK(102),
    /**
     * Undefined one-way message.
     */
    ONEWAY_UNDEFINED(200),
    /**
     * One-way accessory datagram.
     */
    ONEWAY_ACCESSORY_DATAGRAM(201),
    /**
     * One-way controller datagram.
     */
    ONEWAY_CONTROLLER_DATAGRAM(202),
    /**
     * One-way accessory chunk.
     */
    ONEWAY_ACCESSORY_CHUNK(203),
    /**
     * One-way controller chunk.
     */
    ONEWAY_CONTROLLER_CHUNK(204);

    /**
     * The message type code.
     */
    int opcode;

    /**
     * Constructs the message type.
     *
     * @param opcode the message type
     */
    MessageType(int opcode) {
      // The opcode is not the ordinal; for example, REQ_UNDEFINED has ordinal 0 but opcode -1.
      // Requests use 0–4, responses 100 and up, and one-way messages 200 and up.
      this.opcode = opcode;
    }
  }

  /**
   * Converts a datagram packet into a lookup result.
   *
   * @param type the message type
   * @param packet the packet
   * @return the lookup result
   */
  public static LookupResult parse(MessageType type, DatagramPacket packet) {
    // Only RESP_LOOKUP_ACK is decoded. Any other type returns a result whose type and entries are
    // null. An unknown list type returns null.
    LookupResult result = new LookupResult();
    if (type == MessageType.RESP_LOOKUP_ACK) {
      // Byte 2 is compared against the enum ordinal, so the declaration order of ServerListType is
      // part of the wire format.
      if (packet.getData()[2] == ServerListType.DIRECTORY.ordinal()) {
        result.type = ServerListType.DIRECTORY;
        // The slice starts at byte 2. Inside parseEntries, index 0 is the list type, index 1 is
        // the count, and entries begin at index 2.
        result.entries = parseEntries(result.type, Arrays.copyOfRange(packet.getData(), 2, packet.getLength()));
      }
      else if (packet.getData()[2] == ServerListType.NODE.ordinal()) {
        result.type = ServerListType.NODE;
        result.entries = parseEntries(result.type, Arrays.copyOfRange(packet.getData(), 2, packet.getLength()));
      }
      else {
        result = null;
      }
    }
    return result;
  }

  /**
   * Parses server list entries.
   *
   * @param type the server list type
   * @param bytes the list raw bytes
   * @return the server list
   */
  private static ServerList parseEntries(ServerListType type, byte[] bytes) {
    ServerList entries = null;
    // The count is a signed byte, so values above 127 are negative and no entries are read.
    byte count = bytes[1];
    int offset = 2;
    switch (type) {
      case DIRECTORY:
        entries = new DirectoryList();
        // Each entry is four address bytes. At most ten addresses are kept, and invalid ones are
        // skipped without counting toward that limit.
        for (int i = 0; i < count && entries.size() < 10; i++) {
          try {
            byte[] buffer = Arrays.copyOfRange(bytes, offset, offset + 4);
            InetAddress address = InetAddress.getByAddress(buffer);
            if (HostAddress.isValidAddress(address)) {
              entries.addAddress(address);
            }
            offset += 4;
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        break;
      case NODE:
        entries = new NodeList();
        // Each node is 39 bytes; for example, the third starts at 2 + 2 × 39 = 80. The offset
        // advances only after a node is added.
        for (int i = 0; i < count; i++) {
          try {
            entries.addNode(new Node(Arrays.copyOfRange(bytes, offset, offset + 39)));
            offset += 39;
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        break;
    }
    // This is null when the type is neither DIRECTORY nor NODE.
    return entries;
  }

  /**
   * The result of a lookup.
   */
  @Getter
  public static class LookupResult {

    /**
     * The type of lookup returned.
     */
    ServerListType type;

    /**
     * A list of servers returned by the lookup.
     */
    ServerList entries;
  }
}
